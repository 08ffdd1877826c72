/*
 * Decodes TXCP event messages. create reads one byte as the event code and maps it through
 * TXCP_EventCode's lookup table. It then hands the same decoder, now positioned after that byte,
 * to the matching event packet's constructor, which reads the payload. An unknown code is logged
 * and None builds no packet, so create returns null in both cases. TXCP_Packet.create calls this
 * after it has consumed the type byte.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Base class that represents all types of TXCP Event messages.
 */
public class TXCPE_Packet extends TXCP_Packet {
    private final static Logger logger = new Logger("TXCPE_Packet");

    /**
     * Each constant's wire value is stored as a byte. All the values here are at most 102, so the
     * cast leaves them unchanged.
     */
    public enum TXCP_EventCode {
        None(0),
        ActivityStarted(2),
        ActivityEnded(3),
        SummariesPart(100),
        ActivityPart(101),
        DumpPart(102);

        private final byte code;

        TXCP_EventCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Keyed by the byte code widened to int. The static block below fills it once for every
         * constant, so fromCode returns null for any byte not listed.
         */
        private static final SparseArray<TXCP_EventCode> codeLookup = new SparseArray<TXCP_EventCode>();

        static {
            for (TXCP_EventCode eventCode : values()) {
                codeLookup.put(eventCode.getCode(), eventCode);
            }
        }

        public static TXCP_EventCode fromCode(byte code) {
            return codeLookup.get(code);
        }
    }

    protected TXCPE_Packet(Packet.Type type) {
        super(type);
    }

    public static TXCPE_Packet create(Decoder decoder) {
        TXCPE_Packet packet = null;

        // The unsigned value is cast to byte so that it matches the keys stored through getCode,
        // which are bytes as well.
        byte eventCodeByte = (byte) decoder.uint8();
        TXCP_EventCode eventCode = TXCP_EventCode.fromCode(eventCodeByte);

        if (eventCode == null) {
            logger.e("create invalid event code", eventCodeByte);
        } else {
            switch (eventCode) {
                case ActivityStarted:
                    packet = new TXCPE_ActivityStartedPacket(decoder);
                    break;

                case ActivityEnded:
                    packet = new TXCPE_ActivityEndedPacket(decoder);
                    break;

                case SummariesPart:
                    packet = new TXCPE_SummariesPartPacket(decoder);
                    break;

                case ActivityPart:
                    packet = new TXCPE_ActivityPartPacket(decoder);
                    break;

                case DumpPart:
                    packet = new TXCPE_DumpPartPacket(decoder);
                    break;

                case None:
                    // no packet for this event code
                    break;

                // Every constant has a case above, so this is reached only if a constant is added
                // to TXCP_EventCode without a matching case.
                default:
                    throw new AssertionError("Unexpected event code " + eventCode);

            }
        }

        return packet;
    }
}

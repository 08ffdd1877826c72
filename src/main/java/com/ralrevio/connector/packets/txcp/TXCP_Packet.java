/*
 * Entry point for decoding TXCP messages and holder of the shared code tables. create reads a type
 * byte and hands the decoder to the event decoder or the response decoder, which reads the
 * remaining header bytes and the payload. An unknown code at any step yields null. TXCP_OpCode
 * also gives the request encoders in the subclasses their leading op code byte.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Abstract class that represents all types of TXCP messages.
 */
public abstract class TXCP_Packet extends Packet {
    private final static Logger logger = new Logger("TXCP_Packet");

    /**
     * 0xFD and 0xFE do not fit a signed byte, so the cast stores them as -3 and -2. create casts
     * the value it reads to byte the same way, so reading 0xFE gives -2 and finds ResponsePacket.
     */
    public enum TXCP_TypeCode {
        EventPacket(0xFD),
        ResponsePacket(0xFE);

        private final byte code;

        TXCP_TypeCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Keyed by the signed byte widened to int, so both entries have negative keys.
         */
        private static final SparseArray<TXCP_TypeCode> codeLookup = new SparseArray<TXCP_TypeCode>();

        static {
            for (TXCP_TypeCode eventCode : values()) {
                codeLookup.put(eventCode.getCode(), eventCode);
            }
        }

        public static TXCP_TypeCode fromCode(byte code) {
            return codeLookup.get(code);
        }
    }

    public enum TXCP_OpCode {
        GetDeviceTime(1),
        SetDeviceTime(2),
        GetActivityType(11),
        SetActivityType(12),
        GetActivityCalibration(21),
        SetActivityCalibration(22),
        ResetActivityCalibration(23),
        GetCurrentSummary(31),
        StopActivity(32),
        EraseActivities(33),
        GetSummaries(41),
        GetActivity(42),
        GetAppConfig(51),
        SetAppConfig(52),
        ResetAppConfig(53),
        Vibrate(61),
        GetDump(71),
        /**
         * 0xFC is stored as the byte -4. TXCPR_Packet.create casts the incoming op code byte the
         * same way, so the lookup still matches.
         */
        AbortOperation(0xFC);

        private final byte code;

        TXCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        private static final SparseArray<TXCP_OpCode> codeLookup = new SparseArray<TXCP_OpCode>();

        static {
            for (TXCP_OpCode opCode : values()) {
                codeLookup.put(opCode.getCode(), opCode);
            }
        }

        public static TXCP_OpCode fromCode(byte code) {
            return codeLookup.get(code);
        }
    }

    protected TXCP_Packet(Packet.Type type) {
        super(type);
    }

    /**
     * The type byte is read first. The event and response decoders then consume the rest of the
     * header in order, so they must receive this same decoder.
     */
    public static TXCP_Packet create(Decoder decoder) {
        TXCP_Packet packet = null;

        byte typeCodeByte = (byte) decoder.uint8();
        TXCP_TypeCode typeCode = TXCP_TypeCode.fromCode(typeCodeByte);

        if (typeCode == null) {
            logger.e("create invalid type code", typeCodeByte);
        } else {
            switch (typeCode) {
                case EventPacket:
                    packet = TXCPE_Packet.create(decoder);
                    break;

                case ResponsePacket:
                    packet = TXCPR_Packet.create(decoder);
                    break;

                // Both TXCP_TypeCode constants have a case, so this fires only if a constant is
                // added without one.
                default:
                    throw new AssertionError("create unexpected type code " + typeCode);
            }
        }

        return packet;
    }
}

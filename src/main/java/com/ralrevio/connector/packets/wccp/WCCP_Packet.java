/*
 * Turns an incoming WCCP message into a packet object. create reads the opcode from the first byte
 * and copies the rest of the decoder as the payload. It then picks the packet class from the
 * opcode through the WCCP_OpCode lookup. The nested enum maps each opcode byte to a constant, and
 * any code without a constant maps to NULL. Only the response, connection confirm, ping and
 * shutdown opcodes produce a packet; every other opcode is logged and yields null.
 */
package com.ralrevio.connector.packets.wccp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class WCCP_Packet extends Packet {

    private static final Logger logger = new Logger("WCCP_Packet");

    public enum WCCP_OpCode {

        CONNECTION_APP_NAME(0x05),
        CONNECTION_APP_UUID(0x03),
        CONNECTION_CONFIRM(0x06),
        CONNECTION_DEVICE_NAME(0x04),
        CONNECTION_INIT(0x02),
        NULL(0x00),
        RESPONSE(0x01),
        SHUTDOWN(0x07),
        SW_RESET(0x08),
        PING(0x09)

        ;

        /**
         * Every code here is below 0x80, so the signed byte widens to the same int key that
         * fromCode receives.
         */
        private final byte code;

        WCCP_OpCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Filled once when the enum class loads, so fromCode does a map lookup instead of scanning
         * values().
         */
        private static final SparseArray<WCCP_OpCode> codeMap = new SparseArray<>();

        static {
            for (WCCP_OpCode fileType : WCCP_OpCode.values()) {
                codeMap.put(fileType.getCode(), fileType);
            }
        }

        /**
         * An unknown code such as 0x0A maps to NULL rather than null, so the switch in create
         * always has a constant to branch on.
         */
        public static WCCP_OpCode fromCode(int code) {
            WCCP_OpCode opCode = codeMap.get(code);
            return opCode != null ? opCode : NULL;
        }
    }

    public WCCP_Packet(Type type, long reception_time_ms) {
        super(type, reception_time_ms);
    }

    protected WCCP_Packet(Type type) {
        super(type);
    }

    public static Packet create(Decoder decoder) {
        WCCP_OpCode opCode = WCCP_OpCode.fromCode(decoder.uint8());
        // The payload is passed to the response and connection-confirm packets; the ping and
        // shutdown packets do not use it.
        byte[] data = decoder.copyRemaining();

        Packet packet = null;

        switch (opCode) {
            case RESPONSE:
                packet = WCCPR_Packet.create(data);
                break;
            case CONNECTION_CONFIRM:
                packet = new WCCP_ConnectionConfirmPacket(data);
                break;
            case PING:
                packet = new WCCP_PingPacket();
                break;
            case SHUTDOWN:
                packet = new WCCP_ShutdownPacket();
                break;
            // Any other opcode ends here, including NULL for unknown codes, and create returns
            // null, so callers must check for null.
            default:
                logger.w("create opCode not supported", opCode);
                break;
        }

        return packet;
    }
}

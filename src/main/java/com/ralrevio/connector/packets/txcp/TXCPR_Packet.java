/*
 * Base for TXCP response packets and their decoder. create reads an op code byte, then a response
 * code byte, and maps each through a byte-keyed lookup. It then dispatches on the op code to the
 * matching subclass, passing the response code and the decoder positioned after those two bytes.
 * Some subclasses are built by constructors that read their own payload, others by static
 * decodeRsp methods that return null on an unknown activity type. Each subclass keeps the response
 * code, and success() reports whether it is Success.
 */
package com.ralrevio.connector.packets.txcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Abstract class that represents all types of TXCP Response messages.
 */
public abstract class TXCPR_Packet extends TXCP_Packet {
    private final static Logger logger = new Logger("TXCPR_Packet");

    /**
     * Wire values 1 to 5, each stored as a byte. Any other value fails the lookup in create.
     */
    public enum TXCP_RspCode {
        Success(1),
        OpCodeNotSupported(2),
        InvalidParameter(3),
        OperationFailed(4),
        BusyPerformingOperation(5);

        private final byte code;

        TXCP_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Built in the static block once all constants exist, keyed by each code widened to int.
         */
        private static final SparseArray<TXCP_RspCode> codeLookup = new SparseArray<TXCP_RspCode>();

        static {
            for (TXCP_RspCode eventCode : values()) {
                codeLookup.put(eventCode.getCode(), eventCode);
            }
        }

        public static TXCP_RspCode fromCode(byte code) {
            return codeLookup.get(code);
        }

        /**
         * Only Success counts; every other code, including BusyPerformingOperation, counts as
         * failure.
         */
        public boolean success() {
            return this == Success;
        }
    }

    /**
     * create builds a subclass only after this lookup has returned non-null.
     */
    private final TXCP_RspCode rspCode;

    protected TXCPR_Packet(Packet.Type type, TXCP_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    public TXCP_RspCode getRspCode() {
        return rspCode;
    }

    public boolean success() {
        return rspCode.success();
    }

    /**
     * Returns null when the op code is unknown, when the response code is unknown, or when a
     * decodeRsp method rejects its payload. For example, the bytes 11 and 1 select GetActivityType
     * with Success, and TXCPR_GetActivityTypePacket.decodeRsp then reads the next byte as the
     * activity type.
     */
    public static TXCPR_Packet create(Decoder decoder) {
        TXCPR_Packet packet = null;

        byte opCodeByte = (byte) decoder.uint8();
        TXCP_OpCode opCode = TXCP_OpCode.fromCode(opCodeByte);

        if (opCode == null) {
            logger.e("create invalid op code", opCodeByte);
        } else {
            // The response byte is read only after the op code is recognised, so an unknown op
            // code leaves it unconsumed.
            byte rspCodeByte = (byte) decoder.uint8();
            TXCP_RspCode rspCode = TXCP_RspCode.fromCode(rspCodeByte);

            if (rspCode == null) {
                logger.e("create invalid rsp code", rspCodeByte);
            } else {
                switch (opCode) {
                case AbortOperation:
                    packet = new TXCPR_AbortOperationPacket(rspCode, decoder);
                    break;

                case EraseActivities:
                    packet = new TXCPR_EraseActivitiesPacket(rspCode, decoder);
                    break;

                case GetActivity:
                    packet = new TXCPR_GetActivityPacket(rspCode, decoder);
                    break;

                case GetActivityCalibration:
                    packet = TXCPR_GetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
                    break;

                case GetActivityType:
                    packet = TXCPR_GetActivityTypePacket.decodeRsp(rspCode, decoder);
                    break;

                case GetAppConfig:
                    packet = new TXCPR_GetAppConfigPacket(rspCode, decoder);
                    break;

                case GetCurrentSummary:
                    packet = new TXCPR_GetCurrentSummaryPacket(rspCode, decoder);
                    break;

                case GetDeviceTime:
                    packet = new TXCPR_GetDeviceTimePacket(rspCode, decoder);
                    break;

                case GetDump:
                    packet = new TXCPR_GetDumpPacket(rspCode, decoder);
                    break;

                case GetSummaries:
                    packet = new TXCPR_GetSummariesPacket(rspCode, decoder);
                    break;

                case ResetActivityCalibration:
                    packet = TXCPR_ResetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
                    break;

                case ResetAppConfig:
                    packet = new TXCPR_ResetAppConfigPacket(rspCode, decoder);
                    break;

                case SetActivityCalibration:
                    packet = TXCPR_SetActivityCalibrationPacket.decodeRsp(rspCode, decoder);
                    break;

                case SetActivityType:
                    packet = TXCPR_SetActivityTypePacket.decodeRsp(rspCode, decoder);
                    break;

                case SetAppConfig:
                    packet = new TXCPR_SetAppConfigPacket(rspCode, decoder);
                    break;

                case SetDeviceTime:
                    packet = new TXCPR_SetDeviceTimePacket(rspCode, decoder);
                    break;

                case StopActivity:
                    packet = new TXCPR_StopActivityPacket(rspCode, decoder);
                    break;

                case Vibrate:
                    packet = new TXCPR_VibratePacket(rspCode, decoder);
                    break;

                // All 18 TXCP_OpCode constants have a case, so this fires only if a new op code is
                // added without one.
                default:
                    throw new AssertionError("Unexpected op code " + opCode);

                }
            }
        }

        return packet;
    }
}

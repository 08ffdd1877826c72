/*
 * Decodes the body of a control-point response after its type byte. It reads an op-code byte and
 * then a response-code byte, and throws PacketDecodingError if either is unknown. The op code
 * picks the subclass, and that subclass reads any remaining fields from the same decoder. The
 * response code is stored here so that every response subclass reports success the same way.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;

public abstract class GCUDCPR_Packet extends GCUDCP_Packet {

    /**
     * Result of a request as reported by the device. fromCode returns null for any byte not listed
     * here, and create turns that null into a decoding error.
     */
    public enum GCUDCP_RspCode {
        NONE(0),
        SUCCESS(0x01),
        OP_CODE_NOT_SUPPORTED(0x02),
        INVALID_PARAMETER(0x03),
        OPERATION_FAILED(0x04),
        ;

        @NonNull
        private static final SparseArray<GCUDCP_RspCode> byCode = new SparseArray<>();

        static {
            // Builds the reverse lookup once, when the class loads, so that fromCode is a single
            // SparseArray get with no scan over the values.
            final GCUDCP_RspCode[] values = GCUDCP_RspCode.values();
            for (GCUDCP_RspCode value : values) {
                byCode.put(value.getCode(), value);
            }
        }

        @Nullable
        public static GCUDCP_RspCode fromCode(int code) {
            return byCode.get(code);
        }

        private final int code;

        GCUDCP_RspCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Only SUCCESS counts as success; NONE and every failure code return false.
         */
        public boolean success() {
            return this == GCUDCP_RspCode.SUCCESS;
        }
    }

    @NonNull
    private final GCUDCP_RspCode rspCode;

    protected GCUDCPR_Packet(@NonNull Type type, @NonNull GCUDCP_RspCode rspCode) {
        super(type);
        this.rspCode = rspCode;
    }

    @NonNull
    public GCUDCP_RspCode getRspCode() {
        return rspCode;
    }

    public boolean success() {
        return rspCode.success();
    }

    @NonNull
    public static GCUDCPR_Packet create(@NonNull Decoder decoder) throws PacketDecodingError {
        final GCUDCPR_Packet packet;

        // The type byte was already consumed by GCUDCP_Packet.create, so the decoder is positioned
        // on the op code here.
        int opCodeVal = decoder.uint8();

        final GCUDCP_OpCode opCode = GCUDCP_OpCode.fromCode(opCodeVal);

        if (opCode == null) {
            throw new PacketDecodingError("GCUDCPR_Packet invalid GCUDCP_OpCode " + opCodeVal);
        }

        int rspCodeVal = decoder.uint8();

        final GCUDCP_RspCode rspCode = GCUDCP_RspCode.fromCode(rspCodeVal);

        if (rspCode == null) {
            throw new PacketDecodingError("GCUDCPR_Packet invalid GCUDCP_RspCode " + rspCodeVal);
        }

        // NONE is a known op code but is never a valid response, so it is rejected here rather
        // than in the null check above.
        switch (opCode) {

            case NONE:
                throw new PacketDecodingError("GCUDCPR_Packet unexpected opCode " + opCode);
            case UPDATE_USER_INFO:
                packet = new GCUDCPR_UserDataInputPacket(rspCode, decoder);
                break;
            case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
                packet = new GCUDCPR_RequestSupportedWorkoutPacket(rspCode, decoder);
                break;
            // Both issues-fetch responses carry nothing past the response code, so no decoder is
            // passed and any trailing bytes are left unread.
            case BEGIN_UPLOAD_ISSUES_FETCH:
            case CANCEL_UPLOAD_ISSUES_FETCH:
                packet = new GCUDCPR_UploadIssuesPacket(rspCode);
                break;
            case BEGIN_UPLOAD:
            case SEND_UPLOAD_CHUNK:
            case FINISH_UPLOAD:
            case CANCEL_UPLOAD:
            case REQUEST_UPLOAD_PROCESSING_STATUS:
                packet = new GCUDCPR_ItemUploadPacket(opCode, rspCode, decoder);
                break;
            // Every current GCUDCP_OpCode value has its own case, so this branch is reached only
            // if a value is added to the enum without a case here.
            default:
                throw new AssertionError(opCode.name());
        }

        return packet;
    }
}

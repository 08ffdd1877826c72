package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

/**
 * Response to a WCCP request: byte 0 is the opcode answered, byte 1 the response code, and byte 2,
 * when present, the connection id.
 */
public abstract class WCCPR_Packet extends WCCP_Packet {

    private static final Logger logger = new Logger("WCCPR_Packet");

    protected static final int RESPONSE_TO_OPCODE_OFFSET = 0;
    protected static final int RESPONSE_CODE_OFFSET = 1;
    protected static final int CONNECTION_ID_OFFSET = 2;

    public enum WCCPR_RspCode {

        SUCCESS(0x01),
        OPCODE_NOT_SUPPORTED(0x02),
        INVALID_PARAMETER(0x03),
        OPERATION_FAILED(0x04);

        private final byte code;

        WCCPR_RspCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        public boolean success() {
            return this == SUCCESS;
        }

        private static final SparseArray<WCCPR_RspCode> codeMap = new SparseArray<>();

        static {
            for (WCCPR_RspCode rspCode : WCCPR_RspCode.values()) {
                codeMap.put(rspCode.getCode(), rspCode);
            }
        }

        /**
         * Unknown codes map to OPERATION_FAILED, so they count as failures.
         */
        @NonNull
        public static WCCPR_RspCode fromCode(byte code) {
            WCCPR_RspCode rspCode = codeMap.get(code);
            return rspCode != null ? rspCode : OPERATION_FAILED;
        }
    }

    @NonNull
    private final WCCPR_RspCode rspCode;

    private final int connectionId;

    protected WCCPR_Packet(@NonNull Type type, @NonNull byte[] data) {
        super(type);
        this.rspCode = WCCPR_RspCode.fromCode(data[RESPONSE_CODE_OFFSET]);
        // -1 when the response carries no connection id, which never matches a saved one.
        this.connectionId = data.length > CONNECTION_ID_OFFSET ? data[CONNECTION_ID_OFFSET] & 0xFF : -1;
    }

    @NonNull
    public WCCPR_RspCode getRspCode() {
        return rspCode;
    }

    public int getConnectionId() {
        return connectionId;
    }

    /**
     * Returns null when the data is shorter than the opcode and response code, or answers an
     * opcode that has no response here.
     */
    @Nullable
    public static WCCPR_Packet create(@NonNull byte[] data) {
        if (data.length <= RESPONSE_CODE_OFFSET) {
            logger.e("create packet too short", data.length);
            return null;
        }

        WCCP_OpCode opCode = WCCP_OpCode.fromCode(data[RESPONSE_TO_OPCODE_OFFSET]);

        switch (opCode) {
            case CONNECTION_INIT:
                return new WCCPR_ConnectionInitPacket(data);
            case CONNECTION_APP_UUID:
                return new WCCPR_ConnectionAppUuidPacket(data);
            case CONNECTION_DEVICE_NAME:
                return new WCCPR_ConnectionDeviceNamePacket(data);
            case CONNECTION_APP_NAME:
                return new WCCPR_ConnectionAppNamePacket(data);
            case CONNECTION_CONFIRM:
                return new WCCPR_ConnectionConfirmPacket(data);
            default:
                logger.w("create opCode not supported", opCode);
                return null;
        }
    }

}

package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.ConfirmConnection;

/**
 * Response to CONNECTION_INIT, carrying the connection id every later step must repeat. Also
 * builds the request.
 */
public class WCCPR_ConnectionInitPacket extends WCCPR_Packet {

    WCCPR_ConnectionInitPacket(@NonNull byte[] data) {
        super(Type.WCCPR_ConnectionInitPacket, data);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionInitPacket [connectionId=" + getConnectionId() + ", rspCode=" + getRspCode() + "]";
    }

    /**
     * The opcode and the role the app asks for: 0x00 MASTER, 0x01 ADMIN.
     */
    @NonNull
    public static byte[] encodeRequest(@NonNull ConfirmConnection.Role role) {
        final byte roleCode;
        switch (role) {
            case MASTER:
                roleCode = 0x00;
                break;
            case ADMIN:
                roleCode = 0x01;
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + role);
        }
        return new byte[]{WCCP_OpCode.CONNECTION_INIT.getCode(), roleCode};
    }
}

package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

/**
 * Response to CONNECTION_CONFIRM: on success the device now asks its user. Also builds the
 * request.
 */
public class WCCPR_ConnectionConfirmPacket extends WCCPR_Packet {

    WCCPR_ConnectionConfirmPacket(@NonNull byte[] data) {
        super(Type.WCCPR_ConnectionConfirmPacket, data);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionConfirmPacket [connectionId=" + getConnectionId() + ", rspCode=" + getRspCode() + "]";
    }

    @NonNull
    public static byte[] encodeRequest(int connectionId) {
        return new byte[]{WCCP_OpCode.CONNECTION_CONFIRM.getCode(), (byte) connectionId};
    }
}

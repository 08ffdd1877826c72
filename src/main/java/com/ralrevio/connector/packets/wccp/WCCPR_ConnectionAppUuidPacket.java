/*
 * Builds the CONNECTION_APP_UUID request. It also holds the device's answer, created by
 * WCCPR_Packet.create when byte 0 names that opcode.
 */
package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * Response to CONNECTION_APP_UUID. Also builds the request.
 */
public class WCCPR_ConnectionAppUuidPacket extends WCCPR_Packet {

    WCCPR_ConnectionAppUuidPacket(@NonNull byte[] data) {
        super(Type.WCCPR_ConnectionAppUuidPacket, data);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppUuidPacket [connectionId=" + getConnectionId() + ", rspCode=" + getRspCode() + "]";
    }

    /**
     * The opcode, the connection id, then the 16 UUID bytes, most significant first.
     */
    @NonNull
    public static byte[] encodeRequest(int connectionId, @NonNull UUID appUuid) {
        // 2 header bytes plus 16 UUID bytes, the most significant half in bytes 2 to 9 and the
        // least significant in bytes 10 to 17.
        byte[] request = new byte[18];
        request[0] = WCCP_OpCode.CONNECTION_APP_UUID.getCode();
        request[1] = (byte) connectionId;
        long msb = appUuid.getMostSignificantBits();
        long lsb = appUuid.getLeastSignificantBits();
        for (int i = 0; i < 8; i++) {
            // Shifting by 56 for i = 0 down to 0 for i = 7 writes big-endian: with msb
            // 0x0123456789ABCDEF, byte 2 gets 0x01 and byte 9 gets 0xEF.
            request[2 + i] = (byte) (msb >> (56 - 8 * i));
            request[10 + i] = (byte) (lsb >> (56 - 8 * i));
        }
        return request;
    }
}

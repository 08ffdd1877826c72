/*
 * Builds the CONNECTION_APP_NAME request. It also holds the device's answer, created by
 * WCCPR_Packet.create when byte 0 names that opcode, with the response code and connection id read
 * by the base class.
 */
package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

import java.nio.charset.StandardCharsets;

/**
 * Response to CONNECTION_APP_NAME. Also builds the request.
 */
public class WCCPR_ConnectionAppNamePacket extends WCCPR_Packet {

    WCCPR_ConnectionAppNamePacket(@NonNull byte[] data) {
        super(Type.WCCPR_ConnectionAppNamePacket, data);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionAppNamePacket [connectionId=" + getConnectionId() + ", rspCode=" + getRspCode() + "]";
    }

    /**
     * The opcode, the connection id, then the app's name as UTF-8 bytes.
     */
    @NonNull
    public static byte[] encodeRequest(int connectionId, @NonNull String appName) {
        byte[] text = appName.getBytes(StandardCharsets.UTF_8);
        // No length byte or terminator follows, so the array's end ends the name: an empty name
        // gives a 2-byte request, and "é" adds two bytes.
        byte[] request = new byte[2 + text.length];
        request[0] = WCCP_OpCode.CONNECTION_APP_NAME.getCode();
        request[1] = (byte) connectionId;
        System.arraycopy(text, 0, request, 2, text.length);
        return request;
    }
}

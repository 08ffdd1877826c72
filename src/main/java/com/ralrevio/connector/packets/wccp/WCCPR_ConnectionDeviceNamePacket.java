/*
 * Builds the CONNECTION_DEVICE_NAME request. It also holds the device's answer, created by
 * WCCPR_Packet.create when byte 0 names that opcode, with the response code and connection id read
 * by the base class.
 */
package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

import java.nio.charset.StandardCharsets;

/**
 * Response to CONNECTION_DEVICE_NAME. Also builds the request.
 */
public class WCCPR_ConnectionDeviceNamePacket extends WCCPR_Packet {

    WCCPR_ConnectionDeviceNamePacket(@NonNull byte[] data) {
        super(Type.WCCPR_ConnectionDeviceNamePacket, data);
    }

    @Override
    public String toString() {
        return "WCCPR_ConnectionDeviceNamePacket [connectionId=" + getConnectionId() + ", rspCode=" + getRspCode() + "]";
    }

    /**
     * The opcode, the connection id, then the phone's name as UTF-8 bytes.
     */
    @NonNull
    public static byte[] encodeRequest(int connectionId, @NonNull String deviceName) {
        byte[] text = deviceName.getBytes(StandardCharsets.UTF_8);
        // The name runs to the array's end, with no length or terminator, so an empty name gives
        // the 2-byte request.
        byte[] request = new byte[2 + text.length];
        request[0] = WCCP_OpCode.CONNECTION_DEVICE_NAME.getCode();
        request[1] = (byte) connectionId;
        System.arraycopy(text, 0, request, 2, text.length);
        return request;
    }
}

package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

/**
 * Sent by the device with its user's answer: byte 0 is the connection id, byte 1 the result.
 */
public class WCCP_ConnectionConfirmPacket extends WCCP_Packet {

    public enum Result {

        REJECTED(0x00),
        SUCCESS(0x01),
        APP_CONNECTED(0x02);

        private final byte code;

        Result(int code) {
            this.code = (byte) code;
        }

        /**
         * Unknown codes map to REJECTED: only SUCCESS accepts the connection.
         */
        @NonNull
        public static Result fromCode(byte code) {
            for (Result result : values()) {
                if (result.code == code) {
                    return result;
                }
            }
            return REJECTED;
        }
    }

    private final int connectionId;

    @NonNull
    private final Result result;

    /**
     * Shorter data throws, and Packet.create turns that into a null packet.
     */
    public WCCP_ConnectionConfirmPacket(@NonNull byte[] data) {
        super(Type.WCCP_ConnectionConfirmPacket);
        this.connectionId = data[0] & 0xFF;
        this.result = Result.fromCode(data[1]);
    }

    public int getConnectionId() {
        return connectionId;
    }

    @NonNull
    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId + ", result=" + result + "]";
    }
}

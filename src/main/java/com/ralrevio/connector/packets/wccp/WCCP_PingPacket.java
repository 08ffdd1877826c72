package com.ralrevio.connector.packets.wccp;

import android.support.annotation.NonNull;

/**
 * A ping from the device, which expects the app to answer.
 */
public class WCCP_PingPacket extends WCCP_Packet {

    public WCCP_PingPacket() {
        super(Type.WCCP_PingPacket);
    }

    @Override
    public String toString() {
        return "WCCP_PingPacket []";
    }

    /**
     * The answer has the response layout: RESPONSE, the PING opcode, SUCCESS.
     */
    @NonNull
    public static byte[] encodePingRsp() {
        return new byte[]{WCCP_OpCode.RESPONSE.getCode(), WCCP_OpCode.PING.getCode(),
                WCCPR_Packet.WCCPR_RspCode.SUCCESS.getCode()};
    }
}

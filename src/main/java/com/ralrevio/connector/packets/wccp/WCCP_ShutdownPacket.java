package com.ralrevio.connector.packets.wccp;

/**
 * SHUTDOWN, sent by the device or by the app to end the connection.
 */
public class WCCP_ShutdownPacket extends WCCP_Packet {

    public WCCP_ShutdownPacket() {
        super(Type.WCCP_ShutdownPacket);
    }

    @Override
    public String toString() {
        return "WCCP_ShutdownPacket []";
    }

    /**
     * The request is the opcode alone.
     */
    public static byte encodeRequest() {
        return WCCP_OpCode.SHUTDOWN.getCode();
    }
}

package com.ralrevio.connector.packets.dtcp;

/**
 * The display's acknowledgement of one DATA_PACKET frame; its arrival is what lets the next frame
 * go out.
 */
public class DTCP_PacketResponsePacket extends DTCP_Packet {

	public DTCP_PacketResponsePacket(byte[] pData) {
		super(Type.DTCP_PacketResponsePacket);
	}

	@Override
	public String toString() {
		return "DTCP_PacketResponsePacket []";
	}
}

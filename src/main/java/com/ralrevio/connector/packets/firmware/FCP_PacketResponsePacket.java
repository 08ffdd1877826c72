package com.ralrevio.connector.packets.firmware;

/**
 * The device's acknowledgement of one firmware data frame; its arrival is what lets the next frame
 * go out.
 */
public class FCP_PacketResponsePacket extends FCP_Packet {

	public FCP_PacketResponsePacket(byte[] pData) {
		super(Type.FCP_PacketResponsePacket);
	}

	@Override
	public String toString() {
		return "FCP_PacketResponsePacket []";
	}
}

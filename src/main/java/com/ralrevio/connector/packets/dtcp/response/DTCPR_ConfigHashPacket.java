package com.ralrevio.connector.packets.dtcp.response;

/**
 * Response to a CONFIG_HASH slice. Success on the last slice means the display already holds the
 * configuration with that hash.
 */
public class DTCPR_ConfigHashPacket extends DTCPR_Packet {

	DTCPR_ConfigHashPacket(byte[] pData, RspCode rspCode) {
		super(Type.DTCPR_ConfigHashPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DTCPR_ConfigHashPacket [getRspCode()=" + getRspCode() + "]";
	}
}

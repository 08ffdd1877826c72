/*
 * Wraps the response to RECEIVE_FIRMWARE_IMAGE, whose only content is the response code the base
 * class reads, and builds its one-byte request.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_RecieveFirmwareImagePacket extends DFUCPR_Packet {

	public DFUCPR_RecieveFirmwareImagePacket(byte[] pData) {
		super(Type.DFUCPR_RecieveFirmwareImagePacket, pData);
	}

	@Override
	public String toString() {
		return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return DFUCP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
	}
}

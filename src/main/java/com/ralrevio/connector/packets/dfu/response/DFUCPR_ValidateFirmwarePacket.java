/*
 * Wraps the response to VALIDATE_FIRMWARE, carrying only the base class's response code, and
 * builds the request, which is the op code alone.
 */
package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_ValidateFirmwarePacket extends DFUCPR_Packet {

	public DFUCPR_ValidateFirmwarePacket(byte[] pData) {
		super(Type.DFUCPR_ValidateFirmwarePacket, pData);
	}

	@Override
	public String toString() {
		return "DFUCPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return DFUCP_OpCode.VALIDATE_FIRMWARE.getCode();
	}
}

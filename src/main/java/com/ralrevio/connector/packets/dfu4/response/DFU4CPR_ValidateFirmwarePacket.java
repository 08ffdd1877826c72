/*
 * Response to VALIDATE_FIRMWARE with only a result code; encodeRequest gives the single command
 * byte 0x04.
 */
package com.ralrevio.connector.packets.dfu4.response;

public class DFU4CPR_ValidateFirmwarePacket extends DFU4CPR_Packet {

	public DFU4CPR_ValidateFirmwarePacket(byte[] pData) {
		super(Type.DFU4CPR_ValidateFirmwarePacket, pData);
	}

	@Override
	public String toString() {
		return "DFU4CPR_ValidateFirmwarePacket [getRspCode()=" + getRspCode() + "]";
	}

	public static byte encodeRequest() {
		return DFU4CP_OpCode.VALIDATE_FIRMWARE.getCode();
	}
}

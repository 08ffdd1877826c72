/*
 * Response to the firmware-image command that carries only the result code; encodeRequest returns
 * the single opcode byte 0x03 used as the request.
 */
package com.ralrevio.connector.packets.dfu4.response;

public class DFU4CPR_RecieveFirmwareImagePacket extends DFU4CPR_Packet {

	public DFU4CPR_RecieveFirmwareImagePacket(byte[] pData) {
		super(Type.DFU4CPR_RecieveFirmwareImagePacket, pData);
	}

	@Override
	public String toString() {
		return "DFU4CPR_RecieveFirmwareImagePacket [getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte encodeRequest() {
		return DFU4CP_OpCode.RECEIVE_FIRMWARE_IMAGE.getCode();
	}
}

/*
 * Response to START_DFU that holds only the result code; encodeRequest builds the two-byte command
 * of opcode 0x01 and the caller's request code.
 */
package com.ralrevio.connector.packets.dfu4.response;

public class DFU4CPR_StartDfuPacket extends DFU4CPR_Packet {

	public DFU4CPR_StartDfuPacket(byte[] pData) {
		super(Type.DFU4CPR_StartDfuPacket, pData);
	}

	@Override
	public String toString() {
		return "DFU4CPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
	}

	public static byte[] encodeRequest(byte ReqOpCode)
		{
			return new byte[] {DFU4CP_OpCode.START_DFU.getCode(),ReqOpCode};
		}
}

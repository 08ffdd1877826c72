/*
 * Response to the INIT_DFU_PARAMS command that holds only the result code kept by the base class.
 */
package com.ralrevio.connector.packets.dfu4.response;

public class DFU4CPR_InitDfuParamsPacket extends DFU4CPR_Packet {

	public DFU4CPR_InitDfuParamsPacket(byte[] pData) {
		super(Type.DFU4CPR_InitDfuParamsPacket, pData);
	}

	@Override
	public String toString() {
		return "DFU4CPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
	}

	
	/**
	 * Builds the two-byte command: opcode 0x02 followed by the given request code unchanged.
	 */
	public static byte[] encodeRequest(byte ReqOpCode) {		
		return new byte[]{DFU4CP_OpCode.INIT_DFU_PARAMS.getCode(),ReqOpCode};
	}

}

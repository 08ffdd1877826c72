package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_InitDfuParamsPacket extends DFUCPR_Packet {

	public DFUCPR_InitDfuParamsPacket(byte[] pData) {
		super(Type.DFUCPR_InitDfuParamsPacket, pData);
	}

	@Override
	public String toString() {
		return "DFUCPR_InitDfuParamsPacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * The op code alone; the init parameters follow as a data packet.
	 */
	public static byte encodeRequest() {
		return DFUCP_OpCode.INIT_DFU_PARAMS.getCode();
	}
}

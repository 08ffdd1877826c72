package com.ralrevio.connector.packets.dfu.response;

public class DFUCPR_StartDfuPacket extends DFUCPR_Packet {

	public DFUCPR_StartDfuPacket(byte[] pData) {
		super(Type.DFUCPR_StartDfuPacket, pData);
	}

	@Override
	public String toString() {
		return "DFUCPR_StartDfuPacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * The request is the START_DFU op code alone; the image size follows as a data packet.
	 */
	public static byte encodeRequest() {
		return DFUCP_OpCode.START_DFU.getCode();
	}
}

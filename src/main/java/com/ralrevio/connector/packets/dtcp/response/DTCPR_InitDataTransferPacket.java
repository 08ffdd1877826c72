package com.ralrevio.connector.packets.dtcp.response;

/**
 * Response to INIT_DATA_TRANSFER. Also builds the request.
 */
public class DTCPR_InitDataTransferPacket extends DTCPR_Packet {

	DTCPR_InitDataTransferPacket(byte[] pData, RspCode rspCode) {
		super(Type.DTCPR_InitDataTransferPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DTCPR_InitDataTransferPacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * The op code, then the number of data bytes to follow, 32 bits, low byte first.
	 */
	public static byte[] encodeRequest(byte[] data) {
		int length = data.length;
		return new byte[] {
				DTCP_OpCode.INIT_DATA_TRANSFER.getCode(),
				(byte) length,
				(byte) (length >> 8),
				(byte) (length >> 16),
				(byte) (length >> 24) };
	}
}

package com.ralrevio.connector.packets.dtcp.response;

/**
 * Response to END_TRANSFER. Also builds the request.
 */
public class DTCPR_EndTransferPacket extends DTCPR_Packet {

	DTCPR_EndTransferPacket(byte[] pData, RspCode rspCode) {
		super(Type.DTCPR_EndTransferPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DTCPR_EndTransferPacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * The op code, then the CRC16 of the transferred data, low byte first.
	 */
	public static byte[] encodeRequest(int crc) {
		return new byte[] { DTCP_OpCode.END_TRANSFER.getCode(), (byte) crc, (byte) (crc >> 8) };
	}
}

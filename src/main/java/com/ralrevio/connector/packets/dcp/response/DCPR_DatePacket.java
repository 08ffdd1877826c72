package com.ralrevio.connector.packets.dcp.response;

import java.util.Calendar;

/**
 * Response to GET_ and SET_DATE. Also builds both requests.
 */
public class DCPR_DatePacket extends DCPR_Packet {

	public DCPR_DatePacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_DatePacket, rspCode);
	}

	@Override
	public String toString() {
		return "DCPR_DatePacket [getRspCode()=" + getRspCode() + "]";
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_DATE.getCode() };
	}

	/**
	 * The local date and time: year (16 bits, low byte first), month (1 to 12), day, hours,
	 * minutes and seconds.
	 */
	public static byte[] encodeSetRequest(Calendar date) {
		int year = date.get(Calendar.YEAR);
		return new byte[] {
				DCP_OpCode.SET_DATE.getCode(),
				(byte) year,
				(byte) (year >> 8),
				(byte) (date.get(Calendar.MONTH) + 1),
				(byte) date.get(Calendar.DAY_OF_MONTH),
				(byte) date.get(Calendar.HOUR_OF_DAY),
				(byte) date.get(Calendar.MINUTE),
				(byte) date.get(Calendar.SECOND) };
	}
}

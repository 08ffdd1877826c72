/*
 * Decodes the reply to setting sleep on disconnect, which carries only its response code, and
 * encodes the request as the op code plus one flag byte.
 */
package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to SET_SLEEP_ON_DISCONNECT. Also builds the request.
 */
public class DCPR_SleepOnDisconnectPacket extends DCPR_Packet {

	public DCPR_SleepOnDisconnectPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_SleepOnDisconnectPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DCPR_SleepOnDisconnectPacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * true is sent as 0x01 and false as 0x00.
	 */
	public static byte[] encodeRequest(boolean sleepOnDisconnect) {
		return new byte[] { DCP_OpCode.SET_SLEEP_ON_DISCONNECT.getCode(), sleepOnDisconnect ? (byte) 0x01 : 0x00 };
	}
}

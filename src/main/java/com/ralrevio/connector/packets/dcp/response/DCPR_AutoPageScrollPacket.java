package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to SET_AUTO_PAGE_SCROLL. Also builds the request.
 */
public class DCPR_AutoPageScrollPacket extends DCPR_Packet {

	public DCPR_AutoPageScrollPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_AutoPageScrollPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DCPR_AutoPageScrollPacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * The delay between pages in milliseconds, 16 bits, low byte first; 0 turns scrolling off.
	 */
	public static byte[] encodeRequest(int delayMs) {
		return new byte[] { DCP_OpCode.SET_AUTO_PAGE_SCROLL.getCode(), (byte) delayMs, (byte) (delayMs >> 8) };
	}
}

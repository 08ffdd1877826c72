package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to GET_ and SET_BACKLIGHT, carrying the backlight level in percent. Also builds both
 * requests.
 */
public class DCPR_BacklightPacket extends DCPR_Packet {

	private final int backlightPercent;

	public DCPR_BacklightPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_BacklightPacket, rspCode);

		// Read only on success and when present; otherwise 0.
		if (successfull() && data != null && data.length > RESPONSE_PARAMS_OFFSET) {
			this.backlightPercent = data[RESPONSE_PARAMS_OFFSET] & 0xFF;
		} else {
			this.backlightPercent = 0;
		}
	}

	public int getBacklightPercent() {
		return backlightPercent;
	}

	@Override
	public String toString() {
		return "DCPR_BacklightPacket [backlightPercent=" + backlightPercent + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_BACKLIGHT.getCode() };
	}

	public static byte[] encodeSetRequest(int backlightPercent) {
		return new byte[] { DCP_OpCode.SET_BACKLIGHT.getCode(), (byte) backlightPercent };
	}
}

package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to GET_ and SET_COLOR_INVERTED. Also builds both requests.
 */
public class DCPR_ColorInvertedPacket extends DCPR_Packet {

	private final boolean inverted;

	public DCPR_ColorInvertedPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_ColorInvertedPacket, rspCode);

		// Read only on success and when present; otherwise not inverted.
		this.inverted = successfull() && data != null && data.length > RESPONSE_PARAMS_OFFSET
				&& data[RESPONSE_PARAMS_OFFSET] != 0;
	}

	public boolean isInverted() {
		return inverted;
	}

	@Override
	public String toString() {
		return "DCPR_ColorInvertedPacket [inverted=" + inverted + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_COLOR_INVERTED.getCode() };
	}

	public static byte[] encodeSetRequest(boolean inverted) {
		return new byte[] { DCP_OpCode.SET_COLOR_INVERTED.getCode(), inverted ? (byte) 0x01 : 0x00 };
	}
}

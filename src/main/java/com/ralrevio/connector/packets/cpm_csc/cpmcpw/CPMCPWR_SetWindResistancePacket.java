/*
 * Encodes a set-wind-resistance-coefficient request as the op code and the coefficient scaled by
 * 1000, low byte first; the reply holds only a response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 *	 Set Wind Resistance Coefficient (C)
 */
public class CPMCPWR_SetWindResistancePacket extends CPMCPWR_Packet {
	
	public CPMCPWR_SetWindResistancePacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_SetWindResistancePacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetWindResistancePacket [" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(float fC) {
		// Truncation keeps three decimals, so 0.5 becomes 500.
		int value = (int) (1000.0f * fC);
		value = WFUtility.USHORT(value);
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_C.getCode(),
				(byte) value,
				(byte) (value >> 8) };
	}
	
}

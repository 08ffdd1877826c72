/*
 * Encodes a set-rolling-resistance-coefficient request as the op code and the coefficient scaled
 * by 10000, low byte first; the reply carries only a response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 *	Set Rolling Resistance Coefficient (CRR)
 */
public class CPMCPWR_SetRollingResistancePacket extends CPMCPWR_Packet {
	
	public CPMCPWR_SetRollingResistancePacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_SetRollingResistancePacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetRollingResistancePacket [" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(float rollingResistanceCoefficient) {
		// Truncating after scaling keeps four decimals: 0.0625 becomes 625, sent as 0x71 then
		// 0x02.
		int value = (int) (10000.0f * rollingResistanceCoefficient);
		value = WFUtility.USHORT(value);
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF.getCode(),
				(byte) value,
				(byte) (value >> 8) };
	}
	
}

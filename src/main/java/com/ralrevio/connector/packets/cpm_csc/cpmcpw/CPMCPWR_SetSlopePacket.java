/*
 * Encodes a set-slope request as the op code, a two-byte passcode, then the slope scaled by 1000,
 * each field low byte first; the reply holds only a response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 *	SetSlope 
 */
public class CPMCPWR_SetSlopePacket extends CPMCPWR_Packet {
	
	public CPMCPWR_SetSlopePacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_SetSlopePacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetSlopePacket [" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(float slope, int passcode) {
		// A slope of 0.5 becomes 500; the third decimal is the finest step kept.
		int value = (int) (1000.0f * slope);
		value = WFUtility.USHORT(value);
		
		return new byte[] {
				CPMCPW_OpCode.SET_SLOPE.getCode(),
				(byte) passcode,
				(byte) (passcode >> 8),
				(byte) value,
				(byte) (value >> 8) };
	}
	
}

/*
 * Encodes a set-temperature-slope request in the same layout as the slope request: op code,
 * two-byte passcode, slope times 1000, each low byte first.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

/**
 *	Set Temperature Slope and Intercept
 */
public class CPMCPWR_SetTempSlopePacket extends CPMCPWR_Packet {
	
	public CPMCPWR_SetTempSlopePacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_SetTempSlopePacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetTempSlopePacket [" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(float slope, int passcode) {
		// The scaled value is split directly with shifts, so a negative slope goes out in two's
		// complement: -0.5 gives -500, sent as 0x0C then 0xFE.
		int value = (int) (slope * 1000.0);
		return new byte[] {
				CPMCPW_OpCode.SET_TEMP_SLOPE.getCode(),
				(byte) passcode,
				(byte) (passcode >> 8),
				(byte) value,
				(byte) (value >> 8) };
	}
	
}

/*
 * Encodes a set-wind-speed request by clamping the speed to plus or minus 32.768 m/s, offsetting
 * it so the range starts at zero, and sending it in thousandths, low byte first. Out-of-range
 * input is logged and clamped rather than rejected; the reply carries only a response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.util.WFUtility;

/**
 * Sets the wind speed.
 */
public class CPMCPWR_SetWindSpeedPacket extends CPMCPWR_Packet {
	
	private static final Logger logger = new Logger("CPMCPWR_SetWindSpeedPacket");
	
	public CPMCPWR_SetWindSpeedPacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_SetWindSpeedPacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetWindSpeedPacket [" + getRspCode() + "]";
	}
	
	/**
	 * @param windSpeedMetersPerSecond between -32.768 and +32.768 (resolution is 1/1000 = .001)
	 */
	public static byte[] encodeRequest(float windSpeedMetersPerSecond) {
		if (windSpeedMetersPerSecond > 32.768) {
			logger.e("encodeRequest", windSpeedMetersPerSecond, "mps too big, using", 32.768f);
			windSpeedMetersPerSecond = 32.768f;
		} else if (windSpeedMetersPerSecond < -32.768) {
			logger.e("encodeRequest", windSpeedMetersPerSecond, "mps too small, using", -32.768f);
			windSpeedMetersPerSecond = -32.768f;
		}
		// The offset makes 0 m/s encode as 32768 and -32.768 m/s as 0.
		windSpeedMetersPerSecond += 32.768f;
		windSpeedMetersPerSecond = Math.max(windSpeedMetersPerSecond, 0);
		int value = (int) (windSpeedMetersPerSecond * 1000.0);
		// +32.768 m/s offsets to 65.536 and scales to 65536, one past the 16-bit limit, so it is
		// capped at 0xFFFF.
		value = Math.min(value, 0xFFFF);
		value = WFUtility.USHORT(value);
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_WIND_SPEED.getCode(),
				(byte) value,
				(byte) (value >> 8) };
	}
	
}

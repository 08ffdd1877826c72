/*
 * Parses a temperature reply as one uint8 field after the response code, and builds the matching
 * request, which is the READ_TEMPERATURE op-code byte with no payload.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

/**
 *	Get Temperature
 */
public class CPMCPWR_ReadTemperaturePacket extends CPMCPWR_Packet {
	
	private final int temperature;
	
	public CPMCPWR_ReadTemperaturePacket(CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(Type.CPMCPWR_ReadTemperaturePacket, responseCode);
		
		temperature = decoder.uint8();
	}
	
	public int getTemperature() {
		return temperature;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_ReadTemperaturePacket [temperature=" + temperature + ", getResponseCode()=" + getRspCode() + "]";
	}
	
	/**
	 * Returns the op code as a bare byte rather than an array, since the request has no payload.
	 */
	public static byte encodeRequest() {
		return CPMCPW_OpCode.READ_TEMPERATURE.getCode();
	}

}

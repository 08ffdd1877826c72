/*
 * Converts a 0..1 resistance fraction to and from an inverted 16-bit device value: encodeRequest
 * writes (1 - r) scaled by 16383, and the reply constructor applies the reverse, 1 - raw / 16383.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.util.WFUtility;

/**
 *	SetModeRes
 */
public class CPMCPWR_SetModeResPacket extends CPMCPWR_Packet {
	
	// -1 when the response carries no resistance value
	private final float resistance;
	
	public CPMCPWR_SetModeResPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Type.CPMCPWR_SetModeResPacket, rspCode);
		
		if (decoder.remaining() > 0) {
			final int resistanceRead = decoder.uint16();
			// Raw 0 reads as 1.0 and raw 16383 as 0.0; a raw value above 16383 comes out negative,
			// so hasResistance also reports it as absent.
			resistance = 1 - (resistanceRead / 16383f);
		} else {
			resistance = -1;
		}
	}
	
	public boolean hasResistance() {
		return resistance >= 0;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeResPacket [resistance=" + resistance + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public float getResistance() {
		return resistance;
	}
	
	public static byte[] encodeRequest(float resistance) {
		
		// the device value is inverted and scaled by 16383
		final int resistanceInt = WFUtility.USHORT((int) ((1 - resistance) * 16383f));
		
		// For example 0.25 gives (1 - 0.25) * 16383 = 12287.25, truncated to 12287 and sent low
		// byte first.
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_RESISTANCE_MODE.getCode(),
				(byte) (resistanceInt),
				(byte) (resistanceInt >> 8) };
	}
	
}

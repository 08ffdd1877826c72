/*
 * Builds a set-ERG-mode request from a wattage and parses the reply, whose wattage field is
 * optional; -1 marks a reply that had none, which hasErgWatts tests.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

/**
 *	SetModeErg
 */
public class CPMCPWR_SetModeErgPacket extends CPMCPWR_Packet {
	
	private final int ergWatts;
	
	public CPMCPWR_SetModeErgPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Type.CPMCPWR_SetModeErgPacket, rspCode);
		
		// An empty payload is a valid reply, so the wattage is read only when bytes remain.
		if (decoder.remaining() > 0) {
			ergWatts = decoder.uint16();
		} else {
			ergWatts = -1;
		}
	}
	
	public boolean hasErgWatts() {
		return ergWatts >= 0;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeErgPacket [ergWatts=" + ergWatts + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public int getErgWatts() {
		return ergWatts;
	}
	
	public static byte[] encodeRequest(int watts) {
		// Low byte first: 250 W gives 0xFA then 0x00, and watts above 0xFFFF lose their upper
		// bits.
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_ERG_MODE.getCode(),
				(byte) watts,
				(byte) (watts >> 8) };
	}
	
}

/*
 * Builds a set-standard-mode request carrying a one-byte level and parses the reply, whose level
 * byte is optional and recorded as -1 when missing.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;

/**
 *	SetModeStd
 */
public class CPMCPWR_SetModeStdPacket extends CPMCPWR_Packet {
	
	private final int level;
	
	public CPMCPWR_SetModeStdPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Type.CPMCPWR_SetModeStdPacket, rspCode);
		
		if (decoder.remaining() > 0) {
			level = decoder.uint8();
		} else {
			level = -1;
		}
	}
	
	public int getLevel() {
		return level;
	}
	
	public boolean hasLevel() {
		return level >= 0;
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeStdPacket [level=" + level + ", getRspCode()=" + getRspCode() + "]";
	}
	
	/**
	 * The level is cast to a single byte, so only 0..255 survive intact; level 3 gives the op code
	 * followed by 0x03.
	 */
	public static byte[] encodeReq(int level) {
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_STANDARD_MODE.getCode(),
				(byte) level };
	}
	
}

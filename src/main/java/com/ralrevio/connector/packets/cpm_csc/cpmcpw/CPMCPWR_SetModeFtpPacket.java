/*
 * Builds a set-FTP-mode request and parses its reply, which may echo the FTP power and percent as
 * two uint16 fields. Both fields are present together or absent together: the constructor reads
 * both when any bytes remain, and otherwise sets each to -1.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

/**
 *	SetModeFtpPacket
 */
public class CPMCPWR_SetModeFtpPacket extends CPMCPWR_Packet {
	
	private final int ftpPower;
	private final int ftpPercent;
	
	public CPMCPWR_SetModeFtpPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Type.CPMCPWR_SetModeFtpPacket, rspCode);
		
		if (decoder.remaining() > 0) {
			ftpPower = decoder.uint16();
			ftpPercent = decoder.uint16();
		} else {
			ftpPower = -1;
			ftpPercent = -1;
		}
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeFtpPacket [ftpPower=" + ftpPower + ", ftpPercent=" + ftpPercent + ", getRspCode()=" + getRspCode() + "]";
	}
	
	public int getFtpPower() {
		return ftpPower;
	}
	
	public int getFtpPercent() {
		return ftpPercent;
	}
	
	public static byte[] encodeRequest(int ftpPower, int ftpPercent) {
		
		// The Encoder writes the op code, then power, then percent, the same order in which the
		// reply constructor reads them back.
		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_SET_FTP_MODE.getCode());
		encoder.uint16(ftpPower);
		encoder.uint16(ftpPercent);
		return encoder.toByteArray();
		
	}
	
}

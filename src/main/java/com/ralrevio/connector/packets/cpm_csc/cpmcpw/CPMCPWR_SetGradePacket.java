/*
 * Encodes a set-grade request as the op code followed by a two-byte grade, low byte first; the
 * reply holds only a response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 *  SetGrade
 */
public class CPMCPWR_SetGradePacket extends CPMCPWR_Packet {
	
	public CPMCPWR_SetGradePacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_SetGradePacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetGradePacket [" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(float grade) {
		
		// grade is in the range [-1.0, 1.0]
		int scaledGrade = WFUtility.USHORT(Math.min(65535, (int) (65536 * (1.0f + grade) / 2.0f)));
		
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_GRADE.getCode(),
				(byte) scaledGrade,
				(byte) (scaledGrade >> 8) };
	}
	
}

/*
 * Packet for a set-grade op code decoded in the command direction; it records only its type.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

/**
 *  SetGrade
 */
public class CPMCPW_SetGradePacket extends CPMCPW_Packet {
	
	public CPMCPW_SetGradePacket(byte[] pData) {
		super(Type.CPMCPW_SetGradePacket);
	}
	
	@Override
	public String toString() {
		return "CPMCPW_SetGradePacket []";
	}

}

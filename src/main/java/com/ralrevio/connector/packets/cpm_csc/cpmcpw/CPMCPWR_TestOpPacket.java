/*
 * Represents the reply to the trainer test operation, which holds only a response code, and builds
 * its request, a single op-code byte with no payload.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

/**
 *	Test Operation
 */
public class CPMCPWR_TestOpPacket extends CPMCPWR_Packet {
	
	public CPMCPWR_TestOpPacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_TestOpPacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_TestOpPacket [" + getRspCode() + "]";
	}
	
	public static byte encodeRequest() {
		return CPMCPW_OpCode.TRAINER_TEST_OP.getCode();
	}
	
}

/*
 * Builds the set-brake-strength-factor request and represents its reply, which carries only the
 * response code; the constructor accepts a decoder but reads nothing from it.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

/**
 *	 BrakeStrengthFactor
 */
public class CPMCPWR_SetBrakeStrengthFactorPacket extends CPMCPWR_Packet {
 
	public CPMCPWR_SetBrakeStrengthFactorPacket(CPMCPWR_RspCode rspCode, Decoder decoder) {
		super(Type.CPMCPWR_SetBrakeStrengthFactorPacket, rspCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeStdPacket [getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte[] encodeReq(double brakeFactor) {
		Encoder encoder = new Encoder();
		encoder.uint8(CPMCPW_OpCode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.getCode());
		// The factor is scaled by 1000 and truncated, so 1.25 becomes 1250 and digits past the
		// third decimal are dropped.
		encoder.uint16((int) (brakeFactor * 1000.0));
		return encoder.toByteArray();
	}
	
}

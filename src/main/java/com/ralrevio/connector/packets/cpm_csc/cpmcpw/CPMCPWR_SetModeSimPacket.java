/*
 * Encodes a set-simulation-mode request from three fixed-point parameters and represents the
 * reply, which holds only a response code.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.util.WFUtility;

/**
 *	SetModeSim
 */
public class CPMCPWR_SetModeSimPacket extends CPMCPWR_Packet {
	
	public CPMCPWR_SetModeSimPacket(CPMCPWR_RspCode responseCode) {
		super(Type.CPMCPWR_SetModeSimPacket, responseCode);
	}
	
	@Override
	public String toString() {
		return "CPMCPWR_SetModeSimPacket [" + getRspCode() + "]";
	}
	
	public static byte[] encodeRequest(float inertialWeight, float gwrr, float gwAero) {
		
		// Each value is scaled and truncated: inertialWeight by 100, gwrr by 10000 and gwAero by
		// 1000, so 80, 0.0625 and 0.5 become 8000, 625 and 500.
		final int inertialWeightInt = WFUtility.USHORT((int) (100 * inertialWeight));
		final int gwrrInt = WFUtility.USHORT((int) (10000 * gwrr));
		final int gwAeroInt = WFUtility.USHORT((int) (1000 * gwAero));
		
		// Seven bytes: the op code, then each parameter low byte first, in the order the
		// parameters are declared.
		return new byte[] {
				CPMCPW_OpCode.TRAINER_SET_SIM_MODE.getCode(),
				(byte) inertialWeightInt,
				(byte) (inertialWeightInt >> 8),
				(byte) gwrrInt,
				(byte) (gwrrInt >> 8),
				(byte) gwAeroInt,
				(byte) (gwAeroInt >> 8) };
	}
	
}

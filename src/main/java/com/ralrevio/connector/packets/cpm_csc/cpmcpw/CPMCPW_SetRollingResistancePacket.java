package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

/**
 * Control Point Packet
 * 
 * Set Rolling Resistance.
 * Command does not have any parameters.
 */
public class CPMCPW_SetRollingResistancePacket extends CPMCPW_Packet {

	/**
	 * The payload is ignored because this command carries no parameters, so any array, even an
	 * empty one, is accepted.
	 */
	public CPMCPW_SetRollingResistancePacket(byte[] pData) {
		super(Type.CPMCPW_SetRollingResistancePacket);
	}
	
	@Override
	public String toString() {
		return "CPMCPW_SetRollingResistancePacket []";
	}
}

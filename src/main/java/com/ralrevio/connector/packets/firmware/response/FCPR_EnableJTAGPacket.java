/*
 * Holds one firmware control response carrying nothing beyond the success flag the base class
 * derives.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_EnableJTAGPacket extends FCPR_Packet {

	public FCPR_EnableJTAGPacket(byte[] pData) {
		super(Type.FCPR_EnableJTAGPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_EnableJTAGPacket [successfull()=" + 
				successfull() + "]";
	}
}

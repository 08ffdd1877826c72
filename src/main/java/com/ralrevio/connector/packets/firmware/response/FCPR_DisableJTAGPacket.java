/*
 * Holds one firmware control response whose only content is the success flag the base class
 * derives.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_DisableJTAGPacket extends FCPR_Packet {

	public FCPR_DisableJTAGPacket(byte[] pData) {
		super(Type.FCPR_DisableJTAGPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_DisableJTAGPacket [successfull()=" + 
				successfull() + "]";
	}
}

/*
 * Holds the firmware control response of this type; its only content is the success flag from the
 * base class.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_EndTransferPacket extends FCPR_Packet {

	public FCPR_EndTransferPacket(byte[] pData) {
		super(Type.FCPR_EndTransferPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_EndTransferPacket [successfull()=" + 
				successfull() + "]";
	}
}

/*
 * Response to the go-to-DFU-mode op code. The superclass takes its response code from the second
 * data byte.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_GoToDfuModePacket extends FCPR_Packet {

	public FCPR_GoToDfuModePacket(byte[] pData) {
		super(Type.FCPR_GoToDfuModePacket, pData);
	}
	
	@Override
	public String toString() {
		return "FCPR_GoToDfuModePacket [successfull()=" + 
				successfull() + "]";
	}
}

/*
 * Holds the firmware control response of this type, exposing nothing beyond the success flag the
 * base class derives.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_SelfTestCommandPacket extends FCPR_Packet {

	public FCPR_SelfTestCommandPacket(byte[] pData) {
		super(Type.FCPR_SelfTestCommandPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_SelfTestCommandPacket [successfull()=" + 
				successfull() + "]";
	}
}

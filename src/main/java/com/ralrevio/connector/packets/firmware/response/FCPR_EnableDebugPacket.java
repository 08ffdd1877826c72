/*
 * Holds the device's answer to the enable-debug command, whose outcome the base class derives and
 * toString reports, and builds its one-byte request.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_EnableDebugPacket extends FCPR_Packet {

	public FCPR_EnableDebugPacket(byte[] pData) {
		super(Type.FCPR_EnableDebugPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_EnableDebugPacket [successfull()=" + 
				successfull() + "]";
	}

	/**
	 * The request is the op code alone.
	 */
	public static byte encodeRequest() {
		return FCP_OpCode.ENABLE_DEBUG.getCode();
	}
}

/*
 * Holds the device's answer to the disable-debug command, whose outcome the base class derives and
 * toString reports, and builds its one-byte request.
 */
package com.ralrevio.connector.packets.firmware.response;

public class FCPR_DisableDebugPacket extends FCPR_Packet {

	public FCPR_DisableDebugPacket(byte[] pData) {
		super(Type.FCPR_DisableDebugPacket, pData);
	}

	@Override
	public String toString() {
		return "FCPR_DisableDebugPacket [successfull()=" + 
				successfull() + "]";
	}

	/**
	 * The request is the op code alone.
	 */
	public static byte encodeRequest() {
		return FCP_OpCode.DISABLE_DEBUG.getCode();
	}
}

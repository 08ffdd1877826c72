/*
 * Represents the response to the enable-ANT-radio command and encodes that command's two-byte
 * request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_EnableAntRadioPacket extends CPMCPWR_Packet {

	public CPMCPWR_EnableAntRadioPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode) {
		super(Packet.Type.CPMCPWR_EnableAntRadioPacket, responseCode);
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_EnableAntRadioPacket [getRspCode()=" + getRspCode() + "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte[] encodeRequest(boolean enable) {
		byte packet[] = new byte[2];
		
		packet[0] = CPMCPW_OpCode.ENABLE_ANT_RADIO.getCode();
		// The second byte is a flag: 0x01 enables the radio and 0x00 disables it.
		packet[1] = (byte) (enable ? 0x01 : 0x00);

		return packet;
	}
}

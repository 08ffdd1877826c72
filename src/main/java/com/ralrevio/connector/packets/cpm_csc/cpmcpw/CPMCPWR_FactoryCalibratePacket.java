/*
 * Decodes the factory calibration response, whose payload is one 16-bit strain tick count, and
 * encodes the calibration request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_FactoryCalibratePacket extends CPMCPWR_Packet {

	private final int strainTicks;

	public CPMCPWR_FactoryCalibratePacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_FactoryCalibratePacket, responseCode);
		// The tick count is read whatever the response code is, so the decoder must still hold two
		// bytes even for a failed response.
		this.strainTicks = decoder.uint16();
	}

	public int getStrainTicks() {
		return strainTicks;
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_FactoryCalibratePacket [mStrainTicks=" + strainTicks + ", getResponseCode()=" + getRspCode()
				+ "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte[] encodeRequest(int passcode, byte potScale) {
		// The request is four bytes: the op code, the passcode as 16-bit little-endian (0x1234
		// gives 0x34 then 0x12), then the pot scale byte unchanged.
		byte packet[] = new byte[4];
		
		packet[0] = CPMCPW_OpCode.FACTORY_CALIBRATE.getCode();
		
		packet[1] = (byte) passcode;
		packet[2] = (byte) (passcode >> 8);
		
		packet[3] = potScale;

		return packet;
	}
}

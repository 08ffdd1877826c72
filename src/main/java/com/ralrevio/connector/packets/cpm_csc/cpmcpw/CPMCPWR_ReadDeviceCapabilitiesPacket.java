/*
 * Decodes the device capabilities response as one 16-bit value and encodes the read request, which
 * carries a passcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadDeviceCapabilitiesPacket extends CPMCPWR_Packet {
	//
	// Members
	//

	private final int device_capabilities;

	public CPMCPWR_ReadDeviceCapabilitiesPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket, responseCode);

		// The value is read only on success; on failure nothing is consumed and -1 marks the value
		// as unavailable.
		if(responseCode.success()) {
			device_capabilities = decoder.uint16();
		} else {
			device_capabilities = -1;
		}
		
	}

	//
	// Getters
	//

	public int getDeviceCapabilities() {
		return device_capabilities;
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		// The response code is not included in this string.
		return "CPMCPWR_ReadDeviceCapabilitiesPacket [deviceCapabilities=" + device_capabilities + "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte[] encodeRequest(int passcode) {
		// This uses the same layout as the calibration read: the op code, then the passcode's low
		// byte and high byte.
		byte packet[] = new byte[3];
		packet[0] = CPMCPW_OpCode.READ_DEVICE_CAPABILITIES.getCode();
		packet[1] = (byte) passcode;
		packet[2] = (byte) (passcode >> 8);
		return packet;
	}
}

/*
 * Models the response to the assign-device-info command, which carries no payload beyond its
 * response code, and builds the request bytes for that command.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_AssignDeviceInfoPacket extends CPMCPWR_Packet {

	public CPMCPWR_AssignDeviceInfoPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode) {
		super(Packet.Type.CPMCPWR_AssignDeviceInfoPacket, responseCode);
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_AssignDeviceInfoPacket [" + getRspCode() + "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte[] encodeRequest(int pid, int antid, long serial) {
		// The request is 9 bytes: the op code, then pid and antid as 16-bit little-endian, then
		// serial as 32-bit little-endian; for example, pid 0x1234 becomes 0x34, 0x12, and the
		// higher bits of each value are dropped.
		byte packet[] = new byte[9];
		packet[0] = CPMCPW_OpCode.ASSIGN_DEVICE_INFO.getCode();
		
		packet[1] = (byte) pid;
		packet[2] = (byte) (pid >> 8);
		
		packet[3] = (byte) antid;
		packet[4] = (byte) (antid >> 8);
		
		packet[5] = (byte) serial;
		packet[6] = (byte) (serial >> 8);
		packet[7] = (byte) (serial >> 16);
		packet[8] = (byte) (serial >> 24);
		
		return packet;
	}
}

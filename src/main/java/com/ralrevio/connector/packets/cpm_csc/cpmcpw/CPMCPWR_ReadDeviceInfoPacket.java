/*
 * Decodes the device info response into a serial number and an ANT id, exposed through
 * BikeTrainer.DeviceInfo, and encodes the read request, which carries a passcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadDeviceInfoPacket extends CPMCPWR_Packet implements BikeTrainer.DeviceInfo {
	//
	// Members
	//

	private final long serial_number;
	private final int ant_id;

	public CPMCPWR_ReadDeviceInfoPacket(@NonNull CPMCPWR_Packet.CPMCPWR_RspCode responseCode, @NonNull Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadDeviceInfoPacket, responseCode);
		
		// These are read without checking the response code: a 32-bit serial kept in a long, then
		// a 16-bit id, so the decoder must hold six bytes.
		this.serial_number = decoder.uint32();
		this.ant_id = decoder.uint16();
	}
	
	//
	// Pack internal request into a Packet
	//

	@NonNull
	public static byte[] encodeRequest(int passcode) {
		// The request is the op code followed by the passcode as 16-bit little-endian; for
		// example, 0x0102 gives 0x02, 0x01.
		byte packet[] = new byte[3];
		packet[0] = CPMCPW_OpCode.READ_DEVICE_INFO.getCode();
		packet[1] = (byte) passcode;
		packet[2] = (byte) (passcode >> 8);
		return packet;
	}

	//
	// Getters
	//

	@Override
	public long getSerialNumber() {
		return serial_number;
	}

	@Override
	public int getAntId() {
		return ant_id;
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_ReadDeviceInfoPacket [serialNumber=" + serial_number + ", antId=" + ant_id + "]";
	}
}

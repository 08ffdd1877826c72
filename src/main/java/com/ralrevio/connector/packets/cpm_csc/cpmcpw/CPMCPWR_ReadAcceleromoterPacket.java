/*
 * Decodes the accelerometer response into three signed 16-bit axis readings, exposed through
 * BikeTrainer.AccelerometerInfo, and encodes the one-byte read request.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadAcceleromoterPacket extends CPMCPWR_Packet implements BikeTrainer.AccelerometerInfo {
	//
	// Members
	//

	private final int x_axis;
	private final int y_axis;
	private final int z_axis;

	public CPMCPWR_ReadAcceleromoterPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadAccelerometerPacket, responseCode);
		
		// The axes are read only on success, in x, y, z order; otherwise the decoder is left
		// untouched and each axis is set to -1.
		if(responseCode.success()) {
			this.x_axis = decoder.sint16();
			this.y_axis = decoder.sint16();
			this.z_axis = decoder.sint16();
		} else {
			this.x_axis = -1;
			this.y_axis = -1;
			this.z_axis = -1;
		}
	}

	//
	// Getters
	//

	@Override
	public int getXAxis() {
		return x_axis;
	}

	@Override
	public int getYAxis() {
		return y_axis;
	}

	@Override
	public int getZAxis() {
		return z_axis;
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_ReadAcceleromoterPacket [x_axis=" + x_axis + ", y_axis=" + y_axis + ", z_axis=" + z_axis + ", getResponseCode()=" + getRspCode() + "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte encodeRequest() {
		// The request is the op code byte alone, with no parameters.
		return CPMCPW_OpCode.READ_ACCELEROMETER.getCode();
	}
}

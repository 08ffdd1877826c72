/*
 * Decodes the calibration response into raw and scaled slope values plus a dpot byte, exposed
 * through BikeTrainer.CalibrationInfo, and encodes the read request, which carries a passcode.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.packets.Packet;

public class CPMCPWR_ReadCalibrationPacket extends CPMCPWR_Packet implements BikeTrainer.CalibrationInfo {
	//
	// Members
	//

	private final int slope;
	private final double strainGaugeSlope;
	private final double temperatureSlope;
	private final int dpot;

	public CPMCPWR_ReadCalibrationPacket(CPMCPWR_Packet.CPMCPWR_RspCode responseCode, Decoder decoder) {
		super(Packet.Type.CPMCPWR_ReadCalibrationPacket, responseCode);
		
		// Fields are read in wire order (uint16 slope, sint16 temperature slope, uint8 dpot),
		// whatever the response code is.
		this.slope = decoder.uint16();
		// Scales the raw slope by 2e-6; for example, a raw 50000 gives 0.1.
		this.strainGaugeSlope = slope * 2.0e-6;
		
		// The raw value is in signed thousandths; for example, a raw -1500 gives -1.5.
		this.temperatureSlope =  decoder.sint16() / (double) 1000;
		
		this.dpot = decoder.uint8();
	}

	//
	// Getters
	//

	@Override
	public int getSlope() {
		return slope;
	}
	
	@Override
	public double getStrainGaugeSlope() {
		return strainGaugeSlope;
	}

	@Override
	public double getTemperatureSlope() {
		return temperatureSlope;
	}
	
	@Override
	public int getDpot() {
		return dpot;
	}

	//
	// Object method overrides
	//

	@Override
	public String toString() {
		return "CPMCPWR_ReadCalibrationPacket " +
				"[slope=" + slope +
				", strainGaugeSlope=" + strainGaugeSlope +
				", temperatureSlope=" + temperatureSlope +
				", dpot=" + dpot + "]";
	}

	//
	// Pack internal request into a Packet
	//

	public static byte[] encodeRequest(int passcode) {
		// The request is three bytes: the op code, then the passcode as 16-bit little-endian.
		byte packet[] = new byte[3];
		packet[0] = CPMCPW_OpCode.READ_CALIBRATION.getCode();
		packet[1] = (byte) passcode;
		packet[2] = (byte) (passcode >> 8);
		return packet;
	}
}

package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;

/**
 * Response to START_SENSOR_OFFSET_COMPENSATION. Any field the response does not carry is -1.
 */
public class CPMCPSR_StartSensorOffsetPacket extends CPMCPSR_Packet 
	implements ManualZeroCalibration.ManualZeroCalibrationResult {

	private final int strainTicks;
	
	/**
	 * Temperature as read from an unsigned byte
	 */
	private final int temperatureDegC;

	private final int torqueOffset;
	
	public CPMCPSR_StartSensorOffsetPacket(CPMCPSR_RspCode rspCode, Decoder decoder) {
		super(Type.CPMCPSR_StartSensorOffsetPacket, rspCode);
		
		// A failed response carries no parameters. On success there are two parameter layouts.
		// Exactly four bytes hold an unused byte, strain ticks and temperature, with no torque
		// offset. Otherwise a 16-bit torque offset comes first.
		if (!success()) {
			strainTicks = -1;
			temperatureDegC = -1;
			torqueOffset = -1;
		} else if (decoder.remaining() == 4) {
			decoder.uint8(); // not used
			
			strainTicks = decoder.uint16();
			temperatureDegC = decoder.uint8();
			torqueOffset = -1;
		} else {
			this.torqueOffset = decoder.uint16();
			
			// The trailing block is read only when bytes remain after the offset. Its 16-bit
			// length field decides whether strain ticks and temperature follow.
			if (decoder.remaining() > 0) {
				// If there are more parameters, they will be Strain Ticks and temperature
				final int length = decoder.uint16();
				decoder.uint8(); // not used
				
				// For any other length, both stay -1 and no further bytes are read.
				if (length == 508 || length == 442) {
					this.strainTicks = decoder.uint16();
					this.temperatureDegC = decoder.uint8();
				} else {
					this.strainTicks = -1;
					this.temperatureDegC = -1;
				}
			} else {
				this.strainTicks = -1;
				this.temperatureDegC = -1;
			}
		}
	}
	
	@Override
	public int getStrainTicks() {
		return strainTicks;
	}


	/**
	 * @return The torque offset, or -1 if not provided.
	 */
	@Override
	public int getTorqueOffset() {
		return torqueOffset;
	}


	@Override
	public int getTemperatureDegC() {
		return temperatureDegC;
	}

	@Override
	public String toString() {
		return "CPMCPSR_StartSensorOffsetPacket [strainTicks=" + strainTicks + ", temperatureDegC=" + temperatureDegC + ", getRspCode()=" + getRspCode()
				+ "]";
	}
	
	
	/**
	 * Encode a request sensor offset packet
	 * @return the encoded bytes
	 */
	public static byte[] encodeRequest() {
		return new byte[] {
			CPMCPS_Packet.CPMCPS_OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode()
		};
	}
}

/*
 * Holds a battery percentage read as one unsigned byte, passed through without the 0-100 range
 * check that BatteryLevelPacket applies.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class BatteryPercentPacket extends Packet {

	private final int batteryPercent;
	
	public BatteryPercentPacket(int batteryPercent) {
		super(Packet.Type.BatteryPercentPacket);
		this.batteryPercent = batteryPercent;
	}
	
	public BatteryPercentPacket(Decoder decoder) {
		this(decodeBatteryPercent(decoder));
	}
	
	private static int decodeBatteryPercent(Decoder decoder) {
		// There is no clamping here: a byte of 200 is stored as 200, so consumers must handle
		// values above 100 themselves.
		return decoder.uint8();
	}
	
	/**
	 * @return the battery percent as decoded (0-255)
	 */
	public int getBatteryPercent() {
		return batteryPercent;
	}
	
	//
	// Object Method Overrides
	//
	
	@Override
	public String toString() {
		return "BatteryPercentPacket [batteryPercent=" + batteryPercent + "]";
	}
}

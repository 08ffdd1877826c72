/*
 * Carries a battery level as a percentage, built either from a known value or by reading one byte
 * from a Decoder and mapping out-of-range readings to -1.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class BatteryLevelPacket extends Packet {

	private final int batteryLevelPercent;

	public BatteryLevelPacket(int batteryLevelPercent) {
		super(Packet.Type.BatteryLevelPacket);
		this.batteryLevelPercent = batteryLevelPercent;
	}
	
	public BatteryLevelPacket(Decoder decoder) {
		// Delegates to the int constructor, so a decoded packet and a directly built one end up
		// with the same state.
		this(decodeBatteryLevel(decoder));
	}
	
	/**
	 * Reads one uint8; any value outside 0-100, such as 150, is replaced by -1, so callers see a
	 * single unknown marker.
	 */
	private static int decodeBatteryLevel(Decoder decoder) {
		int percent = decoder.uint8();
		
		if (percent < 0 || percent > 100)
			percent = -1; // unknown level
		
		return percent;
	}

	/**
	 * @return 0-100% or -1 if unknown
	 */
	public int getBatteryLevel() {
		return batteryLevelPercent;
	}
	
	//
	// Object Method Overrides
	//

	@Override
	public String toString() {
		return "BatteryLevelPacket [batteryLevelPercent=" + batteryLevelPercent
				+ "]";
	}
}

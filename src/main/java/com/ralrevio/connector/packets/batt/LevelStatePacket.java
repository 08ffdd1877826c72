package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Level State: the level byte, followed by a power state byte that is not used here.
 */
public class LevelStatePacket extends Packet {

	private final int batteryLevelPercent;

	/**
	 * Reads the level byte; values outside 0-100 become -1, as in BatteryLevelPacket.
	 */
	public LevelStatePacket(Decoder decoder) {
		super(Packet.Type.LevelStatePacket);
		int percent = decoder.uint8();
		this.batteryLevelPercent = (percent > 100) ? -1 : percent;
	}

	/**
	 * @return 0-100% or -1 if unknown
	 */
	public int getBatteryLevel() {
		return batteryLevelPercent;
	}

	@Override
	public String toString() {
		return "LevelStatePacket [batteryLevelPercent=" + batteryLevelPercent + "]";
	}
}

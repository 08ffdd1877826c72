/*
 * Bundles a battery count with a per-component map of battery levels into a packet whose map
 * cannot be changed after construction.
 */
package com.ralrevio.connector.packets.batt;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.Battery;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BatteryStatePacket extends Packet {
	
	private final int batteryCount;
	
	@NonNull
	private final Map<SensorComponent, Battery.BatteryLevel> batteryLevels;
	
	public BatteryStatePacket(int batteryCount, @NonNull Map<SensorComponent, Battery.BatteryLevel> batteryLevels) {
		super(Packet.Type.BatteryStatePacket);
		// The count is stored as given and is not checked against the size of the map.
		this.batteryCount = batteryCount;
		// Copies the caller's map into a new HashMap and wraps it read-only, so later changes to
		// the argument are not seen and callers of getBatteryLevels cannot modify it.
		this.batteryLevels = Collections.unmodifiableMap(new HashMap<SensorComponent, Battery.BatteryLevel>(batteryLevels));
	}

	public int getBatteryCount() {
		return batteryCount;
	}

	@NonNull
	public Map<SensorComponent, Battery.BatteryLevel> getBatteryLevels() {
		return batteryLevels;
	}

	//
	// Object Method Overrides
	//
	
	@Override
	public String toString() {
		// The battery count is left out of the string.
		return "BatteryStatePacket [" + batteryLevels + "]";
	}
}

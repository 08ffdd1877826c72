/*
 * Wraps a BTLEBatteryPowerState, built from the decoder's first value, in a packet.
 */
package com.ralrevio.connector.packets.batt;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.data.BTLEBatteryPowerState;
import com.ralrevio.connector.packets.Packet;

public class PowerStatePacket extends Packet {
	
	private final BTLEBatteryPowerState powerState;
	
	public PowerStatePacket(Decoder decoder) {
		super(Packet.Type.PowerStatePacket);
		// Only the value from decoder.first() is passed on; this constructor reads nothing else
		// from the decoder.
		this.powerState = new BTLEBatteryPowerState(decoder.first());
	}
	
	public BTLEBatteryPowerState getBatteryPowerState() {
		return powerState;
	}

	//
	// Object Method Overrides
	//
	
	@Override
	public String toString() {
		return "PowerStatePacket [batteryPowerState=" + powerState + "]";
	}

}

/*
 * Carries one crank speed in rpm together with a millisecond timestamp, which is passed to the
 * Packet base constructor.
 */
package com.ralrevio.connector.packets.cpm_csc;

import com.ralrevio.connector.packets.Packet;

public class CrankSpeedPacket extends Packet {

	private final double crankSpeedRpm;
	
	public CrankSpeedPacket(long timeMs, double crankSpeedRpm) {
		super(Packet.Type.CrankSpeedPacket, timeMs);
		this.crankSpeedRpm = crankSpeedRpm;
	}

	public double getCrankSpeedRpm() {
		return crankSpeedRpm;
	}

	@Override
	public String toString() {
		return "CrankSpeedPacket [" + crankSpeedRpm + "rpm]";
	}

}

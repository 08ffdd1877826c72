/*
 * Reads one unsigned 16-bit value from the decoder in the constructor and keeps it as an int;
 * toString is the only place that exposes it.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * GAP Appearance: one uint16 category code.
 */
public class AppearencePacket extends Packet {

	private final int appearance;

	public AppearencePacket(Decoder decoder) {
		super(Type.AppearencePacket);
		appearance = decoder.uint16();
	}

	@Override
	public String toString() {
		return "AppearencePacket [appearance=" + appearance + "]";
	}
}

/*
 * Stores the decoder's remaining bytes as the system id without interpreting them.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import java.util.Arrays;

public class SystemIdPacket extends Packet {
	
	private final byte[] systemId;

	public SystemIdPacket(Decoder decoder) {
		super(Type.SystemIdPacket);
		this.systemId = decoder.copyRemaining();
	}

	public byte[] getSystemId() {
		// Arrays.copyOf returns a copy, so callers cannot change the stored bytes.
		return Arrays.copyOf(systemId, systemId.length);
	}

	@Override
	public String toString() {
		return "SystemIdPacket [systemId=" + Arrays.toString(systemId) + "]";
	}
}

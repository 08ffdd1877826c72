package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SoftwareRevisionPacket extends Packet {
	
	private final String softwareRevision;

	/**
	 * The only way to build this packet is from received data. The decoder's UTF-8 text is trimmed
	 * of surrounding whitespace before it is stored.
	 */
	public SoftwareRevisionPacket(Decoder decoder) {
		super(Type.SoftwareRevisionPacket);
		this.softwareRevision = decoder.utf8().trim();
	}

	public String getSoftwareRevision() {
		return softwareRevision;
	}

	@Override
	public String toString() {
		return "SoftwareRevisionPacket [softwareRevision=" + softwareRevision + "]";
	}

}

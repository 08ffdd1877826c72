/*
 * Holds the serial number as a string. The long constructor keeps every digit of values outside
 * int range, and the decoder constructor trims the decoded UTF-8 text.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class SerialNumberPacket extends Packet {
	
	private final String serialNumber;

	public SerialNumberPacket(String serialNumber) {
		super(Type.SerialNumberPacket);
		this.serialNumber = serialNumber;
	}
	
	public SerialNumberPacket(long serialNumber) {
		this(String.valueOf(serialNumber));
	}
	
	public SerialNumberPacket(Decoder decoder) {
		this(decoder.utf8().trim());
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public String toString() {
		return "SerialNumberPacket [serialNumber=" + serialNumber + "]";
	}

}

/*
 * Wraps the manufacturer name, either given directly or read from a decoder as trimmed UTF-8 text.
 * The decoder constructor delegates to the string one, so both set the same packet type.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ManufacturerNamePacket extends Packet {
	
	@NonNull
	private final String manufacturerName;

	public ManufacturerNamePacket(@NonNull String manufacturerName) {
		super(Type.ManufacturerNamePacket);
		this.manufacturerName = manufacturerName;
	}

	public ManufacturerNamePacket(@NonNull Decoder decoder) {
		this(decoder.utf8().trim());
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	@Override
	public String toString() {
		return "ManufacturerNamePacket [manufacturerName=" + manufacturerName + "]";
	}

}

/*
 * Holds the model number as a string. It can be built from a string, from an int through
 * String.valueOf, or from a decoder's trimmed UTF-8 text, and each path ends in the string
 * constructor.
 */
package com.ralrevio.connector.packets.device;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class ModelNumberPacket extends Packet {
	
	private final String modelNumber;

	public ModelNumberPacket(String modelNumber) {
		super(Type.ModelNumberPacket);
		this.modelNumber = modelNumber;
	}
	
	public ModelNumberPacket(int modelNumber) {
		this(String.valueOf(modelNumber));
	}
	
	public ModelNumberPacket(Decoder decoder) {
		this(decoder.utf8().trim());
	}

	public String getModelNumber() {
		return modelNumber;
	}

	@Override
	public String toString() {
		return "ModelNumberPacket [modelNumber=" + modelNumber + "]";
	}

}

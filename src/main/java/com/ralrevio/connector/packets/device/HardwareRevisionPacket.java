/*
 * Carries the hardware revision as text. The int and decoder constructors both delegate to the
 * string one, converting with String.valueOf or trimming the decoded UTF-8 text.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public class HardwareRevisionPacket extends Packet {
	
	@NonNull
	private final String hardwareRevision;
	
	public HardwareRevisionPacket(@NonNull String hardwareRevision) {
		super(Type.HardwareRevisionPacket);
		this.hardwareRevision = hardwareRevision;
	}
	
	public HardwareRevisionPacket(int hardwareRevision) {
		this(String.valueOf(hardwareRevision));
	}
	
	/**
	 * Surrounding whitespace is trimmed, so padded text such as " 3 " is stored as "3".
	 */
	public HardwareRevisionPacket(@NonNull Decoder decoder) {
		this(decoder.utf8().trim());
	}
	
	@NonNull
	public String getHardwareRevision() {
		return hardwareRevision;
	}

	@Override
	public String toString() {
		return "HardwareRevisionPacket [" + hardwareRevision + "]";
	}

}

/*
 * Holds a firmware revision name and the firmware side it came from. The decoding constructor
 * trims the text and strips leading zeros. It reads a trailing ".a" or ".b" in any case as A or B
 * side, removes that suffix, and turns a leading dot into "0.". The string constructor keeps the
 * name unchanged with UNKNOWN location.
 */
package com.ralrevio.connector.packets.device;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.packets.Packet;

import java.util.Locale;

public class FirmwareRevisionPacket extends Packet {
	
	@NonNull
	private final String name;
	
	@NonNull
	private final FirmwareLocation location;

	public FirmwareRevisionPacket(@NonNull String firmwareRevisionName) {
		super(Type.FirmwareRevisionPacket);
		this.location = FirmwareLocation.UNKNOWN;
		this.name = firmwareRevisionName;
	}
	
	public FirmwareRevisionPacket(Decoder decoder) {
		super(Type.FirmwareRevisionPacket);
		
		String s = decoder.utf8().trim();
		s = s.replaceFirst("^0*", "");
		
		if (s.toLowerCase(Locale.US).endsWith(".a")) {
			this.location = FirmwareLocation.A_SIDE;
		} else if (s.toLowerCase(Locale.US).endsWith(".b")) { 
			this.location = FirmwareLocation.B_SIDE;
		} else {
			this.location = FirmwareLocation.UNKNOWN;
		}
		
		s = s.replaceAll("(?i)\\.a$", "");
		s = s.replaceAll("(?i)\\.b$", "");
		// For example, "000.5.b" becomes ".5.b", is marked B_SIDE and becomes ".5", then becomes
		// "0.5" here.
		s = s.replaceAll("^\\.", "0.");
		
		this.name = s;
	}

	@Override
	public String toString() {
		return "FirmwareRevisionPacket [name=" + name
				+ " location=" + location
				+ "]";
	}
	
	@NonNull
	public String getFirmwareRevisionName() {
		return name;
	}
	
	@NonNull
	public FirmwareLocation getCurrentFirmwareLocation() {
		return location;
	}

}

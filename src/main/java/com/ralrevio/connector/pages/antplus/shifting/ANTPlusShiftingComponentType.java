/*
 * Maps the numeric component codes carried by shifting sensors to named component kinds, with a
 * reverse lookup that scans the cached constants and yields null for any code not listed, such as
 * 0x0B.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Component Type refers to what type component is associated with the sensor.
 */
public enum ANTPlusShiftingComponentType {
	SYSTEM(0x00),
	FRONT_DERAILLEUR(0x01),
	REAR_DERAILLEUR(0x02),
	LEFT_SHIFTER(0x03),
	RIGHT_SHIFTER(0x04),
	EXTENSION_SHIFTER_ONE(0x05),
	LEFT_EXTENSION_SHIFTER_ONE(0x06),
	RIGHT_EXTENSION_SHIFTER_ONE(0x07),
	EXTENSION_SHIFTER_TWO(0x08),
	LEFT_EXTENSION_SHIFTER_TWO(0x09),
	RIGHT_EXTENSION_SHIFTER_TWO(0x0A),
	UNKNOWN(0x0F);
	
	/**
	 * Cached once because values() builds a new array on every call; fromCode scans this copy
	 * instead.
	 */
	@NonNull
	private static final ANTPlusShiftingComponentType[] ALL_TYPES = values();
	
	private final int code;
	
	private ANTPlusShiftingComponentType(int code) {
		this.code = code;
	}

	@Nullable
	public static ANTPlusShiftingComponentType fromCode(int code) {
		for (ANTPlusShiftingComponentType type : ALL_TYPES) {
			if (type.code == code) return type;
		}
		return null;
	}
	
	public int getCode() {
		return code;
	}
}

package com.ralrevio.common.display;

import android.graphics.Color;

/**
 * Display colours. The codes are the two-bit pixel values of the display's bitmaps (see
 * {@link DisplayIcon}): 0 draws black, 3 is the white background, 1 draws nothing.
 */
public enum DisplayColor {

	BLACK(0, "black", Color.BLACK),
	NONE(1, "none", Color.TRANSPARENT),
	WHITE(3, "white", Color.WHITE),

	;

	private final byte code;		// DISPLAY_COLOR
	private final String string;
	private final int androidColorCode;

	DisplayColor(int code, String string, int androidColorCode) {
		this.code = (byte) code;
		this.string = string;
		this.androidColorCode = androidColorCode;
	}

	public byte getCode() {
		return code;
	}

	public String getString() {
		return string;
	}

	public int getAndroidColorCode() {
		return androidColorCode;
	}

	/** Null for a code that is not a colour */
	public static DisplayColor fromCode(int code) {
		for (DisplayColor color : values()) {
			if (color.code == code) {
				return color;
			}
		}
		return null;
	}

	/**
	 * Case-insensitive, so the enum's own name ("BLACK", as toJson writes it) reads back too. A
	 * missing or unknown name gives the fallback.
	 */
	public static DisplayColor fromString(String string, DisplayColor fallback) {
		for (DisplayColor color : values()) {
			if (color.string.equalsIgnoreCase(string)) {
				return color;
			}
		}
		return fallback;
	}
}

package com.ralrevio.common.display;

/**
 * Text alignment of a {@link DisplayElementString}, named in JSON by its string.
 */
public enum DisplayAlignment {

	LEFT(0, "left"),
	CENTER(1, "center"),
	RIGHT(2, "right"),

	;

	private final byte code;		// DISPLAY_ALIGNMENT
	private final String string;

	DisplayAlignment(int code, String string) {
		this.code = (byte) code;
		this.string = string;
	}

	public byte getCode() {
		return code;
	}

	public String getString() {
		return string;
	}

	/** Case-insensitive. A missing or unknown name gives LEFT. */
	public static DisplayAlignment fromString(String string) {
		for (DisplayAlignment alignment : values()) {
			if (alignment.string.equalsIgnoreCase(string)) {
				return alignment;
			}
		}
		return LEFT;
	}
}

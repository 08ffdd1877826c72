package com.ralrevio.common.display;

/**
 * Font of a {@link DisplayElementString}, named in JSON by its string. Codes stay below 0x80, as
 * the top bit of the font byte carries bold.
 */
public enum DisplayFont {

	SMALL(0, "small"),
	MEDIUM(1, "medium"),
	LARGE(2, "large"),

	;

	private final byte code;		// DISPLAY_FONT
	private final String string;

	DisplayFont(int code, String string) {
		this.code = (byte) code;
		this.string = string;
	}

	public byte getCode() {
		return code;
	}

	public String getString() {
		return string;
	}

	/** Case-insensitive. A missing or unknown name gives SMALL. */
	public static DisplayFont fromString(String string) {
		for (DisplayFont font : values()) {
			if (font.string.equalsIgnoreCase(string)) {
				return font;
			}
		}
		return SMALL;
	}
}

package com.ralrevio.common.display;

/**
 * The byte after an element's key in an element update: which property follows, and for a value
 * the form it takes (a string, one byte, or a whole and a fractional byte).
 */
public enum DisplayUpdateType {

	FRAME(1),
	HIDDEN(2),
	VALUE(3),
	VALUE_UINT8(4),
	VALUE_DECIMAL8(5),

	;

	private final byte code;		// DISPLAY_UPDATE_TYPE

	DisplayUpdateType(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}
}

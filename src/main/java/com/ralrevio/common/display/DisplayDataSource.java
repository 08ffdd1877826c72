package com.ralrevio.common.display;

/**
 * Who a binary key belongs to: the configuration's own objects (DEFAULT), or the display's system
 * strings and sounds (SYSTEM, keyed by their {@link SystemString} and {@link SystemSound} codes).
 */
public enum DisplayDataSource {

	WF_DISPLAY_DATA_SOURCE_DEFAULT(0),
	WF_DISPLAY_DATA_SOURCE_SYSTEM(1),

	;

	private final byte code;		// DISPLAY_SOURCE

	DisplayDataSource(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}
}

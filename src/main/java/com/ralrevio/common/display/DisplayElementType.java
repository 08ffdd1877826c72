package com.ralrevio.common.display;

/**
 * The type byte that starts each object in the display's binary configuration. The element codes
 * are those of {@link DisplayElement.Type}.
 */
public enum DisplayElementType {

	WF_DISPLAY_ELEMENT_PAGE(1),
	WF_DISPLAY_ELEMENT_RECT(3),
	WF_DISPLAY_ELEMENT_STRING(4),
	WF_DISPLAY_ELEMENT_BITMAP(6),
	WF_DISPLAY_ELEMENT_GLOBAL_STRING(7),
	WF_DISPLAY_ELEMENT_GLOBAL_SOUND(8),
	WF_DISPLAY_ELEMENT_INVALID(255),

	;

	private final byte code;

	DisplayElementType(int code) {
		this.code = (byte) code;
	}

	public byte getCode() {
		return code;
	}
}

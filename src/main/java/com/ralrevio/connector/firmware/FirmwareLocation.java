package com.ralrevio.connector.firmware;

/**
 * The flash side a firmware image runs from. A device running one side is upgraded on the other.
 */
public enum FirmwareLocation {
	A_SIDE,
	B_SIDE,
	UNKNOWN;

	/**
	 * A_SIDE and B_SIDE swap; UNKNOWN stays UNKNOWN.
	 */
	public FirmwareLocation opposite() {
		switch (this) {
		case A_SIDE:
			return B_SIDE;
		case B_SIDE:
			return A_SIDE;
		default:
			return UNKNOWN;
		}
	}
}

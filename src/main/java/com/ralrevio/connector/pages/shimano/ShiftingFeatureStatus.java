package com.ralrevio.connector.pages.shimano;

public enum ShiftingFeatureStatus {
	
	/**
	 * The returned data is invalid.
	 */
	UNAVAILABLE,
	/**
	 * The returned data is valid.
	 */
	VALID, 
	/**
	 * The gear shifting/adjustment feature is not available.
	 */
	NO_FEATURE;
	
	/**
	 * Anything but 0 and 0xFF counts as VALID, negatives included. Callers must pass the byte
	 * unsigned.
	 */
	public static ShiftingFeatureStatus fromRawValue(final int rawValue) {
		return ((0 == rawValue)? UNAVAILABLE : ((0xFF == rawValue)? NO_FEATURE : VALID));
	}
}

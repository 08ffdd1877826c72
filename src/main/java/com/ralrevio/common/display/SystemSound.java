/*
 * Maps system sound names to integer codes 1 to 5, with UNKNOWN at 0 as the fallback.
 */
package com.ralrevio.common.display;

import java.util.Locale;

/**
 * A system sound.
 */
enum SystemSound {

	systemSoundPowerOn(1),
	systemSoundPowerOff(2),
	systemSoundButton(3),
	systemSoundNotApplicable(4),
	systemSoundAlertDefault(5),

	UNKNOWN(0);

	// ALL
	// ALL
	// ALL

	public static final SystemSound[] all = values();

	// VARS
	// VARS
	// VARS

	private final int code;

	SystemSound(int code) {
		this.code = code;
	}

	// CODE
	// CODE
	// CODE

	public int getCode() {
		return code;
	}

	/**
	 * Matching ignores case and surrounding spaces, so " SystemSoundButton " finds
	 * systemSoundButton; a name that matches no constant returns UNKNOWN.
	 */
	public static SystemSound fromString(String inputString) {
		for (SystemSound value : all) {
			String name = value.toString().toLowerCase(Locale.US).trim();
			String inputTrimmed = inputString.toLowerCase(Locale.US).trim();
			if (name.equals(inputTrimmed)) {
				return value;
			}
		}
		return UNKNOWN;
	}
}

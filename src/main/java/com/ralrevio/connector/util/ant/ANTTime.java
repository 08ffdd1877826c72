/*
 * Converts between millisecond system time and ANT+ time, whole seconds counted from a fixed
 * reference, plus quarter-hour timezone offsets.
 */
package com.ralrevio.connector.util.ant;

import com.garmin.fit.DateTime;

/**
 * Provides Time conversion utility methods.
 */
public class ANTTime {

	public static final long ANTPLUS_TIME_REFERENCE_OFFSET_MS = 631065600000L;

	public static long toAntPlusTime(long systemTime) {
		// Integer division drops the remainder: 631065601500 gives 1, and times before the
		// reference go negative.
		return (systemTime - ANTPLUS_TIME_REFERENCE_OFFSET_MS) / 1000;
	}
	
	public static DateTime toDateTime(long systemTime) {
		return new DateTime(toAntPlusTime(systemTime));
	}
	
	public static long toUnixTime(long antPlusTime) {
		return antPlusTime * 1000 + ANTPLUS_TIME_REFERENCE_OFFSET_MS;
	}
	
	public static long currentAntPlusTime() {
		return toAntPlusTime(System.currentTimeMillis());
	}
	
	public static DateTime currentDateTime() {
		return toDateTime(System.currentTimeMillis());
	}
	
	public static int toTimezoneOffsetMinutes(int antPlusTimezoneOffset) {
		return antPlusTimezoneOffset * 15;
	}
	
	public static int toAntPlusTimezoneOffset(int timezoneOffsetMinutes) {
		// Truncates to quarter hours: 90 minutes gives 6, but 100 also gives 6, losing 10 minutes.
		return timezoneOffsetMinutes / 15;
	}
}

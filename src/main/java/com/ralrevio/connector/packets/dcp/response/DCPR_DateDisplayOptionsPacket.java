/*
 * Decodes the reply to getting or setting the date display options, and encodes both requests.
 * Each of the four option bytes goes through its own enum's fromCode, which scans values() for a
 * matching code. encodeSetRequest writes the op code and then the four codes in the same order the
 * constructor reads them, so the two must change together.
 */
package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to GET_ and SET_DATE_DISPLAY_OPTIONS. The parameters are one byte each: date format,
 * time format, first day of the week and watch face style. Also builds both requests.
 */
public class DCPR_DateDisplayOptionsPacket extends DCPR_Packet {

	public static enum DisplayDateFormat {
		MONTH_DAY(0x00),
		DAY_MONTH(0x01);

		/**
		 * Kept as a byte so fromCode can compare it directly with a raw data byte, and getCode can
		 * put it straight into a request array.
		 */
		private final byte code;

		DisplayDateFormat(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Returns null for an unknown code.
		 */
		public static DisplayDateFormat fromCode(byte code) {
			// A linear scan over the two values: code 0x01 matches DAY_MONTH, while 0x02 matches
			// nothing.
			for (DisplayDateFormat value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
	}

	public static enum DisplayTimeFormat {
		TWELVE_HOUR(0x00),
		TWENTY_FOUR_HOUR(0x01);

		private final byte code;

		DisplayTimeFormat(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Like DisplayDateFormat.fromCode, this returns null for any code other than 0x00 or 0x01.
		 */
		public static DisplayTimeFormat fromCode(byte code) {
			for (DisplayTimeFormat value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
	}

	public static enum DisplayDayOfWeek {
		SUNDAY(0x00),
		MONDAY(0x01),
		TUESDAY(0x02),
		WEDNESDAY(0x03),
		THURSDAY(0x04),
		FRIDAY(0x05),
		SATURDAY(0x06);

		private final byte code;

		DisplayDayOfWeek(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Only 0x00 to 0x06 match, counting from Sunday: 0x01 gives MONDAY, and 0x07 gives null.
		 */
		public static DisplayDayOfWeek fromCode(byte code) {
			for (DisplayDayOfWeek value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
	}

	public static enum DisplayWatchFaceStyle {
		DIGITAL(0x00),
		ANALOG(0x01);

		private final byte code;

		DisplayWatchFaceStyle(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static DisplayWatchFaceStyle fromCode(byte code) {
			for (DisplayWatchFaceStyle value : values()) {
				if (value.code == code) {
					return value;
				}
			}
			return null;
		}
	}

	private final DisplayDateFormat dateFormat;
	private final DisplayTimeFormat timeFormat;
	private final DisplayDayOfWeek startDayOfWeek;
	private final DisplayWatchFaceStyle watchfaceStyle;

	public DCPR_DateDisplayOptionsPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_DateDisplayOptionsPacket, rspCode);

		// The options are read only on success and when all four are present; otherwise they
		// stay null.
		if (successfull() && data != null && data.length >= RESPONSE_PARAMS_OFFSET + 4) {
			// The bytes are read as date format, time format, start day, then watch face. A byte
			// with no match makes only that option null, and the others still decode.
			this.dateFormat = DisplayDateFormat.fromCode(data[RESPONSE_PARAMS_OFFSET]);
			this.timeFormat = DisplayTimeFormat.fromCode(data[RESPONSE_PARAMS_OFFSET + 1]);
			this.startDayOfWeek = DisplayDayOfWeek.fromCode(data[RESPONSE_PARAMS_OFFSET + 2]);
			this.watchfaceStyle = DisplayWatchFaceStyle.fromCode(data[RESPONSE_PARAMS_OFFSET + 3]);
		} else {
			this.dateFormat = null;
			this.timeFormat = null;
			this.startDayOfWeek = null;
			this.watchfaceStyle = null;
		}
	}

	/**
	 * Each getter may return null, either because the whole response was unusable or because its
	 * own byte held an unknown code.
	 */
	public DisplayDateFormat getDateFormat() {
		return dateFormat;
	}

	public DisplayTimeFormat getTimeFormat() {
		return timeFormat;
	}

	public DisplayDayOfWeek getStartDayOfWeek() {
		return startDayOfWeek;
	}

	public DisplayWatchFaceStyle getWatchfaceStyle() {
		return watchfaceStyle;
	}

	@Override
	public String toString() {
		return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat + ", timeFormat=" + timeFormat
				+ ", startDayOfWeek=" + startDayOfWeek + ", watchfaceStyle=" + watchfaceStyle
				+ ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_DATE_DISPLAY_OPTIONS.getCode() };
	}

	/**
	 * All four arguments must be non-null, since getCode is called on each one. Their bytes follow
	 * the op code in the order the constructor reads them.
	 */
	public static byte[] encodeSetRequest(DisplayDateFormat dateFormat, DisplayTimeFormat timeFormat,
			DisplayDayOfWeek startDayOfWeek, DisplayWatchFaceStyle watchFaceStyle) {
		return new byte[] {
				DCP_OpCode.SET_DATE_DISPLAY_OPTIONS.getCode(),
				dateFormat.getCode(),
				timeFormat.getCode(),
				startDayOfWeek.getCode(),
				watchFaceStyle.getCode() };
	}
}

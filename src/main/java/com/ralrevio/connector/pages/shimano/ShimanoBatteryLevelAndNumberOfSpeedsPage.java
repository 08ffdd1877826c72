/*
 * Decodes the battery level and number of speeds page from fixed single-byte offsets: switch input
 * at 1, front and rear speeds at 2 and 3, battery at 4 and system status at 5. Each speed byte
 * also yields a ShiftingFeatureStatus, and getGearIndex uses that status to decide whether the
 * byte can become a zero-based gear index. Battery values outside 0 to 100 are stored as 0.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.capabilities.GearSelection;

/**
 * 0x0
 */
public class ShimanoBatteryLevelAndNumberOfSpeedsPage extends ShimanoDataPage {
	
	public enum SystemStatus {
		NORMAL(0x00), ADJUSTING(0x01), RESETTING(0x02), INVALID(0xFF);
		private static final SystemStatus[] ALL_STATUSES = values();
		
		private final int rawValue;
		
		private SystemStatus(int rawValue) { this.rawValue = rawValue; }
		
		private boolean matchesRawValue(final int rawValue) { return rawValue == this.rawValue; }
		
		/**
		 * Scans the cached constants; any raw value without a constant, such as 0x03, yields
		 * INVALID rather than null.
		 */
		public static SystemStatus fromRawValue(final int rawValue) {
			for (SystemStatus status : ALL_STATUSES) {
				if (status.matchesRawValue(rawValue)) return status;
			}
			return INVALID;
		}
		
		public int getRawValue() { return rawValue; }
	}
	
	// Percent battery remaining; values above 100 are invalid and read as 0.
	protected static final int SIZE_BATTERY_LEVEL = 1;

	protected static final int SIZE_SWITCH_STATE = 1;

	protected static final int SIZE_SYSTEM_STATUS = 1;
	
	protected static final int OFFSET_FRONT_SPEEDS = 2;
	
	protected static final int OFFSET_REAR_SPEEDS = 3;
	
	protected static final int OFFSET_SWITCH_STATE = 1;
	
	protected static final int OFFSET_BATTERY_LEVEL = 4;
	
	protected static final int OFFSET_SYSTEM_STATUS = 5;
	
	protected static final int SIZE_FRONT_SPEEDS = 1;
	
	protected static final int SIZE_REAR_SPEEDS = 1;
	
	/**
	 * Raw front speed byte; ShiftingFeatureStatus treats 0x00 and 0xFF as markers and any other
	 * value as valid.
	 */
	private final int frontSpeeds;
	
	private final int rearSpeeds;
	
	private final int batteryLevel;
	
	private final SystemStatus systemStatus;
	
	private final RemoteSwitchInput switchInput;
	
	private final ShiftingFeatureStatus frontShiftingStatus;
	
	private final ShiftingFeatureStatus rearShiftingStatus;

	public ShimanoBatteryLevelAndNumberOfSpeedsPage(byte[] antDataMessagePayload) {
		super(antDataMessagePayload);
		
		// numberFromBytes reads the given number of bytes at the offset; the single byte at offset
		// 1 carries all four two-bit switch fields.
		switchInput = new RemoteSwitchInput((int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_SWITCH_STATE, SIZE_SWITCH_STATE));

		frontSpeeds = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_FRONT_SPEEDS, SIZE_FRONT_SPEEDS);
		// Must follow the speed read, since the status is derived from that raw byte.
		frontShiftingStatus = ShiftingFeatureStatus.fromRawValue(frontSpeeds);
		
		rearSpeeds = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_REAR_SPEEDS, SIZE_REAR_SPEEDS);
		rearShiftingStatus = ShiftingFeatureStatus.fromRawValue(rearSpeeds);
		
		batteryLevel = parseBatteryLevel(antDataMessagePayload);
		
		systemStatus = SystemStatus.fromRawValue((int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_SYSTEM_STATUS, SIZE_SYSTEM_STATUS));
	}
	
	/**
	 * @return Current gear index between 0 and (speeds - 1), inclusive; otherwise, -1 if the shifting status is not valid.
	 */
	public int getGearIndex(final GearSelection.GearType gearType) {
		switch (gearType) {
		case FRONT:
			// Example: a raw front byte of 3 is VALID and gives index 2, while a raw 0x00 or 0xFF
			// gives -1.
			return (ShiftingFeatureStatus.VALID == frontShiftingStatus) ? (frontSpeeds - 1) : -1;
		case REAR:
			return (ShiftingFeatureStatus.VALID == rearShiftingStatus) ? (rearSpeeds - 1) : -1;
		}
		// Reached only for a gear type other than FRONT or REAR.
		throw new AssertionError(gearType.name());
	}
	
	private static int parseBatteryLevel(byte[] antDataMessagePayload) {

		final int batteryLevel = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_BATTERY_LEVEL, SIZE_BATTERY_LEVEL);

		// For example, a raw 85 is kept, while 150 reads as 0, the same as an empty battery.
		if ((batteryLevel < 0) || (batteryLevel > 100)) {
			return 0;
		}

		return batteryLevel;
	}

	public int getBatteryLevelPercent() {
		return batteryLevel;
	}

	@Override
	public String toString() {
		return "ShimanoBatteryLevelAndNumberOfSpeedsPage [sys=" + systemStatus + ", frontShift=" 
				+ frontShiftingStatus + ", rearShift=" + rearShiftingStatus + ", frontSpd=" 
				+ frontSpeeds + ", rearSpd=" + rearSpeeds + ", switchIn=" + switchInput + ", batt=" + batteryLevel + "]";
	}

	@Override
	public @NonNull Type getPageType() {
		return Type.BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS;
	}
}

package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

/**
 * 0x11
 */
public class ShimanoBikeStatusPage extends ShimanoDataPage {
	
	protected static final int OFFSET_FRONT_SPEEDS_MAX = 2;
	protected static final int OFFSET_REAR_SPEEDS_MAX = 3;
	
	protected static final int SIZE_FRONT_SPEEDS_MAX = 1;
	protected static final int SIZE_REAR_SPEEDS_MAX = 1;
	
	private final int maxFrontSpeeds;
	
	private final int maxRearSpeeds;
	
	private final ShiftingFeatureStatus frontShiftingStatus;
	
	private final ShiftingFeatureStatus rearShiftingStatus;

	public ShimanoBikeStatusPage(byte[] antDataMessagePayload) {
		super(antDataMessagePayload);
		
		// Byte 2 holds front and byte 3 rear. Each also sets its status: 0 is UNAVAILABLE, 0xFF is
		// NO_FEATURE, anything else is VALID.
		maxFrontSpeeds = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_FRONT_SPEEDS_MAX, SIZE_FRONT_SPEEDS_MAX);
		frontShiftingStatus = ShiftingFeatureStatus.fromRawValue(maxFrontSpeeds);
		
		maxRearSpeeds = (int)MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_REAR_SPEEDS_MAX, SIZE_REAR_SPEEDS_MAX);
		rearShiftingStatus = ShiftingFeatureStatus.fromRawValue(maxRearSpeeds);
	}
	
	/**
	 * @return
	 * <ul>
	 * <li><b>UNAVAILABLE</b> if the raw front speeds value is 0x00.</li>
	 * <li><b>NO_FEATURE</b> if the raw front speeds value is 0xFF.</li>
	 * <li><b>VALID</b> otherwise.</li>
	 * </ul>
	 */
	public ShiftingFeatureStatus getFrontShiftingStatus() {
		return frontShiftingStatus;
	}
	
	/**
	 * @return The raw maximum number of front speeds; 0x00 and 0xFF mark an unavailable or absent feature.
	 */
	public int getMaxFrontSpeeds() {
		// Returned unmapped, so check getFrontShiftingStatus before using it as a count.
		return maxFrontSpeeds;
	}
	
	/**
	 * @return
	 * <ul>
	 * <li><b>UNAVAILABLE</b> if the raw rear speeds value is 0x00.</li>
	 * <li><b>NO_FEATURE</b> if the raw rear speeds value is 0xFF.</li>
	 * <li><b>VALID</b> otherwise.</li>
	 * </ul>
	 */
	public ShiftingFeatureStatus getRearShiftingStatus() {
		return rearShiftingStatus;
	}
	
	/**
	 * @return The raw maximum number of rear speeds; 0x00 and 0xFF mark an unavailable or absent feature.
	 */
	public int getMaxRearSpeeds() {
		// Returned unmapped, so check getRearShiftingStatus before using it as a count.
		return maxRearSpeeds;
	}

	@Override
	public String toString() {
		return "ShimanoBikeStatusPage [frontShift=" + frontShiftingStatus + ", rearShift=" + rearShiftingStatus
				+ ", maxFrontSpd=" + maxFrontSpeeds + ", maxRearSpd=" + maxRearSpeeds + "]";
	}

	@Override
	public @NonNull Type getPageType() {
		return Type.BIKE_STATUS;
	}
}

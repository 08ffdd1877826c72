/*
 * Decodes the shift system status page by reading eight bytes in order: page number, event count,
 * a reserved byte, then one byte each for current gears, gear totals, rear and front invalid-shift
 * counts, and shift failure counts, each split into bit fields. All fields are fixed at
 * construction, and the getters pick the front or rear value by gear type. getCurrentGear turns a
 * gear field holding its all-ones value into CURRENT_GEAR_ERROR.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.GearSelection;

public class ANTPlusShiftingShiftSystemStatusDataPage extends ANTPlusShiftingDataPage {
	
	/**
	 * Returned by getCurrentGear when the decoded gear field holds its all-ones value.
	 */
	public static final int CURRENT_GEAR_ERROR = -1;
	public static final int GEAR_COUNT_ERROR = 0;

	private final int eventCount;
	
	private final int currentGearRear;
	private final int currentGearFront;
	
	private final int totalGearsRear;
	private final int totalGearsFront;
	
	private final int invalidInboardShiftCountRear;
	private final int invalidOutboardShiftCountRear;
	private final int invalidInboardShiftCountFront;
	private final int invalidOutboardShiftCountFront;
	
	private final int shiftFailureCountRear;
	private final int shiftFailureCountFront;
	
	public ANTPlusShiftingShiftSystemStatusDataPage(byte[] antDataMessagePayload) {
		super(antDataMessagePayload);
		
		final Decoder decoder = new Decoder(antDataMessagePayload);
		
		int lastByte;
		
		decoder.uint8(); // page number
		
		eventCount = decoder.uint8();
		
		decoder.uint8(); // reserved
		
		lastByte = decoder.uint8();
		// Rear gear takes the low five bits and front gear the top three; for byte 0x6B the rear
		// gear is 0x0B (11) and the front gear is 0x60 shifted right by 5, giving 3.
		currentGearRear = MessageUtils.numberFromBits(lastByte, 0x1F, 0);
		currentGearFront = MessageUtils.numberFromBits(lastByte, 0xE0, 5);
		
		lastByte = decoder.uint8();
		totalGearsRear = MessageUtils.numberFromBits(lastByte, 0x1F, 0);
		totalGearsFront = MessageUtils.numberFromBits(lastByte, 0xE0, 5);
		
		lastByte = decoder.uint8();
		// Each count byte is split into two four-bit counters, low nibble first, so each counter
		// ranges from 0 to 15.
		invalidInboardShiftCountRear = MessageUtils.numberFromBits(lastByte, 0x0F, 0);
		invalidOutboardShiftCountRear = MessageUtils.numberFromBits(lastByte, 0xF0, 4);

		lastByte = decoder.uint8();
		invalidInboardShiftCountFront = MessageUtils.numberFromBits(lastByte, 0x0F, 0);
		invalidOutboardShiftCountFront = MessageUtils.numberFromBits(lastByte, 0xF0, 4);
		
		lastByte = decoder.uint8();
		shiftFailureCountRear = MessageUtils.numberFromBits(lastByte, 0x0F, 0);
		shiftFailureCountFront = MessageUtils.numberFromBits(lastByte, 0xF0, 4);
	}

	public int getEventCount() {
		return eventCount;
	}

	public int getCurrentGear(final GearSelection.GearType gearType) {
		switch (gearType) {
		case FRONT:
			// 0x7 fills the three-bit front field and 0x1F fills the five-bit rear field; those
			// values mean no valid gear and become -1.
			return currentGearFront == 0x7 ? ANTPlusShiftingShiftSystemStatusDataPage.CURRENT_GEAR_ERROR : currentGearFront;
		case REAR:
			return currentGearRear == 0x1F ? ANTPlusShiftingShiftSystemStatusDataPage.CURRENT_GEAR_ERROR : currentGearRear;
		}
		// Reached only for a gear type other than FRONT or REAR.
		throw new AssertionError(gearType.name());
	}
	
	public int getTotalNumberOfGears(final GearSelection.GearType gearType) {
		switch (gearType) {
		case FRONT:
			return totalGearsFront;
		case REAR:
			return totalGearsRear;
		}
		throw new AssertionError(gearType.name());
	}

	@Override
	public String toString() {
		return "ANTPlusShiftingShiftSystemStatusDataPage" + "{" +
				"mEventCount=" + eventCount +
				", mCurrentGearRear=" + currentGearRear +
				", mCurrentGearFront=" + currentGearFront +
				", mTotalGearsRear=" + totalGearsRear +
				", mTotalGearsFront=" + totalGearsFront +
				", mInvalidInboardShiftCountRear=" + invalidInboardShiftCountRear +
				", mInvalidOutboardShiftCountRear=" + invalidOutboardShiftCountRear +
				", mInvalidInboardShiftCountFront=" + invalidInboardShiftCountFront +
				", mInvalidOutboardShiftCountFront=" + invalidOutboardShiftCountFront +
				", mShiftFailureCountRear=" + shiftFailureCountRear +
				", mShiftFailureCountFront=" + shiftFailureCountFront +
				"}";
	}

	@NonNull
	@Override
	public Type getPageType() {
		return ANTPlusShiftingDataPage.Type.SHIFT_SYSTEM_STATUS;
	}
}

/*
 * Turns a Shimano payload into the matching page subclass by reading its first byte unsigned and
 * resolving it to a page type. Each recognized type builds its own page. Any other byte resolves
 * to UNKNOWN, is logged and yields null.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

public class ShimanoDataPageFactory {

	private static final Logger LOG = new Logger("ShimanoDataPageFactory");
	
	@Nullable
	public static ShimanoDataPage create(@NonNull byte[] antDataMessagePayload) {
		
		// read the page number unsigned so that pages above 0x7F are recognized
		final int pageNumber = antDataMessagePayload[0] & 0xFF;
		
		final ShimanoDataPage.Type pageType = ShimanoDataPage.Type.fromPageNumber(pageNumber);
		
		// Every constant has a return case, so the AssertionError after the switch is reached only
		// if a constant is added without one. UNKNOWN (0xFFFF) cannot match a single byte, so it
		// arises only from the lookup fallback.
		switch (pageType) {
			
			case BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS:
				return new ShimanoBatteryLevelAndNumberOfSpeedsPage(antDataMessagePayload);
			case GEAR_SHIFTING_ADJUSTMENT:
				return new ShimanoGearShiftingAdjustmentPage(antDataMessagePayload);
			case SUSPENSION_STATUS:
				return new ShimanoSuspensionStatusPage(antDataMessagePayload);
			case SWITCH_STATUS:
				return new ShimanoSwitchStatusPage(antDataMessagePayload);
			case BIKE_STATUS:
				return new ShimanoBikeStatusPage(antDataMessagePayload);
				
			case ANT_SLAVE_STATUS:
				return new ShimanoAntSlaveStatusPage(antDataMessagePayload);
				
			case UNKNOWN:
				LOG.w("create unknown pageNumber", pageNumber);
				return null;
		}
		
		throw new AssertionError(pageType.name());
	}
}

/*
 * Builds the concrete shifting page for a payload by resolving its first byte to a page type; only
 * the shift system status type produces a page, and every other type returns null.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import com.ralrevio.common.log.Logger;

public class ANTPlusShiftingDataPageFactory {

	private static final Logger LOG = new Logger("ANTPlusShiftingDataPageFactory");
	
	public static ANTPlusShiftingDataPage create(byte[] antDataMessagePayload) {
		
		ANTPlusShiftingDataPage page = null;
		
		// Assumes a non-empty payload; an empty array throws before any type lookup.
		final byte pageNumber = antDataMessagePayload[0];
		
		final ANTPlusShiftingDataPage.Type type = ANTPlusShiftingDataPage.Type.fromPageNumber(pageNumber);
		
		switch (type) {
			case SHIFT_SYSTEM_STATUS:
				page = new ANTPlusShiftingShiftSystemStatusDataPage(antDataMessagePayload);
				break;
			case UNKNOWN:
				LOG.w("Received unknown data page: " + pageNumber);
				return null;
			default:
				return null;
		}
		
		return page;
	}
}

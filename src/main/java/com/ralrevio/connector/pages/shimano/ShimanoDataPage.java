package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base class for Shimano ANT data pages. Each data page is an extension of this class
 * with "decoding" logic specific to the encoding of that data page.
 */
abstract public class ShimanoDataPage extends ANTDataPage {

	/**
	 * ANT PAGE TYPE: PAGES implementing SHIFTING profile.
	 */
	public enum Type {
		
		BATTERY_LEVEL_AND_NUMBER_OF_SPEEDS(0x00), 
		GEAR_SHIFTING_ADJUSTMENT(0x02),
		SUSPENSION_STATUS(0x03),
		SWITCH_STATUS(0x04),
		BIKE_STATUS(0x11),
		
		ANT_SLAVE_STATUS(0x80),
		
		// -------------------------------------------------------------------------------------------------------
		
		UNKNOWN(0xFFFF);
		
		@NonNull
		private static final Type[] ALL_TYPES = values();

		private final int pageNumber;
		
		private Type(int pageNumber) {
			this.pageNumber = pageNumber;
		}
	
		private boolean matchesPageNumber(int pageNumber) {
			return pageNumber == this.pageNumber;
		}
		
		@NonNull
		public static Type fromPageNumber(final int pageNumber) {
			for (Type type : ALL_TYPES) {
				if (type.matchesPageNumber(pageNumber)) return type;
			}
			return UNKNOWN;
		}
		
		public int getPageNumber() {
			return pageNumber;
		}
	}
	
	protected ShimanoDataPage(@NonNull byte[] antDataMessagePayload) {
		super(antDataMessagePayload);
	}
	
	/**
	 * @return the page type
	 */
	public @NonNull abstract Type getPageType();
}

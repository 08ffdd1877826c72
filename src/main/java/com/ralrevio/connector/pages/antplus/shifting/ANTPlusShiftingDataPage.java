/*
 * Abstract base for shifting-profile data pages: the superclass keeps the payload, and this
 * constructor resolves the page number it reports into a Type, which toString puts before the
 * payload text. Subclasses decode their own fields from the same payload.
 */
package com.ralrevio.connector.pages.antplus.shifting;

import android.support.annotation.NonNull;

import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ANTPlusShiftingDataPage extends ANTDataPage {
	
	/**
	 * ANT PAGE TYPE: PAGES implementing SHIFTING profile.
	 */
	public enum Type {
		SHIFT_SYSTEM_STATUS(0x01),
		
		// -------------------------------------------------------------------------------------------------------
		
		UNKNOWN(0xFF),
		;
		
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
		public static Type fromPageNumber(int pageNumber) {
			for (Type type : ALL_TYPES) {
				if (type.matchesPageNumber(pageNumber)) return type;
			}
			return UNKNOWN;
		}
	}
	
	@NonNull
	protected final Type mPageType;

	protected ANTPlusShiftingDataPage(@NonNull byte[] antDataMessagePayload) {
		super(antDataMessagePayload);
		mPageType = Type.fromPageNumber(getPageNumber());
	}
	
	/**
	 * @return the page type
	 */
	@NonNull
	public Type getPageType() {
		return mPageType;
	}
	
	@Override
	public String toString() {
		return mPageType + ":" + getPayloadAsString();
	}
}

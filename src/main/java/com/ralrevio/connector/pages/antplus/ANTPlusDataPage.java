/*
 * Adds to each ANT+ page the category of its page number. The category is fixed at construction
 * from byte 0 of the payload and is prefixed to the hex text in toString.
 */
package com.ralrevio.connector.pages.antplus;

import android.support.annotation.NonNull;

import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base class for ANT+ data pages.
 */
public abstract class ANTPlusDataPage extends ANTDataPage {

    protected final ANTPlusDataPageCategory mPageCategory;

    protected ANTPlusDataPage(@NonNull byte[] antDataMessagePayload) {
        super(antDataMessagePayload);
        mPageCategory = ANTPlusDataPageCategory.fromPageNumber(this.getPageNumber());
    }

    @Override
    public String toString() {
        return mPageCategory + ":" + getPayloadAsString();
    }
}

/*
 * Wraps one 8-byte ANT data message payload whose byte 0 is the page number. It gives byte-wise
 * equality, a matching hash and a hex text form that subclasses reuse.
 */
package com.ralrevio.connector.pages;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

import java.util.Arrays;

/**
 * Represents an unmodified ANT data page.
 */
public class ANTDataPage {

    public static final int OFFSET_DATA_PAGE_NUMBER = 0;

    public static final int RESERVED_BYTE = 0xFF;

    @NonNull
    protected final byte[] mPayload;

    public ANTDataPage(@NonNull byte[] payload) {
        // Rejecting every other length up front lets subclasses read fixed offsets up to byte 7
        // without their own bounds checks.
        if (payload.length != 8) {
            throw new IllegalArgumentException("Invalid length data message payload");
        }

        // The array is kept, not copied, and getDataMessagePayload returns the same array, so
        // later changes made through either reference show in the page.
        this.mPayload = payload;
    }

    public int getPageNumber() {
        return (int) MessageUtils.numberFromByte(mPayload, OFFSET_DATA_PAGE_NUMBER);
    }

    /**
     * Get the ANT data message payload data
     */
    @NonNull
    public byte[] getDataMessagePayload() {
        return mPayload;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean bEquals = this == obj;
        if (!bEquals && obj != null) {
            if (obj instanceof ANTDataPage) {
                ANTDataPage otherDataMessage = (ANTDataPage) obj;
                // Only payload bytes are compared, so two pages of different subclasses that hold
                // the same bytes are equal.
                bEquals = Arrays.equals(mPayload, otherDataMessage.mPayload);
            }
        }

        return bEquals;
    }

    @Override
    public final int hashCode() {
        int hashCode = 0;
        hashCode = Arrays.hashCode(mPayload);
        // Built from the same payload bytes that equals compares, so equal pages always get equal
        // hash codes.
        return 31 * 7 + hashCode;
    }

    @Override
    public String toString() {
        return getPayloadAsString();
    }

    @NonNull
    protected String getPayloadAsString() {
        return MessageUtils.getHexString(mPayload);
    }
}

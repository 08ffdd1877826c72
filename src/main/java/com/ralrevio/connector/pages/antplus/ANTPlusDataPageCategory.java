/*
 * Places an ANT+ page number into a category by page number range, returning UNKNOWN for numbers
 * outside every listed range.
 */
package com.ralrevio.connector.pages.antplus;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public enum ANTPlusDataPageCategory {
    DEVICE_TYPE_SPECIFIC(0x00, 0x3F),
    COMMON(0x40, 0x5D),
    BROADCAST_FIT(0x5E, 0x7F),
    MANUFACTURER_SPECIFIC(0xF0, 0xFF),
    /**
     * Its range lies past every one-byte page number, so in practice it is only returned as the
     * default.
     */
    UNKNOWN(0xFFFF, 0xFFFF);

    @NonNull
    private static final ANTPlusDataPageCategory[] types = values();

    private final int startOfPageRange;
    private final int endOfPageRange;

    ANTPlusDataPageCategory(int startOfPageRange, int endOfPageRange) {
        this.startOfPageRange = startOfPageRange;
        this.endOfPageRange = endOfPageRange;
    }

    @NonNull
    public static ANTPlusDataPageCategory fromPageNumber(int pageNumber) {
        ANTPlusDataPageCategory ret = UNKNOWN;
        // The first range holding the number wins, so 0x52 falls in COMMON while 0x90 lies in no
        // range and gives UNKNOWN.
        for (ANTPlusDataPageCategory c : types) {
            if (c.isInPageRange(pageNumber)) {
                ret = c;
                break;
            }
        }
        return ret;
    }

    private boolean isInPageRange(int pageNumber) {
        return MessageUtils.inRange(pageNumber, startOfPageRange, endOfPageRange);
    }

    public int getStartOfPageRange() {
        return startOfPageRange;
    }

    public int getEndOfPageRange() {
        return endOfPageRange;
    }
}

/*
 * Maps an ANT+ common page number to its named page type, falling back to UNKNOWN when no constant
 * matches.
 */
package com.ralrevio.connector.pages.antplus;

public enum ANTPlusCommonPageType {
    ANTFS_CLIENT_BEACON(0x43),
    COMMAND_STATUS(0x47),
    ANTFS_HOST_COMMAND_RESPONSE(0x44),
    COMMAND_BURST(0x48),
    REQUEST_DATA(0x46),
    MULTI_COMPONENT_SYSTEM_MANUFACTURERS_INFORMATION(0x4E),
    MULTI_COMPONENT_SYSTEM_PRODUCT_INFORMATION(0x4F),
    MANUFACTURERS_INFORMATION(0x50),
    PRODUCT_INFORMATION(0x51),
    BATTERY_STATUS(0x52),
    TIME_AND_DATE(0x53),
    SUBFIELD_DATA(0x54),
    MEMORY_LEVEL(0x55),
    PAIRED_DEVICES(0x56),
    /**
     * 0xFFFF lies outside the one-byte page number range, so UNKNOWN is in practice reached only
     * as the default.
     */
    UNKNOWN(0xFFFF);

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static final ANTPlusCommonPageType[] types = values();

    private final int pageNumber;

    ANTPlusCommonPageType(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    private boolean matchesPageNumber(int pageNumber) {
        return pageNumber == this.pageNumber;
    }

    /**
     * Scans the constants in declaration order, so 0x52 gives BATTERY_STATUS and 0x60 gives
     * UNKNOWN.
     */
    public static final ANTPlusCommonPageType fromPageNumber(int pageNumber) {
        ANTPlusCommonPageType ret = UNKNOWN;
        for (ANTPlusCommonPageType t : types) {
            if (t.matchesPageNumber(pageNumber)) {
                ret = t;
                break;
            }
        }
        return ret;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}

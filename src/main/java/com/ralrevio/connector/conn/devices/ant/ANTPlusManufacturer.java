package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;

import com.garmin.fit.Manufacturer;

/**
 * An ANT+ manufacturer ID. ANT+ and FIT share one list of manufacturer IDs, so the name comes from
 * the FIT SDK's list.
 */
public final class ANTPlusManufacturer {

    private final int code;

    private ANTPlusManufacturer(int code) {
        this.code = code;
    }

    @NonNull
    public static ANTPlusManufacturer fromCode(int code) {
        return new ANTPlusManufacturer(code);
    }

    /**
     * The manufacturer's name, for example "WAHOO_FITNESS" for 32, or "UNKNOWN_<id>" for an ID not
     * in the list.
     */
    @Override
    public String toString() {
        final String name = Manufacturer.getStringFromValue(code);
        return name.isEmpty() ? "UNKNOWN_" + code : name;
    }
}

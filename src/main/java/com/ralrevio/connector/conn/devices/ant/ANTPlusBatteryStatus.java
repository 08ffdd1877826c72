/*
 * Maps ANT+ battery status codes to enum constants and back, and converts the connector's battery
 * levels into these statuses. A static block fills a code lookup table and stops class loading
 * with an AssertionError if two constants share a code. fromCode never returns null because it
 * falls back to INVALID.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.garmin.fit.BatteryStatus;
import com.ralrevio.connector.capabilities.Battery.BatteryLevel;

public enum ANTPlusBatteryStatus {
    
    NEW(1),

    GOOD(2),

    OK(3),

    LOW(4),

    CRITICAL(5),

    UNKNOWN(7),

    /**
     * The code comes from the FIT SDK constant, and this constant is also what fromCode returns
     * for any unmapped code.
     */
    INVALID(BatteryStatus.INVALID);
    
    public final static ANTPlusBatteryStatus[] VALUES = values();

    private static SparseArray<ANTPlusBatteryStatus> batteryStatusByCode = new SparseArray<>();

    static {
        for (ANTPlusBatteryStatus batteryStatus : VALUES) {
            // A duplicate code, for example if the FIT INVALID value matched a listed code, makes
            // class initialization fail.
            if (batteryStatusByCode.indexOfKey(batteryStatus.code) >= 0)
                throw new AssertionError("Non unique code " + batteryStatus.code);

            batteryStatusByCode.put(batteryStatus.code, batteryStatus);
        }
    }

    private final int code;

    ANTPlusBatteryStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ANTPlusBatteryStatus fromCode(int code) {
        ANTPlusBatteryStatus batteryStatus = batteryStatusByCode.get(code);
        return batteryStatus != null ? batteryStatus : INVALID;
    }

    @NonNull
    public static ANTPlusBatteryStatus fromBatteryLevel(@NonNull BatteryLevel batteryLevel) {
        // Only four levels are mapped, so NEW and OK are never returned from here, and any other
        // level throws AssertionError.
        switch (batteryLevel) {
        case CRITICAL:
            return CRITICAL;
        case GOOD:
            return GOOD;
        case LOW:
            return LOW;
        case UNKNOWN:
            return UNKNOWN;
        }
        throw new AssertionError(batteryLevel.name());
    }
}

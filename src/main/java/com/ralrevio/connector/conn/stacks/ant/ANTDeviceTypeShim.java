/*
 * Maps raw device type codes to the DI2 constant, falling back to UNKNOWN for any other code.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;

public enum ANTDeviceTypeShim {

    DI2(1), // Shimano DI2

    UNKNOWN(0xffff);

    @NonNull
    public static final ANTDeviceTypeShim[] VALUES = values();

    private final int rawDeviceType;

    ANTDeviceTypeShim(int rawDeviceType) {
        this.rawDeviceType = rawDeviceType;
    }

    //
    // Object
    //

    public int getRawDeviceType() {
        return rawDeviceType;
    }

    //
    // static
    //

    @NonNull
    public static ANTDeviceTypeShim fromRaw(int rawDeviceType) {
        // A linear scan over VALUES: fromRaw(1) returns DI2, and any other code returns UNKNOWN.
        for (ANTDeviceTypeShim deviceType : VALUES) {
            if (deviceType.rawDeviceType == rawDeviceType) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }

}

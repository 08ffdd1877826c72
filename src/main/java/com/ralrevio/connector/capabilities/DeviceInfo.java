/*
 * Declares the capability for reading device information strings such as firmware revision or
 * serial number. sendReadDeviceInfo requests one Type from the sensor, listeners receive the Type
 * together with its string, and getDeviceInfo returns a value for a Type or null.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface DeviceInfo extends Capability {

    /**
     * Device Information types
     */
    public enum Type {
        FIRMWARE_REVISION,
        HARDWARE_REVISION,
        MANUFACTURER_NAME,
        MODEL_NUMBER,
        SOFTWARE_REVISION,
        SYSTEM_ID,
        DEVICE_NAME,
        SERIAL_NUMBER
    }

    // ------------------------------------------------------------------------------------------

    public interface Listener {

        /**
         * Both the type and the string are declared non-null, so a listener always learns which
         * field a value belongs to.
         */
        void onDeviceInfo(@NonNull DeviceInfo.Type type, @NonNull String deviceInfo);

    }

    // ------------------------------------------------------------------------------------------

    void addListener(@NonNull DeviceInfo.Listener listener);

    void removeListener(@NonNull DeviceInfo.Listener listener);

    // ------------------------------------------------------------------------------------------
    
    /**
     * Request the given device info from the sensor.
     */
    boolean sendReadDeviceInfo(@NonNull DeviceInfo.Type type);
    
    // ------------------------------------------------------------------------------------------

    @Nullable
    String getDeviceInfo(DeviceInfo.Type type);

}

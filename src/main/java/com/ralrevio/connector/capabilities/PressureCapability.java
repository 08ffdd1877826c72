package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Pressure;

/**
 * Capability for pressure readings and the elevations derived from them.
 */
public interface PressureCapability extends Capability {

    interface Listener {

        void onPressureData(@NonNull Data data);

    }

    interface Data extends Capability.Data {

        /**
         * @return The time in nanoseconds.
         */
        long getTimeNs();

        /**
         * @return The pressure. Never null.
         */
        @NonNull
        Pressure getPressure();

        /**
         * @return The calibrated elevation or null if Pressure has not been calibrated.
         */
        @Nullable
        Distance getCalibratedElevation();

        /**
         * @return The standard elevation. Never null.
         */
        @NonNull
        Distance getStandardElevation();

    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getPressureData();

    /**
     * Call this method to calibrate pressure. You should pass a non-null elevation and optional pressure.
     *
     * @param elevation (mandatory)
     * @param pressure (optional)
     * @return true if the command was sent (does not guarantee request was successfully sent)
     */
    boolean calibrateElevation(@NonNull Distance elevation);
    /**
     * Form that also supplies a pressure; the one-argument form covers the case where the optional
     * pressure is left out.
     */
    boolean calibrateElevation(@NonNull Distance elevation, @NonNull Pressure pressure);
}

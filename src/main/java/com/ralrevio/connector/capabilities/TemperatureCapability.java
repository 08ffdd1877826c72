/*
 * Declares a temperature capability: listeners added with addListener receive Data snapshots
 * carrying a nanosecond timestamp and a non-null Temperature, and getTemperatureData returns a
 * Data on request.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Temperature;

public interface TemperatureCapability extends Capability {

    interface Listener {

        void onTemperatureData(@NonNull Data data);

    }

    interface Data extends Capability.Data {

        /**
         * @return The time in nanoseconds.
         */
        long getTimeNs();

        /**
         * @return Temperature
         */
        @NonNull
        Temperature getTemperature();

    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getTemperatureData();

}

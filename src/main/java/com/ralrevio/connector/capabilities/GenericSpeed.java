package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Generic speed capability. It reports speed and accumulated distance.
 */
public interface GenericSpeed extends Capability {

    /**
     * Average speed is distance / period, e.g. 1000 m over 200 s is 5 m/s.
     */
    interface Data extends Capability.Data {
        
        /**
         * Distance measured by the sensor.
         * @return accumulated distance
         */
        @NonNull
        Distance getAccumulatedDistance();
        
        /**
         * Returns the period of time over which the accumulated distance was measured.
         * @return time period in milliseconds
         */
        @NonNull
        TimePeriod getAccumulationPeriod();

        /**
         * Returns the calculated speed of the sensor.
         * @return speed
         */
        @NonNull
        Speed getSpeed();
    }

    // ------------------------------------------------------------------------------------------

    interface Listener {

        /**
         * Called with each new speed sample, which is never null.
         */
        void onSpeedData(@NonNull GenericSpeed.Data data);

    }

    // ------------------------------------------------------------------------------------------

    void addListener(@NonNull GenericSpeed.Listener listener);

    /**
     * Stops the listener from receiving further samples.
     */
    void removeListener(@NonNull GenericSpeed.Listener listener);

    // ------------------------------------------------------------------------------------------
    
    GenericSpeed.Data getSpeedData();
}

package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

public interface WheelRevs extends Capability {

    interface Listener {

        void onWheelRevsData(@NonNull Data data);

    }

    /**
     * getWheelRevs wraps after 65535, so a delta between two samples needs modular arithmetic. For
     * example, 65530 then 4 gives (4 - 65530 + 65536) % 65536 = 10 revolutions.
     */
    interface Data extends Capability.Data {

        /**
         * @return the device timestamp in milliseconds as returned in the bike speed data
         */
        long getDeviceTimeMs();

        /**
         * The value returned increments from 0 to 65535.
         * Multiply this value by the circumference of the wheel to determine the distance the
         * wheel has traveled or calculate speed from two updates (provided they were near
         * instantaneous).
         *
         * @return the current wheel revolutions value as reported by the sensor
         */
        long getWheelRevs();

        /**
         * @return the speed of the wheel (includes zeros values during stops)
         */
        @NonNull
        AngularSpeed getWheelSpeed();

        /**
         * @return accumulated wheel revolutions
         */
        long getAccumWheelRevs();

        /**
         * @return the period over which the wheel revolutions have been accumulated
         */
        @NonNull
        TimePeriod getAccumWheelRevsPeriod();

        /**
         * Similar to accumWheelRevs but starts accumulating as soon as this value is non-zero.
         *
         * @return accumulated revolutions as returned in the speed and cadence data
         */
        long getAccumulatedWheelRevs();

        /**
         * @return the number of seconds the averaging/accumulation has lasted
         */
        @NonNull
        TimePeriod getAccumulationPeriod();

    }

    /** The default auto-zero time is 3 seconds. */
    TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3d);

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /**
     * AUTO_ZERO (3 s) is the default for setWheelRevsAutoZeroTime. getAccumWheelRevs resets only
     * after wheel revs stay at zero for that long.
     */
    Data getWheelRevsData();

    /**
     * Set the period of time wheel revs data must drop to 0 prior to resetting the {@link Data#getAccumWheelRevs()}.
     *
     * @param wheelRevsAutoZeroTime the period of time wheel revs data must drop to 0 prior to resetting the {@link Data#getAccumWheelRevs()}.
     */
    void setWheelRevsAutoZeroTime(@NonNull TimePeriod wheelRevsAutoZeroTime);
}

package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Unlike the other capabilities, this interface does not extend Capability; only its Data does.
 * getCrankRevsData() may return null. Cadence is deemed zero after the auto-zero period, which is
 * 3 s by default (AUTO_ZERO) and can be changed with setCrankRevsAutoZeroTime.
 */
public interface CrankRevs {

    /*
     ********************************************************************************************
     *
     * Data
     * 
     *******************************************************************************************
     */

    /**
     * Data coming from the sensor
     */
    interface Data extends Capability.Data {
        
        /**
         * Returns crank revolutions measured by the sensor.
         * @return accumulated crank revs.
         */
        long getAccumCrankRevs();
        
        /**
         * Returns the period of time over which the accumulated crank revs was measured.
         * @return time period in milliseconds
         */
        @NonNull
        TimePeriod getAccumCrankRevsPeriod();
        
        /**
         * Latest crank revs.
         * @return crank revs
         */
        int getCrankRevs();

        /**
         * Timestamp of the device's measurement.
         * @return time in milliseconds
         */
        long getDeviceTimeMs();
        
        /**
         * Returns the calculated crank speed of the sensor.
         * @return crank speed (angular speed)
         */
        AngularSpeed getCrankSpeed();

        /**
         * Returns the total crank revs.
         * 
         * @return accumulated count
         */
        long getAccumulatedCrankRevs();
        
        /**
         * Returns the time period over which the count was measured.
         * 
         * @return accumulated time period
         */
        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    /*
     ********************************************************************************************
     *
     * Listeners
     * 
     *******************************************************************************************
     */

    interface Listener {

        /**
         * Called with each new crank sample. When no revolutions arrive within the auto-zero
         * period, the cadence is deemed zero.
         */
        void onCrankRevsData(Data data);

    }

    /**
     * Default period after which the cadence is deemed to be zero
     */
    @NonNull
    TimePeriod AUTO_ZERO = TimePeriod.fromSeconds(3.0);
    
    /*
     ********************************************************************************************
     *
     * Manage Listeners
     * 
     *******************************************************************************************
     */

    void addListener(@NonNull CrankRevs.Listener listener);

    /**
     * Stops the listener from receiving further crank samples.
     */
    void removeListener(@NonNull CrankRevs.Listener listener);

    /*
     ********************************************************************************************
     *
     * Sensor data
     * 
     *******************************************************************************************
     */

    /**
     * @return the current speed and cadence data, or null if no current data.
     */
    @Nullable
    CrankRevs.Data getCrankRevsData();

    /**
     * Set the timeout period after which the cadence is deemed to be zero.
     * 
     * @param timeout
     *            the timeout
     */
    void setCrankRevsAutoZeroTime(@NonNull TimePeriod timeout);

}

/*
 * Declares a power capability: Data reports power, accumulated work and the period over which that
 * work was measured, listeners receive non-null Data, and getPowerData returns one on request.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;

public interface GenericPower extends Capability {
    
    /*
     ***************************************************************************************************************
     *
     * Data from device
     * 
     ***************************************************************************************************************
     */

    interface Data extends Capability.Data {
        
        /**
         * Returns the period of time over which the accumulated work was measured.
         * @return time period
         */
        @NonNull
        TimePeriod getAccumulationPeriod();

        /**
         * Power and accumulated work are declared non-null, as is the accumulation period.
         */
        @NonNull
        Power getPower();
        
        @NonNull
        Work getAccumulatedWork();
    }

    /*
     ***************************************************************************************************************
     *
     * Listeners
     * 
     ***************************************************************************************************************
     */

    interface Listener {

        /**
         * Named onPowerData rather than after the capability, so a class that implements both this
         * and BikePower.Listener has two distinct callbacks, onPowerData and onBikePowerData.
         */
        void onPowerData(@NonNull GenericPower.Data data);

    }

    /*
     ***************************************************************************************************************
     *
     * Manage Listeners
     * 
     ***************************************************************************************************************
     */

    void addListener(@NonNull GenericPower.Listener listener);

    /**
     * Takes the same listener object that was registered through addListener.
     */
    void removeListener(@NonNull GenericPower.Listener listener);

    // ------------------------------------------------------------------------------------------
    
    GenericPower.Data getPowerData();
}

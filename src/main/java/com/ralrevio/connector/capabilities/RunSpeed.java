/*
 * Declares a running-speed capability in which each Data carries the current and average Speed
 * with the Distance accumulated over its period; Data is sent to listeners and readable through
 * getRunSpeedData.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Running speed, with its average and the distance integrated from it since the last reset.
 */
public interface RunSpeed extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        Speed getSpeed();

        @NonNull
        Speed getAvgSpeed();

        @NonNull
        Distance getAccumulatedDistance();

        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    interface Listener {

        void onRunSpeedData(Data data);

        void onRunSpeedDataReset();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getRunSpeedData();

    /**
     * Clears the accumulation that the interface comment counts from; onRunSpeedDataReset is the
     * matching Listener callback.
     */
    void resetRunSpeedData();
}

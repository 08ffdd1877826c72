package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Generic cadence capability: the cadence and the movements counted over the workout.
 */
public interface GenericCadence extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        Rate getCadence();

        int getAccumulatedMovements();

        /**
         * @return the period over which the movements have been counted
         */
        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    interface Listener {

        void onCadenceData(@NonNull Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    @Nullable
    Data getCadenceData();
}

package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Distance run, as counted by a run sensor since the first report or the last reset.
 */
public interface RunDistance extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        Distance getAccumulatedDistance();

        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    interface Listener {

        void onRunDistanceData(Data data);

        void onRunDistanceDataReset();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getRunDistanceData();

    void resetRunDistanceData();
}

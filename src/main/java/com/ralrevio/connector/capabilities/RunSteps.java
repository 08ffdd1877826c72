package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Steps counted by a run sensor since the first report or the last reset.
 */
public interface RunSteps extends Capability {

    interface Data extends Capability.Data {

        long getAccumulatedSteps();

        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    interface Listener {

        void onRunStepsData(Data data);

        void onRunStepsDataReset();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getRunStepsData();

    void resetRunStepsData();
}

package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Running step rate (cadence), with its average and the steps integrated from it since the last
 * reset.
 */
public interface RunStepRate extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        Rate getStepRate();

        @NonNull
        Rate getAvgStepRate();

        /**
         * @return the steps integrated from the step rate, so not a whole number
         */
        double getAccumulatedSteps();

        @NonNull
        TimePeriod getAccumulationPeriod();
    }

    interface Listener {

        void onRunStepRateData(Data data);

        void onRunStepRateDataReset();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getRunStepRateData();

    void resetRunStepRateData();
}

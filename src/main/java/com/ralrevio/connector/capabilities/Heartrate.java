package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Capability for heart rate readings; listeners get each new Data sample and a separate call when
 * the accumulated values restart.
 */
public interface Heartrate extends Capability {

    interface Listener {

        void onHeartrateData(@NonNull Data data);

        void onHeartrateDataReset();
    }

    interface Data extends Capability.Data {

        /**
         * @return the current heartrate
         */
        int getHeartrateBpm();

        /**
         * @return the current heartrate
         */
        @NonNull
        Rate getHeartrate();

        /**
         * @return the average heartrate since the last reset
         */
        @NonNull
        Rate getAvgHeartrate();

        /**
         * @return the number of seconds the averaging/accumulation has lasted
         */
        @NonNull
        TimePeriod getAccumulationPeriod();

        float getAccumBeatCount();

        @NonNull
        TimePeriod getAccumBeatCountPeriod();

        /**
         * @return the total number of beats accumulated
         */
        double getAccumulatedBeats();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getHeartrateData();

    void resetHeartrateData();
}

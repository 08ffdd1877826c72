package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Running motion measured by a motion sensor between two reports: step rate, motion power per step
 * on each axis, ground contact time and vertical oscillation.
 */
public interface RunMotion extends Capability {

    interface Data extends Capability.Data {

        /**
         * @return the steps counted since the first report or the last reset
         */
        long getMotionCount();

        /**
         * @return the device's time of the last motion event
         */
        @NonNull
        TimeInstant getMotionDeviceTime();

        @NonNull
        Rate getStepRate();

        /**
         * The motion power getters give -1 for an interval without steps.
         */
        double getMotionPowerX();

        double getMotionPowerY();

        double getMotionPowerZ();

        /**
         * @return the average ground contact time per step, or null if not reported
         */
        TimePeriod getAvgGroundContactTime();

        /**
         * @return the average vertical oscillation per step, or null if not reported
         */
        Distance getAvgVerticalOscillation();
    }

    interface Listener {

        void onRunMotionData(Data data);

        void onRunMotionDataReset();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getRunMotionData();

    void resetRunMotionData();
}

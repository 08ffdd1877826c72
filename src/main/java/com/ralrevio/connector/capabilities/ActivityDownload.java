package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Activities recorded on a device.
 */
public interface ActivityDownload extends Capability {

    /**
     * Summary of one recorded activity.
     */
    interface ActivitySummary {

        ActivityType getActivityType();

        TimeInstant getStartTime();

        TimePeriod getDuration();

        /**
         * @return the average heart rate, or null when the device did not report one
         */
        Rate getAvgHeartrate();

        /**
         * @return the motion count, or -1 when the device did not report one
         */
        int getMotionCount();
    }
}

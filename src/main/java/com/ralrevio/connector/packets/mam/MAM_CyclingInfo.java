package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Cycling and indoor cycling: no activity specific field of these is used, so nothing is read.
 */
public class MAM_CyclingInfo extends MAM_ActivityInfo {

    public MAM_CyclingInfo(ActivityType activityType, Decoder data) {
        super(activityType);
    }

    @Override
    public String toString() {
        return "MAM_CyclingInfo [" + activityType + "]";
    }
}

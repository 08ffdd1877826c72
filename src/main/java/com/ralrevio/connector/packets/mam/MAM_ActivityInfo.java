package com.ralrevio.connector.packets.mam;

import com.ralrevio.connector.capabilities.ActivityType;

/**
 * The activity specific part of a MAM_Packet. Subclasses read it from the packet's decoder, after
 * the header.
 */
public abstract class MAM_ActivityInfo {

    protected final ActivityType activityType;

    protected MAM_ActivityInfo(ActivityType activityType) {
        this.activityType = activityType;
    }
}

// Stand-in for the ANT Android API's BurstState: whether the adapter is sending a burst.
package com.dsi.ant.channel;

public class BurstState
{
    private final boolean mTransmitInProgress;

    public BurstState(boolean transmitInProgress)
    {
        mTransmitInProgress = transmitInProgress;
    }

    public boolean isTransmitInProgress()
    {
        return mTransmitInProgress;
    }

    @Override
    public String toString()
    {
        return "BurstState: transmitInProgress=" + mTransmitInProgress;
    }
}

// Stand-in for the ANT Android API's BackgroundScanState: whether a background scan is configured
// on the adapter, and whether one is running.
package com.dsi.ant.channel;

public class BackgroundScanState
{
    private final boolean mConfigured;
    private final boolean mInProgress;

    public BackgroundScanState(boolean configured, boolean inProgress)
    {
        mConfigured = configured;
        mInProgress = inProgress;
    }

    public boolean isConfigured()
    {
        return mConfigured;
    }

    public boolean isInProgress()
    {
        return mInProgress;
    }
}

// Stand-in for the ANT Android API's LibConfig: which extended data the adapter adds to received
// messages.
package com.dsi.ant.message;

public class LibConfig
{
    private boolean mEnableChannelIdOutput;
    private boolean mEnableRssiOutput;

    public void setEnableChannelIdOutput(boolean enable)
    {
        mEnableChannelIdOutput = enable;
    }

    public void setEnableRssiOutput(boolean enable)
    {
        mEnableRssiOutput = enable;
    }

    @Override
    public String toString()
    {
        return "LibConfig: channelId=" + mEnableChannelIdOutput + " rssi=" + mEnableRssiOutput;
    }
}

// Stand-in for the ANT Android API's ChannelState: the state held in the low 2 bits of a channel
// status.
package com.dsi.ant.message;

public enum ChannelState
{
    UNASSIGNED(0),
    ASSIGNED(1),
    SEARCHING(2),
    TRACKING(3),
    INVALID(-1);

    private final int mRawValue;

    ChannelState(int rawValue)
    {
        mRawValue = rawValue;
    }

    public int getRawValue()
    {
        return mRawValue;
    }

    public static ChannelState getValueFromInt(int rawValue)
    {
        for (ChannelState state : values())
        {
            if (state.mRawValue == rawValue)
            {
                return state;
            }
        }
        return INVALID;
    }
}

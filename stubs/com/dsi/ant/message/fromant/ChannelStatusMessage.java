// Stand-in for the ANT Android API's ChannelStatusMessage: content is the channel number, then the
// status byte whose low 2 bits are the channel state.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelStatusMessage
{
    private static final int OFFSET_STATUS = 1;

    private final ChannelState mChannelState;

    public ChannelStatusMessage(AntMessageParcel antParcel)
    {
        mChannelState = ChannelState.getValueFromInt(antParcel.getMessageContent()[OFFSET_STATUS] & 0x03);
    }

    public ChannelState getChannelState()
    {
        return mChannelState;
    }
}

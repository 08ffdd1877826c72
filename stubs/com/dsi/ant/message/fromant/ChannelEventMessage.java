// Stand-in for the ANT Android API's ChannelEventMessage: content is the channel number, 0x01 (an
// event rather than a response), then the event code.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelEventMessage
{
    private static final int OFFSET_EVENT_CODE = 2;

    private final EventCode mEventCode;

    public ChannelEventMessage(AntMessageParcel antParcel)
    {
        mEventCode = EventCode.getValueFromInt(antParcel.getMessageContent()[OFFSET_EVENT_CODE] & 0xFF);
    }

    public EventCode getEventCode()
    {
        return mEventCode;
    }
}

// Stand-in for the ANT Android API's ChannelResponseMessage: content is the channel number, the id
// of the command answered, then the response code.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelResponseMessage
{
    private static final int OFFSET_RESPONSE_CODE = 2;

    private final ResponseCode mResponseCode;

    public ChannelResponseMessage(AntMessageParcel antParcel)
    {
        mResponseCode = ResponseCode.getValueFromInt(antParcel.getMessageContent()[OFFSET_RESPONSE_CODE] & 0xFF);
    }

    public ResponseCode getResponseCode()
    {
        return mResponseCode;
    }
}

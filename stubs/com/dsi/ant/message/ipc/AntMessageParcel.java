// Stand-in for the ANT Android API's AntMessageParcel: one message from the ANT adapter, its
// content bytes (for channel messages, the channel number first).
package com.dsi.ant.message.ipc;

public class AntMessageParcel
{
    private final byte[] mMessageContent;

    public AntMessageParcel(byte[] messageContent)
    {
        mMessageContent = messageContent;
    }

    public byte[] getMessageContent()
    {
        return mMessageContent;
    }
}

// Stand-in for the ANT Android API's AntMessageParcel: one message from the ANT adapter, its
// message id and its content bytes (for channel messages, the channel number first).
package com.dsi.ant.message.ipc;

public class AntMessageParcel
{
    private final int mMessageId;
    private final byte[] mMessageContent;

    public AntMessageParcel(int messageId, byte[] messageContent)
    {
        mMessageId = messageId;
        mMessageContent = messageContent;
    }

    public int getMessageId()
    {
        return mMessageId;
    }

    public byte[] getMessageContent()
    {
        return mMessageContent;
    }
}

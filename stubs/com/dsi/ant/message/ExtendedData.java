// Stand-in for the ANT Android API's ExtendedData: the flagged extended data that follows the 8
// data bytes of a message. A flag byte comes first; the parts it flags follow in order: channel id
// (0x80), RSSI (0x40), then the timestamp (0x20).
package com.dsi.ant.message;

public class ExtendedData
{
    private static final int FLAG_CHANNEL_ID = 0x80;
    private static final int FLAG_RSSI = 0x40;

    private final ChannelId mChannelId;
    private final Rssi mRssi;

    public ExtendedData(byte[] messageContent, int offset)
    {
        final int flags = messageContent[offset] & 0xFF;
        int position = offset + 1;

        if ((flags & FLAG_CHANNEL_ID) != 0)
        {
            mChannelId = new ChannelId(messageContent, position);
            position += ChannelId.SIZE_CHANNEL_ID;
        }
        else
        {
            mChannelId = null;
        }

        mRssi = (flags & FLAG_RSSI) != 0 ? new Rssi(messageContent, position) : null;
    }

    /**
     * Null when the message carries no channel id.
     */
    public ChannelId getChannelId()
    {
        return mChannelId;
    }

    /**
     * Null when the message carries no RSSI.
     */
    public Rssi getRssi()
    {
        return mRssi;
    }
}

// Stand-in for the ANT Android API's AntVersionMessage: content is the adapter's version as ASCII,
// ended by a zero byte.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;

public class AntVersionMessage
{
    private final String mVersionString;

    public AntVersionMessage(AntMessageParcel antParcel)
    {
        final byte[] content = antParcel.getMessageContent();
        int end = 0;
        while (end < content.length && content[end] != 0)
        {
            end++;
        }
        mVersionString = new String(content, 0, end, StandardCharsets.US_ASCII);
    }

    public String getVersionString()
    {
        return mVersionString;
    }
}

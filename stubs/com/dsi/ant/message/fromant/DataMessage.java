// Stand-in for the ANT Android API's DataMessage: a data message's content is the channel number,
// 8 data bytes, then optionally flagged extended data.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.Arrays;

public abstract class DataMessage
{
    public static final int OFFSET_PAYLOAD = 1;
    public static final int LENGTH_STANDARD_PAYLOAD = 8;

    private final byte[] mPayload;
    private final ExtendedData mExtendedData;

    protected DataMessage(AntMessageParcel antParcel)
    {
        final byte[] content = antParcel.getMessageContent();
        final int extendedDataOffset = OFFSET_PAYLOAD + LENGTH_STANDARD_PAYLOAD;

        mPayload = Arrays.copyOfRange(content, OFFSET_PAYLOAD, extendedDataOffset);
        mExtendedData = content.length > extendedDataOffset ? new ExtendedData(content, extendedDataOffset) : null;
    }

    /**
     * The 8 data bytes.
     */
    public byte[] getPayload()
    {
        return mPayload;
    }

    public boolean hasExtendedData()
    {
        return mExtendedData != null;
    }

    public ExtendedData getExtendedData()
    {
        return mExtendedData;
    }
}

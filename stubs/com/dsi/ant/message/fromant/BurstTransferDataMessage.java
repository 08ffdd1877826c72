package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Stand-in for the ANT Android API's BurstTransferDataMessage: a burst data message.
 */
public class BurstTransferDataMessage extends DataMessage
{
    public BurstTransferDataMessage(AntMessageParcel antParcel)
    {
        super(antParcel);
    }
}

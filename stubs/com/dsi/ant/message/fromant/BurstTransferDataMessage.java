// Stand-in for the ANT Android API's BurstTransferDataMessage: a burst data message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class BurstTransferDataMessage extends DataMessage
{
    public BurstTransferDataMessage(AntMessageParcel antParcel)
    {
        super(antParcel);
    }
}

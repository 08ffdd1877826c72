// Stand-in for the ANT Android API's BroadcastDataMessage: a broadcast data message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class BroadcastDataMessage extends DataMessage
{
    public BroadcastDataMessage(AntMessageParcel antParcel)
    {
        super(antParcel);
    }
}

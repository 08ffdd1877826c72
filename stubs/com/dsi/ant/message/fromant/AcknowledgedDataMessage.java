// Stand-in for the ANT Android API's AcknowledgedDataMessage: a acknowledged data message.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ipc.AntMessageParcel;

public class AcknowledgedDataMessage extends DataMessage
{
    public AcknowledgedDataMessage(AntMessageParcel antParcel)
    {
        super(antParcel);
    }
}

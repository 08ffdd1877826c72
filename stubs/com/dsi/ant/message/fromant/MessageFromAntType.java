// Stand-in for the ANT Android API's MessageFromAntType: the kind of a message from the ANT
// adapter.
package com.dsi.ant.message.fromant;

public enum MessageFromAntType
{
    BROADCAST_DATA,
    ACKNOWLEDGED_DATA,
    BURST_TRANSFER_DATA,
    CHANNEL_EVENT,
    CHANNEL_STATUS
}

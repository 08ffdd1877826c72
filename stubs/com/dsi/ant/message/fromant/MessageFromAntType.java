package com.dsi.ant.message.fromant;

/**
 * Stand-in for the ANT Android API's MessageFromAntType: the kind of a message from the ANT
 * adapter.
 */
public enum MessageFromAntType
{
    BROADCAST_DATA,
    ACKNOWLEDGED_DATA,
    BURST_TRANSFER_DATA,
    CHANNEL_EVENT,
    CHANNEL_STATUS
}

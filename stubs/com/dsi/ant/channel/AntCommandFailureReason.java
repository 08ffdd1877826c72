// Stand-in for the ANT Android API's AntCommandFailureReason.
package com.dsi.ant.channel;

public enum AntCommandFailureReason
{
    CHANNEL_RESPONSE,
    TRANSFER_FAILED,
    TRANSFER_IN_PROGRESS,
    CANCELLED,
    BACKGROUND_SCAN_IN_USE,
    CHANNEL_RELEASING,
    IO_ERROR,
    INVALID_REQUEST,
    UNKNOWN
}

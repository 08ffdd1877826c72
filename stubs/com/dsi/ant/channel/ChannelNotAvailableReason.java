package com.dsi.ant.channel;

/**
 * Stand-in for the ANT Android API's ChannelNotAvailableReason.
 */
public enum ChannelNotAvailableReason
{
    UNKNOWN
}

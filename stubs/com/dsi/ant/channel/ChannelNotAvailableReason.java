// Stand-in for the ANT Android API's ChannelNotAvailableReason.
package com.dsi.ant.channel;

public enum ChannelNotAvailableReason
{
    UNKNOWN
}

package com.dsi.ant.message;

/**
 * Stand-in for the ANT Android API's ChannelType.
 */
public enum ChannelType
{
    BIDIRECTIONAL_SLAVE
}

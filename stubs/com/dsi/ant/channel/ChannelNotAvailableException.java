package com.dsi.ant.channel;

/**
 * Stand-in for the ANT Android API's ChannelNotAvailableException: no channel could be had.
 */
public class ChannelNotAvailableException extends Exception
{
    public final ChannelNotAvailableReason reasonCode;

    public ChannelNotAvailableException(ChannelNotAvailableReason reason, String message)
    {
        super(message);
        reasonCode = reason;
    }
}

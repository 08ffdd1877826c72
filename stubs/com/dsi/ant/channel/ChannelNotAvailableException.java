// Stand-in for the ANT Android API's ChannelNotAvailableException: no channel could be had.
package com.dsi.ant.channel;

public class ChannelNotAvailableException extends Exception
{
    public ChannelNotAvailableException(ChannelNotAvailableReason reason, String message)
    {
        super(reason + ": " + message);
    }
}

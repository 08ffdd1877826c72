// Stand-in for the ANT Android API's AntCommandFailedException: a command to a channel failed.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromhost.MessageFromHostType;

public class AntCommandFailedException extends Exception
{
    private final MessageFromHostType mAttemptedMessageType;
    private final AntCommandFailureReason mFailureReason;
    private final ChannelResponseMessage mResponseMessage;

    public AntCommandFailedException(MessageFromHostType attemptedMessageType, AntCommandFailureReason failureReason,
            ChannelResponseMessage responseMessage)
    {
        super(attemptedMessageType + " " + failureReason);
        mAttemptedMessageType = attemptedMessageType;
        mFailureReason = failureReason;
        mResponseMessage = responseMessage;
    }

    public MessageFromHostType getAttemptedMessageType()
    {
        return mAttemptedMessageType;
    }

    public AntCommandFailureReason getFailureReason()
    {
        return mFailureReason;
    }

    /**
     * The adapter's response, when the reason is CHANNEL_RESPONSE.
     */
    public ChannelResponseMessage getResponseMessage()
    {
        return mResponseMessage;
    }
}

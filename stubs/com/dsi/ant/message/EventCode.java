// Stand-in for the ANT Android API's EventCode: the code of a channel event message.
package com.dsi.ant.message;

public enum EventCode
{
    TRANSFER_TX_COMPLETED(0x05),
    TRANSFER_TX_FAILED(0x06),
    CHANNEL_CLOSED(0x07),
    RX_FAIL_GO_TO_SEARCH(0x08),
    UNKNOWN(0xFFFF);

    private final int mRawValue;

    EventCode(int rawValue)
    {
        mRawValue = rawValue;
    }

    /**
     * Codes with no constant give UNKNOWN.
     */
    public static EventCode getValueFromInt(int rawValue)
    {
        for (EventCode code : values())
        {
            if (code.mRawValue == rawValue)
            {
                return code;
            }
        }
        return UNKNOWN;
    }
}

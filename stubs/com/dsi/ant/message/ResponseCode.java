// Stand-in for the ANT Android API's ResponseCode: the code of a channel response message.
package com.dsi.ant.message;

public enum ResponseCode
{
    RESPONSE_NO_ERROR(0x00),
    CHANNEL_ID_NOT_SET(0x18),
    MESSAGE_SIZE_EXCEEDS_LIMIT(0x27),
    INVALID_MESSAGE(0x28),
    INVALID_LIST_ID(0x30),
    INVALID_PARAMETER_PROVIDED(0x33),
    UNKNOWN(0xFFFF);

    private final int mRawValue;

    ResponseCode(int rawValue)
    {
        mRawValue = rawValue;
    }

    /**
     * Codes with no constant give UNKNOWN.
     */
    public static ResponseCode getValueFromInt(int rawValue)
    {
        for (ResponseCode code : values())
        {
            if (code.mRawValue == rawValue)
            {
                return code;
            }
        }
        return UNKNOWN;
    }
}

// Stand-in for the ANT+ plugin library's BatteryStatus: the 3-bit battery status of the ANT+
// battery status page.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum BatteryStatus
{
    NEW(1),
    GOOD(2),
    OK(3),
    LOW(4),
    CRITICAL(5),
    INVALID(7),
    UNRECOGNIZED(-1);

    private final int mIntValue;

    BatteryStatus(int intValue)
    {
        mIntValue = intValue;
    }

    /**
     * Values with no status (0 and 6) give UNRECOGNIZED.
     */
    public static BatteryStatus getValueFromInt(int intValue)
    {
        for (BatteryStatus status : values())
        {
            if (status.mIntValue == intValue)
            {
                return status;
            }
        }
        return UNRECOGNIZED;
    }
}

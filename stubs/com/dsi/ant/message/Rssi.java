// Stand-in for the ANT Android API's Rssi: the RSSI part of extended data, 3 bytes: measurement
// type (0x20 for dBm), the signed value and the search threshold.
package com.dsi.ant.message;

public class Rssi
{
    private static final int MEASUREMENT_TYPE_DBM = 0x20;

    public enum RssiMeasurementType
    {
        DBM,
        UNRECOGNIZED
    }

    private final RssiMeasurementType mMeasurementType;
    private final int mRssiValue;

    Rssi(byte[] messageContent, int offset)
    {
        mMeasurementType = (messageContent[offset] & 0xFF) == MEASUREMENT_TYPE_DBM
                ? RssiMeasurementType.DBM : RssiMeasurementType.UNRECOGNIZED;
        mRssiValue = messageContent[offset + 1];
    }

    public RssiMeasurementType getMeasurementType()
    {
        return mMeasurementType;
    }

    public int getRssiValue()
    {
        return mRssiValue;
    }

    @Override
    public String toString()
    {
        return "Rssi: " + mRssiValue + " " + mMeasurementType;
    }
}

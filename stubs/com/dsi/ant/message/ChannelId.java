// Stand-in for the ANT Android API's ChannelId: device number, device type and transmission type
// of a channel. In message bytes it takes 4 bytes: device number (2, little endian), device type
// (low 7 bits; the top bit is the pairing bit) and transmission type.
package com.dsi.ant.message;

public class ChannelId
{
    public static final int SIZE_CHANNEL_ID = 4;

    private final int mDeviceNumber;
    private final int mDeviceType;
    private final int mTransmissionType;

    public ChannelId(int deviceNumber, int deviceType, int transmissionType)
    {
        mDeviceNumber = deviceNumber;
        mDeviceType = deviceType;
        mTransmissionType = transmissionType;
    }

    ChannelId(byte[] messageContent, int offset)
    {
        this((int) MessageUtils.numberFromBytes(messageContent, offset, 2),
                messageContent[offset + 2] & 0x7F,
                messageContent[offset + 3] & 0xFF);
    }

    public int getDeviceNumber()
    {
        return mDeviceNumber;
    }

    public int getDeviceType()
    {
        return mDeviceType;
    }

    public int getTransmissionType()
    {
        return mTransmissionType;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ChannelId))
        {
            return false;
        }
        ChannelId other = (ChannelId) obj;
        return mDeviceNumber == other.mDeviceNumber && mDeviceType == other.mDeviceType
                && mTransmissionType == other.mTransmissionType;
    }

    @Override
    public int hashCode()
    {
        return (mDeviceNumber * 31 + mDeviceType) * 31 + mTransmissionType;
    }

    @Override
    public String toString()
    {
        return "ChannelId: " + mDeviceNumber + "/" + mDeviceType + "/" + mTransmissionType;
    }
}

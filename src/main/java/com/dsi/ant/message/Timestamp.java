package com.dsi.ant.message;

/**
 * Receive timestamp of an ANT message
 */
public class Timestamp
{
    public static final int OFFSET_RX_TIMESTAMP                         = 0;
    public static final int SIZE_RX_TIMESTAMP                           = 2;

    /**
     * Total encoded length of a timestamp, which is only the two-byte receive field.
     */
    public static final byte SIZE_TIMESTAMP                              = (byte) (SIZE_RX_TIMESTAMP);

    private int mRxTimestamp;

    /**
     * Constructor
     *
     * @param msgContent The buffer of bytes containing the timestamp
     * @param offset The starting offset of the timestamp
     */
    public Timestamp(byte[] msgContent, int offset)
    {
        // Reads the two timestamp bytes at offset; msgContent must hold at least offset + 2 bytes.
        mRxTimestamp = (int) MessageUtils.numberFromBytes(msgContent, offset + OFFSET_RX_TIMESTAMP, SIZE_RX_TIMESTAMP);
    }

    /**
     * Constructor
     * @param timestamp The timestamp of the processed message from the ANT module
     */
    public Timestamp(int timestamp)
    {
        // Stored as given with no range check, so values wider than the two bytes read from a
        // buffer are kept.
        mRxTimestamp = timestamp;
    }

    /**
     * @return the timestamp of the processed ANT message receipt
     */
    public int getRxTimestamp()
    {
        return mRxTimestamp;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 7;

        // Only mRxTimestamp feeds the hash, matching the single field compared in equals.
        result = prime * result + mRxTimestamp;

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean equal = true;
        if (this != obj)
        {
            if (obj == null)
            {
                equal = false;
            }
            else if (!(obj instanceof Timestamp))
            {
                equal = false;
            }
            else
            {
                Timestamp other = (Timestamp) obj;
                if (other.mRxTimestamp != mRxTimestamp)
                {
                    equal = false;
                }
            }
        }

        return equal;
    }

    @Override
    public String toString()
    {
        return "Timestamp: Rx=" + mRxTimestamp;
    }
}

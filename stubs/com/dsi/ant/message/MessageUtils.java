// Stand-in for the ANT Android API's MessageUtils: reads numbers out of ANT message bytes, which
// are little endian.
package com.dsi.ant.message;

public class MessageUtils
{
    /**
     * The unsigned number held in length bytes from offset, least significant byte first.
     */
    public static long numberFromBytes(byte[] data, int offset, int length)
    {
        long number = 0;
        for (int i = length - 1; i >= 0; i--)
        {
            number = (number << 8) | (data[offset + i] & 0xFF);
        }
        return number;
    }

    public static long numberFromByte(byte[] data, int offset)
    {
        return data[offset] & 0xFF;
    }

    /**
     * The bits of value under mask, shifted down by shift.
     */
    public static int numberFromBits(int value, int mask, int shift)
    {
        return (value & mask) >>> shift;
    }

    public static boolean booleanFromNumber(int number)
    {
        return number != 0;
    }

    /**
     * True when min <= value <= max.
     */
    public static boolean inRange(int value, int min, int max)
    {
        return value >= min && value <= max;
    }

    /**
     * Each byte as two hex digits in brackets, for example "[50][FF]".
     */
    public static String getHexString(byte[] data)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : data)
        {
            hex.append(String.format("[%02X]", b & 0xFF));
        }
        return hex.toString();
    }
}

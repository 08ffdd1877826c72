package com.ralrevio.connector.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Provide type conversions not readily done by the language.
 *
**/
public class Convert {

    /**
     * Convert a byte to a 2 character hex representation.
     *
     * @param value
     * @return
     */
	public static String byteToHexString(byte value) {
		// Formatter adds 256 to a negative byte, so -1 prints as "FF", never "-1".
		return String.format("%02X", value);
	}

	/**
	 * Convert an array of bytes to a hex representation.
	 *
	 * @param values
	 * @return
	 */
	public static String bytesToHexString(byte[] values) {
		// The default suffix follows every byte, including the last: {1, -1} gives "01,FF,".
		return bytesToHexString(values, "", ",");
	}

	/**
	 * Convert an array of bytes to a hex representation with a prefix and a suffix.
	 *
	 * @param values
	 * @param prefix
	 * @param suffix
	 * @return
	 */
	public static String bytesToHexString(byte[] values, String prefix, String suffix) {
		// A null array gives the text "null"; an empty array gives "".
		if (values != null) {
			StringBuilder sb = new StringBuilder();
			for(byte value:values) {
				sb.append(prefix).append(byteToHexString(value)).append(suffix);
			}
			return sb.toString();
		} else {
			return "null";
		}
	}

    /**
     * Convert an BT address into a byte array
     * @param address
     * @return byte array
     */
    @NonNull
    public static byte [] machAddressToBytes(@NonNull String address) {
        // Needs at least six colon-separated hex fields. Fewer fields throw
        // ArrayIndexOutOfBoundsException, extra fields are ignored, and a non-hex field throws
        // NumberFormatException.
        String[] addressArr = address.split(":");
        byte[] addressBytes = new byte[6];
        for(int i=0;i<6;i++) {
           Integer x = Integer.parseInt(addressArr[i], 16);
           // Keeps only the low 8 bits, so "FF" is stored as -1.
           addressBytes[i] = x.byteValue();
        }
        return addressBytes;
    }
	
	/**
	 * Decode a single byte
	 *
	 * @param byte0_lsb
	 * @return
	 */
	@Deprecated
	public static int decode1Byte(byte byte0_lsb) {
		return 0xff & byte0_lsb;
	}
	/**
	 * Decode a two-bytes
	 *
	 * @param byte0_lsb
	 * @param byte1_msb
	 * @return
	 */
	@Deprecated
	public static int decode2Bytes(byte byte0_lsb, byte byte1_msb) {
		// Little-endian: 0x34 then 0x12 gives 0x1234 (4660). Masking before the shift stops a
		// negative byte from sign-extending.
		return (0xff & byte0_lsb) << 0 |
			  (0xff & byte1_msb) << 8;
	}
	
	/**
	 * Decode a three-byte message payload.
	 *
	 * @param byte0_lsb
	 * @param byte1
	 * @param byte2_msb
	 * @return
	 */
	@Deprecated
	public static long decode3Bytes(byte byte0_lsb, byte byte1, byte byte2_msb) {
		return (0xffL & (long)byte0_lsb) << 0  |
				(0xffL & (long)byte1) << 8  |
				(0xffL & (long)byte2_msb) << 16  ;
	}
	/**
	 * Decode a four-byte message payload.
	 *
	 * @param byte0_lsb
	 * @param byte1
	 * @param byte2
	 * @param byte3_msb
	 * @return
	 */
	@Deprecated
	public static long decode4Bytes(byte byte0_lsb, byte byte1, byte byte2, byte byte3_msb) {
		// The arithmetic is done in long, so results up to 0xFFFFFFFF stay positive.
		return (0xffL & (long)byte0_lsb) << 0  |
				(0xffL & (long)byte1) << 8  |
				(0xffL & (long)byte2) << 16  |
				(0xffL & (long)byte3_msb) << 24  ;
	}

	/**
	 * @param value
	 * @param def
	 * @return the value as an int, if it's convertible to an int otherwise the default
	 */
	public static int toInt(@NonNull String value, int def) {
		try {
			// Anything other than an optionally signed decimal within int range, including text
			// with surrounding spaces, returns def.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @param value
	 * @return the value as an Integer, if it's convertible to an int otherwise null.
	 */
	@Nullable
	public static Integer toInt(@NonNull String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}

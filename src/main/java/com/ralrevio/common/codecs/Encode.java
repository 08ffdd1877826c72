package com.ralrevio.common.codecs;

/**
 * The writing twin of {@link Decode}: each value becomes its little endian bytes. Values are cut to
 * the field size, so uint8(0x1FF) gives 0xFF.
 */
public class Encode {

	public static byte[] float4_LE(float value) {
		return sint32_LE(Float.floatToIntBits(value));
	}

	public static byte[] int8(int value) {
		return new byte[] { (byte) value };
	}

	public static byte[] sint16_LE(int value) {
		return le(value, 2);
	}

	public static byte[] sint32_LE(long value) {
		return le(value, 4);
	}

	public static byte[] sint64_LE(long value) {
		return le(value, 8);
	}

	public static byte[] uint8(int value) {
		return new byte[] { (byte) value };
	}

	public static byte[] uint16_LE(int value) {
		return le(value, 2);
	}

	public static byte[] uint24_LE(int value) {
		return le(value, 3);
	}

	public static byte[] uint32_LE(long value) {
		return le(value, 4);
	}

	public static byte[] uint48_LE(long value) {
		return le(value, 6);
	}

	private static byte[] le(long value, int len) {
		byte[] rval = new byte[len];
		for (int i = 0; i < len; i++) {
			rval[i] = (byte) (value >> (8 * i));
		}
		return rval;
	}
}

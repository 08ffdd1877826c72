/*
 * Stateless helpers that turn raw bytes into numbers: little-endian signed and unsigned integers,
 * little-endian floats, flag tests and bit fields at arbitrary bit offsets. Unsigned readers mask
 * each byte through uint8 and shift it into place; signed readers reverse the bytes for
 * BigInteger's big-endian two's-complement parsing.
 */
package com.ralrevio.common.codecs;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Decode {

	/**
	 * Drops the first byte, the one opCode returns; an empty array throws IllegalArgumentException
	 * because the copy would start past its end.
	 */
	public static byte[] cmdRsp(byte data[]) {
		return Arrays.copyOfRange(data, 1, data.length);
	}

	public static int crc16(byte cmd[]) {
		return new Crc16().addBytes(cmd).finish();
	}

	@SuppressWarnings("unused")
	public static final int BIT0 = 0x01;
	@SuppressWarnings("unused")
	public static final int BIT1 = 0x02;
	@SuppressWarnings("unused")
	public static final int BIT2 = 0x04;
	@SuppressWarnings("unused")
	public static final int BIT3 = 0x08;
	@SuppressWarnings("unused")
	public static final int BIT4 = 0x10;
	@SuppressWarnings("unused")
	public static final int BIT5 = 0x20;
	@SuppressWarnings("unused")
	public static final int BIT6 = 0x40;
	@SuppressWarnings("unused")
	public static final int BIT7 = 0x80;

	@SuppressWarnings("unused")
	public static final int BIT8 = 0x100;
	@SuppressWarnings("unused")
	public static final int BIT9 = 0x200;
	@SuppressWarnings("unused")
	public static final int BIT10 = 0x400;
	@SuppressWarnings("unused")
	public static final int BIT11 = 0x800;
	@SuppressWarnings("unused")
	public static final int BIT12 = 0x1000;
	@SuppressWarnings("unused")
	public static final int BIT13 = 0x2000;
	@SuppressWarnings("unused")
	public static final int BIT14 = 0x4000;
	@SuppressWarnings("unused")
	public static final int BIT15 = 0x8000;

	public static boolean flagSet(int flags, int flag) {
		return (flags & flag) > 0;
	}

	public static float float4(byte a, byte b, byte c, byte d) {
		ByteBuffer bb = ByteBuffer.wrap(new byte[] { a, b, c, d });
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getFloat();
	}

	/**
	 * Rejects anything but exactly 4 bytes with an AssertionError, which is an Error, not an
	 * Exception.
	 */
	public static float float4_LE(byte[] buff4) {
		if (buff4.length != 4) {
			throw new AssertionError("input must be 4 bytes: " + buff4.length);
		}
		return Decode.float4(buff4[0], buff4[1], buff4[2], buff4[3]);
	}

	public static byte opCode(byte cmdrsp[]) {
		return cmdrsp[0];
	}

	/**
	 * Arguments come low byte first; reversing them gives BigInteger the big-endian
	 * two's-complement order it parses, so a=0x00, b=0x80 yields -32768 and a=b=0xFF yields -1.
	 */
	public static int sint16(byte a, byte b) {
		return new BigInteger(new byte[] { b, a }).intValue();
	}

	public static int sint24(byte a, byte b, byte c) {
		return new BigInteger(new byte[] { c, b, a }).intValue();
	}

	public static int sint32(byte a, byte b, byte c, byte d) {
		return new BigInteger(new byte[] { d, c, b, a }).intValue();
	}

	public static long sint64(byte a, byte b, byte c, byte d, byte e, byte f, byte g, byte h) {
		return new BigInteger(new byte[] { h, g, f, e, d, c, b, a }).longValue();
	}

	public static int sint8(byte a) {
		return new BigInteger(new byte[] { a }).intValue();
	}

	public static int uint16(byte a, byte b) {
		return uint8(a) | (uint8(b) << 8);
	}

	public static int uint24(byte a, byte b, byte c) {
		return uint8(a) | (uint8(b) << 8) | (uint8(c) << 16);
	}

	/**
	 * Bytes b to d are widened to long before shifting so a top byte of 0x80 or more stays
	 * positive: d=0xFF alone gives 4278190080 instead of a negative int.
	 */
	public static long uint32(byte a, byte b, byte c, byte d) {
		return (uint8(a) | ((long) uint8(b) << 8) | ((long) uint8(c) << 16) | ((long) uint8(d) << 24));
	}

	public static long uint48(byte a, byte b, byte c, byte d, byte e, byte f) {
		return (uint8(a) | ((long) uint8(b) << 8) | ((long) uint8(c) << 16) | ((long) uint8(d) << 24)
				| ((long) uint8(e) << 32) | ((long) uint8(f) << 40));
	}

	public static int uint8(byte a) {
		return a & 0x000000FF;
	}

	/**
	 * Extract an unsigned multi-bit value with an offset and length in bits.
	 * e.g. supports 3 bit items starting at the middle of the first byte.
	 * Requires unsigned mapping to account for java lack of bitwise unsigned
	 * 
	 * @param packet
	 * @param offset
	 *            bit offset
	 * @param len
	 *            bit length
	 * @return long value
	 */
	public static long unsignedBits(byte[] packet, int offset, int len) {

		long value = 0;
		int addTo = 0, byte_count = ((offset % 8) + len + 7) / 8;
		int startbyte = offset / 8, bitpos = startbyte * 8;
		int bitstart = offset, bitend = bitstart + len;
		int bitignore = bitstart % 8;

		for (int i = startbyte; i < startbyte + byte_count; i++) {

			byte bval = packet[i];

			// Later bytes place their bits after those already collected, so with offset 4 and len
			// 8 the second byte's bit s lands at position s + 4.
			if (bitpos > bitstart)
				addTo = bitpos - bitstart;

			for (int s = 0; s < 8; s++) {

				int bit = 1 << s;

				if (bitpos >= bitstart)
					value += (long) (bval & bit) << addTo;

				bitpos++;

				if (bitpos >= bitend) {
					break;
				}
			}

			// Only the first byte's bits sit at their raw positions, so one right shift by
			// bitignore aligns them; e.g. offset 4, len 3 collects bits 4 to 6 and shifts them
			// down to 0 to 2.
			value = value >>> bitignore;
			bitignore = 0;
		}

		return value;
	}

}

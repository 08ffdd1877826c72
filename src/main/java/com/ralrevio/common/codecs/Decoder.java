/*
 * Reads a byte array front to back through a single offset cursor: each typed read consumes its
 * width, hands the byte arithmetic to Decode and advances the offset, so fields must be read in
 * the order Encoder wrote them. Some accessors such as copyRange, last and utf8 look at the whole
 * buffer and ignore the cursor. Integer reads past the end throw ArrayIndexOutOfBoundsException
 * from the array access rather than a custom error.
 */
package com.ralrevio.common.codecs;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Sequentially reads little endian values from a byte array.
 */
public class Decoder {

	/**
	 * Held by reference, not copied, so changes to the caller's array show through later reads.
	 */
	@NonNull
	private final byte[] buffer;

	private int offset = 0;

	public Decoder(@NonNull byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * Only a byte of exactly 1 is true; 2 or 0xFF read as false.
	 */
	public boolean bool() {
		return uint8() == 1;
	}

	/**
	 * @return copy of the current buffer, with next offset moved forward
	 *         accordingly.
	 */
	@NonNull
	public byte[] bytes(int len) {
		// If offset + len passes the end, copyOfRange pads the copy with zeros and offset still
		// moves past the end.
		byte[] rval = Arrays.copyOfRange(buffer, offset, offset + len);
		offset += len;
		return rval;
	}

	@Deprecated
	public byte[] copyCmdRsp() {
		return Arrays.copyOfRange(buffer, 1, buffer.length);
	}

	@NonNull
	public byte[] copyRange(int start, int len) {
		return Arrays.copyOfRange(buffer, start, start + len);
	}

	@NonNull
	public byte[] copyRemaining() {
		return Arrays.copyOfRange(buffer, offset, buffer.length);
	}

	@Deprecated
	public byte[] data() {
		return buffer;
	}

	@Deprecated
	public byte first() {
		return buffer[0];
	}

	public float float4() {
		return Decode.float4_LE(bytes(4));
	}

	/**
	 * The byte is consumed even when it is not in allowed, so the cursor has already moved when
	 * UnexpectedFormatError is thrown.
	 */
	public int format(@NonNull int... allowed) throws UnexpectedFormatError {
		int rval = uint8();
		for (int i : allowed) {
			if (rval == i) {
				return rval;
			}
		}
		throw new UnexpectedFormatError(rval);
	}

	public byte last() {
		return buffer[buffer.length - 1];
	}

	public long long_() {
		return sint64();
	}

	public int int_() {
		return sint32();
	}

	public double double_() {
		return Double.longBitsToDouble(sint64());
	}

	public int position() {
		return offset;
	}

	public int remaining() {
		return buffer.length - offset;
	}

	public void reset() {
		offset = 0;
	}

	public int sint16() {
		// Java evaluates arguments left to right, so the first offset++ supplies the low byte,
		// matching Decode's little-endian argument order.
		return Decode.sint16(buffer[offset++], buffer[offset++]);
	}

	public int sint24() {
		return Decode.sint24(buffer[offset++], buffer[offset++], buffer[offset++]);
	}

	public int sint32() {
		return Decode.sint32(buffer[offset++], buffer[offset++], buffer[offset++], buffer[offset++]);
	}

	public long sint64() {
		return Decode.sint64(buffer[offset++], buffer[offset++], buffer[offset++], buffer[offset++], buffer[offset++],
				buffer[offset++], buffer[offset++], buffer[offset++]);
	}

	public int sint8() {
		return Decode.sint8(buffer[offset++]);
	}

	@NonNull
	public String string() {
		// Reads a one-byte length prefix (0 to 255) and then that many bytes, decoded with the
		// platform default charset, as Encoder.string writes them.
		int len = uint8();
		byte[] s = bytes(len);
		return new String(s);
	}

	/**
	 * 
	 * This will read starting at the current offset until a 0 at which point it
	 * will stop and convert to a string.
	 * 
	 * The next byte (offset++) will be skipped. No further reading will wrap
	 * around.
	 */
	@NonNull
	public String stringWithNull() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = offset;
		for (; i < buffer.length; i++) {
			byte value = buffer[i];
			if (value == 0) {
				break;
			}
			baos.write(value);
		}
		// If no zero byte is found, i stops at buffer.length and offset becomes buffer.length + 1.
		offset = i + 1; // skipping the current buffer which should be the null
						// terminator (0).
		byte[] rval = baos.toByteArray();
		assert rval != null;
		return new String(rval);
	}

	@NonNull
	public TimeInstant timeInstantSec32() {
		long sec = uint32();
		return TimeInstant.fromSecondsSinceRef(sec);
	}

	@NonNull
	public TimePeriod timePeriodSec24() {
		int sec = uint24();
		return TimePeriod.fromSeconds(sec);
	}

	public int uint16() {
		return Decode.uint16(buffer[offset++], buffer[offset++]);
	}

	public int uint24() {
		return Decode.uint24(buffer[offset++], buffer[offset++], buffer[offset++]);
	}

	public long uint32() {
		return Decode.uint32(buffer[offset++], buffer[offset++], buffer[offset++], buffer[offset++]);
	}

	public long uint48() {
		return Decode.uint48(buffer[offset++], buffer[offset++], buffer[offset++], buffer[offset++], buffer[offset++],
				buffer[offset++]);
	}

	public int uint8() {
		return Decode.uint8(buffer[offset++]);
	}

	/**
	 * Decodes the whole buffer with the platform default charset, ignoring and not moving the
	 * offset.
	 */
	@NonNull
	public String utf8() {
		return new String(buffer);
	}

	@NonNull
	public static boolean[] flags(@NonNull byte[] ba) {
		boolean[] rval = new boolean[ba.length * 8];
		int offset = 0;
		for (byte b : ba) {
			rval[offset++] = (b & Decode.BIT0) > 0;
			rval[offset++] = (b & Decode.BIT1) > 0;
			rval[offset++] = (b & Decode.BIT2) > 0;
			rval[offset++] = (b & Decode.BIT3) > 0;
			rval[offset++] = (b & Decode.BIT4) > 0;
			rval[offset++] = (b & Decode.BIT5) > 0;
			rval[offset++] = (b & Decode.BIT6) > 0;
			rval[offset++] = (b & Decode.BIT7) > 0;
		}
		return rval;
	}

	public static class EnumDecodingError extends Exception {
		public EnumDecodingError(String name, int code) {
			super("Failed to decode " + name + " from code " + code);
		}
	}

	public static class UnexpectedFormatError extends Exception {
		public UnexpectedFormatError(int format) {
			super("Unexpected format " + format);
		}
	}
}

/*
 * Appends little-endian values to an in-memory stream, the write-side counterpart of Decoder, so a
 * payload is written and read back in one field order. Byte layouts come from Encode; toByteArray
 * snapshots everything written so far and writing can continue afterwards. IOExceptions declared
 * by the stream API are rethrown as AssertionError.
 */
package com.ralrevio.common.codecs;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Sequentially writes little endian values into a byte array.
 */
public class Encoder {

	@NonNull
	private final ByteArrayOutputStream stream;

	public Encoder() {
		stream = new ByteArrayOutputStream();
	}

	public void bytes(@NonNull byte[] bytes) {
		try {
			stream.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError(); // this runtime exception won't happen.
		}
	}

	public void sint16(int value) {
		try {
			stream.write(Encode.sint16_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	/**
	 * Takes a long but writes 4 bytes through sint32, the counterpart of Decoder.int_.
	 */
	public void int_(long value) {
		sint32(value);
	}

	public void long_(long value) {
		sint64(value);
	}

	public void sint64(long value) {
		try {
			stream.write(Encode.sint64_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void sint32(long value) {
		try {
			stream.write(Encode.sint32_LE(value));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	/**
	 * Writes the raw IEEE 754 bits as 8 bytes, which Decoder.double_ turns back with
	 * longBitsToDouble.
	 */
	public void double_(double value) {
		sint64(Double.doubleToLongBits(value));
	}

	public void string(@NonNull String str) {
		byte[] bytes = str.getBytes();
		// The limit is checked on the encoded byte count, not the character count, and before
		// anything is written, so a rejected string leaves the stream unchanged.
		if (bytes.length > 0xff) {
			throw new IllegalArgumentException("Max string len is 255");
		}
		uint8(bytes.length);
		try {
			stream.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	/**
	 * This writes a \0 as the last byte.
	 */
	public void stringWithNull(@NonNull String str) {
		byte[] bytes = str.getBytes();
		// Zero bytes inside str are not escaped, so Decoder.stringWithNull would stop at the first
		// one.
		bytes(bytes);
		uint8(0); // null terminator.
	}

	@NonNull
	public byte[] toByteArray() {
		byte[] rval = stream.toByteArray();
		assert rval != null;
		return rval;
	}

	public void uint16(int uint16) {
		try {
			stream.write(Encode.uint16_LE(uint16));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint24(int uint24) {
		try {
			stream.write(Encode.uint24_LE(uint24));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint32(long uint32) {
		try {
			stream.write(Encode.uint32_LE(uint32));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint48(long uint48) {
		try {
			stream.write(Encode.uint48_LE(uint48));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void bool(boolean bool) {
		uint8(bool ? 1 : 0);
	}

	public void format(int format) {
		uint8(format);
	}

	public void int8(int int8) {
		try {
			stream.write(Encode.int8(int8));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void uint8(int uint8) {
		try {
			stream.write(Encode.uint8(uint8));
		} catch (IOException e) {
			e.printStackTrace();
			throw new AssertionError();
		}
	}

	public void timeInstantSec32(@NonNull TimeInstant timeInstant) {
		// Fractional seconds are dropped by floor; anything above 0xFFFFFFFF is rejected because
		// only 4 bytes are written.
		long sec = (long) Math.floor(timeInstant.asSecondsSinceRef());
		if (sec > 0xffffffffL) {
			throw new AssertionError("Cannot encode dates after 21060702_0628 (UTC): " + timeInstant);
		}
		uint32(sec);
	}

	public void timePeriodSec24(@NonNull TimePeriod timePeriod) {
		long secs = (long) Math.floor(timePeriod.asSeconds());
		// 0xFFFFFF is 16777215 seconds, about 194 days, the most 3 bytes can hold.
		if (secs > 0xffffff) {
			throw new AssertionError("Cannot encode times greater than 0xFFFFFF seconds: " + timePeriod);
		}
		uint24((int) secs);
	}

	public void float4(float value) {
		bytes(Encode.float4_LE(value));
	}

}

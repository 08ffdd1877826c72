/*
 * Computes a 16-bit CRC incrementally: the constructor seeds 0xFFFF, addBytes folds bytes in and
 * returns this for chaining, and finish() masks the result to 16 bits.
 */
package com.ralrevio.common.codecs;

/**
 * CCITT CRC-16 class
 *
 */
public class Crc16 {

	private int crc;

	public Crc16() {
		// initial value
		crc = 0xFFFF;
	}

	public Crc16 addBytes(byte buffer[]) {
		for (byte data : buffer) {

			// right bitwise rotation for 16 bit
			crc = 0x0000FFFF & ((crc >>> 8) | (crc << 8));

			crc = 0x000000FF & data ^ crc;
			crc = crc ^ ((crc & 0x000000FF) >> 4);
			crc = crc ^ (0x0000FFFF & (crc << 12));
			crc = crc ^ (0x0000FFFF & ((crc & 0x000000FF) << 5));
		}

		return this;
	}

	public int finish() {
		return (crc & 0x0000FFFF);
	}

}

package com.ralrevio.connector.data;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks for data streamed to a device in many BTLE writes.
 */
public class BTLEDataStream {

	/**
	 * CCITT CRC-16 (initial value 0xFFFF) over the whole array, in 0..0xFFFF.
	 */
	public static int computeCRC16(@NonNull byte[] data) {
		return Decode.crc16(data);
	}

	/**
	 * MD5 digest of the data: 16 bytes, sent by the RFLKT loader in 16-byte slices.
	 */
	@NonNull
	public static byte[] computeHash(@NonNull byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new AssertionError(e.getMessage());
		}
	}
}

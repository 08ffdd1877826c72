/*
 * Wraps GZIP streams with a 4-byte little-endian length prefix: compress writes the uncompressed
 * length followed by the gzip data, and decompress skips those 4 bytes without reading them and
 * inflates the rest. The two-argument compress logs an IOException and returns the caller's
 * fallback instead.
 */
package com.ralrevio.common.codecs;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Handles common compress errors.
 */
public class GZipHelper {

	private static final Logger log = new Logger("GZipHelper");

	/**
	 * Implicitly stores the length
	 */
	public static byte[] compress(byte[] data, byte[] defaultOnError) {
		try {
			return compress(data);
		} catch (IOException e) {
			log.e("compress IOException", e);
			e.printStackTrace();
			return defaultOnError;
		}
	}

	/**
	 * Implicitly stores the length
	 */
	public static byte[] compress(byte[] data) throws IOException {
		// Example: 300 input bytes give the prefix 2C 01 00 00.
		byte[] lengthBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
		GZIPOutputStream gzip = new GZIPOutputStream(baos);
		gzip.write(data);
		// Closing the gzip stream writes its trailer into baos; copying before this would yield an
		// incomplete stream.
		gzip.close();
		baos.close();
		byte[] compressed = new byte[baos.toByteArray().length + 4];
		System.arraycopy(lengthBytes, 0, compressed, 0, 4);
		System.arraycopy(baos.toByteArray(), 0, compressed, 4, baos.toByteArray().length);
		return compressed;
	}

	/**
	 * Skips the 4 byte length prefix
	 */
	public static byte[] decompress(byte[] data) throws IOException {
		// Four or fewer bytes hold at most the prefix, leaving no gzip data.
		if (data.length <= 4) {
			throw new IOException("Must be >4 bytes");
		}
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int n = 0;
		try {
			while (n != -1) {
				n = gzip.read();
				if (n != -1) {
					baos.write(n);
				}
			}
		} finally {
			gzip.close();
		}
		baos.close();
		return baos.toByteArray();
	}

}

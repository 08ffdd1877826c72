package com.ralrevio.connector.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;

import java.io.File;

/**
 * The images of a .WFFirmware file for one flash side. The file is a run of images, each a uint8
 * flags byte (0x01 B side, 0x02 encrypted), a uint32 base address and a uint32 length (little
 * endian), then that many image bytes.
 */
public class WBFirmwarePackage {

	private static final Logger log = new Logger("WBFirmwarePackage");

	@Nullable
	private WBFirmware firmwarePlain;
	@Nullable
	private WBFirmware firmwareEncrypted;

	/**
	 * @return the package for side A (aSide true) or B, or null when the file cannot be read or is
	 *         cut short
	 */
	@Nullable
	public static WBFirmwarePackage fromFile(@NonNull File file, boolean aSide) {
		final byte[] bytes = FileHelper.readBytes(file);
		if (bytes == null) {
			return null;
		}

		final WBFirmwarePackage firmwarePackage = new WBFirmwarePackage();
		final Decoder decoder = new Decoder(bytes);
		while (decoder.remaining() > 0) {
			if (decoder.remaining() < 9) {
				log.e("fromFile truncated image header", file);
				return null;
			}
			final int flags = decoder.uint8();
			final long baseAddress = decoder.uint32();
			final long length = decoder.uint32();
			if (length > decoder.remaining()) {
				log.e("fromFile truncated image", file, length);
				return null;
			}
			final byte[] image = decoder.bytes((int) length);
			final boolean bSide = (flags & 0x01) != 0;
			final boolean encrypted = (flags & 0x02) != 0;
			if (bSide != aSide) {
				final WBFirmware firmware = new WBFirmware(image, baseAddress, encrypted);
				if (encrypted) {
					firmwarePackage.firmwareEncrypted = firmware;
				} else {
					firmwarePackage.firmwarePlain = firmware;
				}
			}
		}
		return firmwarePackage;
	}

	@Nullable
	public WBFirmware getFirmwarePlain() {
		return firmwarePlain;
	}

	@Nullable
	public WBFirmware getFirmwareEncrypted() {
		return firmwareEncrypted;
	}
}

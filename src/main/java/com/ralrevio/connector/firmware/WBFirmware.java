package com.ralrevio.connector.firmware;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * One firmware image, walked frame by frame for the firmware control point. A data frame is the
 * DATA_PACKET opcode, a packet counter (wrapping at 255) and up to 18 image bytes. From bootloader
 * command version 2 on, the image goes in blocks of BLOCK_SIZE bytes, each opened by
 * DATA_BLOCK_START (uint32 address, uint16 length) and closed by DATA_BLOCK_END (uint16 CRC16 of
 * the block); older bootloaders get the data frames alone. END_TRANSFER carries the CRC16 of the
 * whole image. All values are little endian.
 */
public class WBFirmware {

	private static final int BLOCK_SIZE = 1024;

	@NonNull
	private final byte[] image;
	private final long baseAddress;
	private final boolean encrypted;

	private int bootloadCommandVersion = 1;

	private int codePointer; // next image byte to send
	private int blockStart = -1; // start of the open block, -1 when none is open
	private int packetCount;
	private boolean ended;

	WBFirmware(@NonNull byte[] image, long baseAddress, boolean encrypted) {
		this.image = image;
		this.baseAddress = baseAddress;
		this.encrypted = encrypted;
	}

	public long ulBaseAddress() {
		return baseAddress;
	}

	/**
	 * 1 for an encrypted image, else 0.
	 */
	public byte getEncryptedByte() {
		return (byte) (encrypted ? 1 : 0);
	}

	public void setBootloadCommandVersion(int bootloadCommandVersion) {
		this.bootloadCommandVersion = bootloadCommandVersion;
	}

	public void resetCodePointer() {
		codePointer = 0;
		blockStart = -1;
		packetCount = 0;
		ended = false;
	}

	/**
	 * True until END_TRANSFER has been encoded.
	 */
	public boolean hasDataToSend() {
		return !ended;
	}

	/**
	 * Percent of the image bytes encoded so far.
	 */
	public int blockPercent() {
		return image.length == 0 ? 100 : (int) (codePointer * 100L / image.length);
	}

	/**
	 * Writes the next frame into buffer and returns its opcode.
	 */
	public byte encodeDataPacket(@NonNull ByteBuffer buffer) {
		final boolean blocks = bootloadCommandVersion >= 2;
		final Encoder encoder = new Encoder();
		final FCP_OpCode opCode;

		if (blockStart >= 0 && (codePointer == image.length || codePointer - blockStart == BLOCK_SIZE)) {
			opCode = FCP_OpCode.DATA_BLOCK_END;
			encoder.uint8(opCode.getCode());
			encoder.uint16(Decode.crc16(Arrays.copyOfRange(image, blockStart, codePointer)));
			blockStart = -1;
		} else if (codePointer == image.length) {
			opCode = FCP_OpCode.END_TRANSFER;
			encoder.uint8(opCode.getCode());
			encoder.uint16(Decode.crc16(image));
			ended = true;
		} else if (blocks && blockStart < 0) {
			opCode = FCP_OpCode.DATA_BLOCK_START;
			encoder.uint8(opCode.getCode());
			encoder.uint32(baseAddress + codePointer);
			encoder.uint16(Math.min(BLOCK_SIZE, image.length - codePointer));
			blockStart = codePointer;
		} else {
			opCode = FCP_OpCode.DATA_PACKET;
			int end = Math.min(image.length, codePointer + FCP_Packet.WF_WFCP_MAX_PACKET_PAYLOAD);
			if (blockStart >= 0) {
				end = Math.min(end, blockStart + BLOCK_SIZE);
			}
			encoder.uint8(opCode.getCode());
			encoder.uint8(packetCount++ & 0xFF);
			encoder.bytes(Arrays.copyOfRange(image, codePointer, end));
			codePointer = end;
		}

		buffer.put(encoder.toByteArray());
		return opCode.getCode();
	}

	@Override
	public String toString() {
		return "WBFirmware [size=" + image.length + " baseAddress=" + baseAddress + " encrypted=" + encrypted
				+ " bootloadCommandVersion=" + bootloadCommandVersion + "]";
	}
}

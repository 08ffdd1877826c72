package com.ralrevio.connector.packets.firmware.response;

import java.util.Arrays;

/**
 * Response to READ_DEVICE_INFO. On success the parameters are the product id (2 bytes), the
 * vendor id, the hardware version, the model number (2 bytes), the device capabilities (2 bytes)
 * and the Wahoo Blue platform; two-byte fields are read byte by byte, index 0 first. A failed
 * response leaves every field 0. Also builds the request.
 */
public class FCPR_ReadDeviceInfoPacket extends FCPR_Packet {

	private static final int PARAMS_OFFSET = 2;
	private static final int INFO_LENGTH = 9;

	private final byte[] info = new byte[INFO_LENGTH];

	/**
	 * A successful response shorter than the 9 parameter bytes throws, and Packet.create turns
	 * that into a null packet.
	 */
	public FCPR_ReadDeviceInfoPacket(byte[] pData) {
		super(Type.FCPR_ReadDeviceInfoPacket, pData);
		if (successfull()) {
			for (int i = 0; i < INFO_LENGTH; i++) {
				info[i] = pData[PARAMS_OFFSET + i];
			}
		}
	}

	public byte getProductId(int index) {
		return info[index];
	}

	public byte getVendorId() {
		return info[2];
	}

	public byte getHardwareVersion() {
		return info[3];
	}

	public byte getModelNumber(int index) {
		return info[4 + index];
	}

	public byte getDeviceCapabilities(int index) {
		return info[6 + index];
	}

	public byte getWahooBluePlatform() {
		return info[8];
	}

	@Override
	public String toString() {
		return "FCPR_ReadDeviceInfoPacket [info=" + Arrays.toString(info) + ", successfull()="
				+ successfull() + "]";
	}

	/**
	 * The request is the op code alone.
	 */
	public static byte encodeRequest() {
		return FCP_OpCode.READ_DEVICE_INFO.getCode();
	}
}

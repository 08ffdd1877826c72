package com.ralrevio.connector.packets.firmware;

import java.util.Arrays;

/**
 * Device information the device sends on its own, kept as raw bytes.
 */
public class FCP_ReadDeviceInfoPacket extends FCP_Packet {

	private final byte[] data;

	public FCP_ReadDeviceInfoPacket(byte[] pData) {
		super(Type.FCP_ReadDeviceInfoPacket);
		this.data = pData;
	}

	@Override
	public String toString() {
		return "FCP_ReadDeviceInfoPacket [data=" + Arrays.toString(data) + "]";
	}
}

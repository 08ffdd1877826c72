package com.ralrevio.connector.packets.firmware;

import java.util.Arrays;

/**
 * Self-test information the device sends on its own, kept as raw bytes.
 */
public class FCP_SelfTestInfoPacket extends FCP_Packet {

	private final byte[] data;

	public FCP_SelfTestInfoPacket(byte[] pData) {
		super(Type.FCP_SelfTestInfoPacket);
		this.data = pData;
	}

	@Override
	public String toString() {
		return "FCP_SelfTestInfoPacket [data=" + Arrays.toString(data) + "]";
	}
}

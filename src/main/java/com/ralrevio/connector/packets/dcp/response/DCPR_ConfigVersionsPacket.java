package com.ralrevio.connector.packets.dcp.response;

import java.util.Arrays;

/**
 * Response to GET_CONFIG_VERSIONS: each parameter byte is one configuration version the display
 * supports.
 */
public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

	private final int[] versions;

	public DCPR_ConfigVersionsPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_ConfigVersionsPacket, rspCode);

		// A failed response carries no versions.
		int count = successfull() ? Math.max(0, data.length - RESPONSE_PARAMS_OFFSET) : 0;
		this.versions = new int[count];
		for (int i = 0; i < count; i++) {
			versions[i] = data[RESPONSE_PARAMS_OFFSET + i] & 0xFF;
		}
	}

	public int[] getVersions() {
		return versions;
	}

	@Override
	public String toString() {
		return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()="
				+ getRspCode() + "]";
	}

	public static byte[] encodeRequest() {
		return new byte[] { DCP_OpCode.GET_CONFIG_VERSIONS.getCode() };
	}
}

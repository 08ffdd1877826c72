package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to PLAY_SOUND. Also builds the request.
 */
public class DCPR_PlaySoundPacket extends DCPR_Packet {

	public DCPR_PlaySoundPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_PlaySoundPacket, rspCode);
	}

	@Override
	public String toString() {
		return "DCPR_PlaySoundPacket [getRspCode()=" + getRspCode() + "]";
	}

	/**
	 * Names a sound of the loaded configuration by its binary key and key source, as the
	 * configuration's sound element does, followed by one option byte.
	 */
	public static byte[] encodeRequest(int binaryKey, byte sourceCode, int options) {
		return new byte[] { DCP_OpCode.PLAY_SOUND.getCode(), sourceCode, (byte) binaryKey, (byte) options };
	}
}

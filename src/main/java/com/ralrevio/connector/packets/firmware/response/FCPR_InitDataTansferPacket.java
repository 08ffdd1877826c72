package com.ralrevio.connector.packets.firmware.response;

/**
 * Response to INIT_DATA_TRANSFER. Byte 2, when present, says whether the bootloader accepts
 * encrypted images, and byte 3, when present, is its command version. Also builds the request.
 */
public class FCPR_InitDataTansferPacket extends FCPR_Packet {

	private final boolean supportsEncryptionKnown;
	private final boolean supportsEncryption;
	private final boolean bootloaderCommandVersionKnown;
	private final int bootloaderCommandVersion;

	public FCPR_InitDataTansferPacket(byte[] pData) {
		super(Type.FCPR_InitDataTansferPacket, pData);
		supportsEncryptionKnown = pData.length > WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET;
		supportsEncryption = supportsEncryptionKnown && pData[WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET] != 0;
		bootloaderCommandVersionKnown = pData.length > WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET;
		bootloaderCommandVersion = bootloaderCommandVersionKnown ? pData[WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET] & 0xFF : -1;
	}

	public boolean isSupportsEncryptionKnown() {
		return supportsEncryptionKnown;
	}

	public boolean isSupportsEncryption() {
		return supportsEncryption;
	}

	public boolean isBootloaderCommandVersionKnown() {
		return bootloaderCommandVersionKnown;
	}

	public int getBootloaderCommandVersion() {
		return bootloaderCommandVersion;
	}

	@Override
	public String toString() {
		return "FCPR_InitDataTansferPacket [supportsEncryption=" + (supportsEncryptionKnown ? supportsEncryption : "?")
				+ ", bootloaderCommandVersion=" + bootloaderCommandVersion + ", successfull()=" + successfull() + "]";
	}

	/**
	 * The op code and the image base address (32 bits, low byte first). Devices that answered the
	 * device info request also get the encrypted byte; older ones know only the 5-byte form.
	 */
	public static byte[] encodeRequest(long ulBaseAddress, byte encryptedByte, FCPR_ReadDeviceInfoPacket deviceInfoPacket) {
		final boolean withEncryption = deviceInfoPacket != null && deviceInfoPacket.successfull();
		final byte[] request = new byte[withEncryption ? 6 : 5];
		request[0] = FCP_OpCode.INIT_DATA_TRANSFER.getCode();
		request[1] = (byte) ulBaseAddress;
		request[2] = (byte) (ulBaseAddress >> 8);
		request[3] = (byte) (ulBaseAddress >> 16);
		request[4] = (byte) (ulBaseAddress >> 24);
		if (withEncryption) {
			request[5] = encryptedByte;
		}
		return request;
	}
}

package com.ralrevio.connector.packets.firmware.response;

/**
 * Response to GET_BOOTLOAD_VERSION.
 */
public class FCPR_BootloadVersionPacket extends FCPR_Packet {

	private final int bootloadVersion;

	/**
	 * Bytes 2 and 3 hold the version, low byte first, only on success. A failed or shorter
	 * response leaves -1.
	 */
	public FCPR_BootloadVersionPacket(byte[] pData) {
		super(Type.FCPR_BootloadVersionPacket, pData);
		if (successfull() && pData.length >= 4) {
			this.bootloadVersion = (pData[2] & 0xFF) | ((pData[3] & 0xFF) << 8);
		} else {
			this.bootloadVersion = -1;
		}
	}

	@Override
	public String toString() {
		return "FCPR_BootloadVersionPacket [bootloadVersion=" + bootloadVersion + ", successfull()="
				+ successfull() + "]";
	}
}

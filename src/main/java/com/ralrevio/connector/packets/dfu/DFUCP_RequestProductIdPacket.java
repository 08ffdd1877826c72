package com.ralrevio.connector.packets.dfu;

public class DFUCP_RequestProductIdPacket extends DFUCP_Packet {

	private final int productId;

	/**
	 * Bytes 0 and 1 hold the product id, low byte first. Shorter data throws, and Packet.create
	 * turns that into a null packet.
	 */
	public DFUCP_RequestProductIdPacket(byte[] pData) {
		super(Type.DFUCP_RequestProductIdPacket);
		this.productId = (pData[0] & 0xFF) | ((pData[1] & 0xFF) << 8);
	}

	@Override
	public String toString() {
		return "DFUCP_RequestProductIdPacket [mProductId=" + productId + "]";
	}
}

/*
 * Decodes a product-info reply into two unsigned little-endian 16-bit values: the product id from
 * bytes 0–1 and the hardware version from bytes 2–3. At least four bytes are needed, which
 * DFU4CP_Packet.create checks.
 */
package com.ralrevio.connector.packets.dfu4;

public class DFU4CP_RequestProductInfoPacket extends DFU4CP_Packet {
	
	private final int productId;
	private final int hardwareVersion;


	public DFU4CP_RequestProductInfoPacket(byte[] pData) {
		super(Type.DFU4CP_RequestProductInfoPacket);
								
		// little-endian unsigned 16-bit values
		this.productId = (pData[0] & 0xFF)|((pData[1] & 0xFF)<<8);
		this.hardwareVersion = (pData[2] & 0xFF)|((pData[3] & 0xFF)<<8);
	}
	
	
		/**
		 * The hardware version has no getter and appears only in toString.
		 */
		public int getProductId() {
		return productId;
	}


	@Override
	public String toString() {
		return "DFU4CP_RequestProductInfoPacket [mProductId="+productId + 
				" mHardwareVersion="+ hardwareVersion + 
				"]";
	}
}

/*
 * Decodes a DFU info reply from eight payload bytes into four unsigned little-endian 16-bit
 * fields. Only the version has a getter, and toString shows all four fields. The payload must hold
 * at least eight bytes, which DFU4CP_Packet.create checks before constructing.
 */
package com.ralrevio.connector.packets.dfu4;

public class DFU4CP_RequestDfuInfoPacket extends DFU4CP_Packet {
	
	private final int bootloaderVersion;
	private final int bootloaderVendor;
	private final int bootloaderDeviceCfg;
	private final int bootloaderRevision;
	

	public DFU4CP_RequestDfuInfoPacket(byte[] pData) {
		super(Type.DFU4CP_RequestDfuInfoPacket);
						
		// little-endian unsigned 16-bit values
		this.bootloaderVersion = (pData[0] & 0xFF)|((pData[1] & 0xFF)<<8);
		// For example, bytes 0x34, 0x12 give 0x1234 = 4660. The 0xFF mask keeps a byte such as
		// 0x80 from sign-extending into the upper bits.
		this.bootloaderVendor = (pData[2] & 0xFF)|((pData[3] & 0xFF)<<8);
		this.bootloaderDeviceCfg = (pData[4] & 0xFF)|((pData[5] & 0xFF)<<8);
		this.bootloaderRevision = (pData[6] & 0xFF)|((pData[7] & 0xFF)<<8);
	}
	

	
	public int getBootloaderInfo() {
		return bootloaderVersion;
	}


	@Override
	public String toString() {
		return "DFU4CP_RequestDfuInfoPacket [mBootLoaderVersionNumber="+bootloaderVersion + 
				" mBootLoaderVendor="+ bootloaderVendor + 
				" mBootLoaderDeviceCfg=" + bootloaderDeviceCfg +
				" mBootLoaderRevision=" + bootloaderRevision + 
				"]";
	}
}

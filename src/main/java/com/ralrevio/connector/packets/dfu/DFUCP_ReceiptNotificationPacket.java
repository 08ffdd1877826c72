package com.ralrevio.connector.packets.dfu;

import com.ralrevio.connector.util.Convert;

public class DFUCP_ReceiptNotificationPacket extends DFUCP_Packet {

	private final long reportedBytesReceived;

	/**
	 * Bytes 0 to 3 hold the count of image bytes the device has received. Shorter data throws,
	 * and Packet.create turns that into a null packet.
	 */
	public DFUCP_ReceiptNotificationPacket(byte[] pData) {
		super(Type.DFUCP_ReceiptNotificationPacket);
		this.reportedBytesReceived = Convert.decode4Bytes(pData[0], pData[1], pData[2], pData[3]);
	}

	@Override
	public String toString() {
		return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived=" + reportedBytesReceived
				+ "]";
	}
}

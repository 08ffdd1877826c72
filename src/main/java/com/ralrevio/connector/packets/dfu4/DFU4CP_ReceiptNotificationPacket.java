/*
 * Wraps a receipt notification: Convert.decode4Bytes turns the first four payload bytes into a
 * long byte count. The constructor reads without a length check, so fewer than four bytes throw;
 * DFU4CP_Packet.create guards against this.
 */
package com.ralrevio.connector.packets.dfu4;

import com.ralrevio.connector.util.Convert;

public class DFU4CP_ReceiptNotificationPacket extends DFU4CP_Packet {

	private final long reportedBytesReceived;

	public DFU4CP_ReceiptNotificationPacket(byte[] pData) {
		super(Type.DFU4CP_ReceiptNotificationPacket);
		this.reportedBytesReceived = Convert.decode4Bytes(pData[0], pData[1], pData[2], pData[3]);
	}

	public long getReportedBytesReceived() {
		return reportedBytesReceived;
	}

	@Override
	public String toString() {
		return "DFU4CP_ReceiptNotificationPacket [mReportedBytesReceived=" + reportedBytesReceived
				+ "]";
	}
}

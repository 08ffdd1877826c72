package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.codecs.Decode;

public class DFUCPR_ReportReceivedSizePacket extends DFUCPR_Packet {

	private final long reportedImageSize;

	/**
	 * Bytes 2 to 5 hold the size only on success. A failed or shorter response leaves -1.
	 */
	public DFUCPR_ReportReceivedSizePacket(byte[] pData) {
		super(Type.DFUCPR_ReportReceivedSizePacket, pData);
		if (successfull() && pData.length >= 6) {
			this.reportedImageSize = Decode.uint32(pData[2], pData[3], pData[4], pData[5]);
		} else {
			this.reportedImageSize = -1;
		}
	}

	@Override
	public String toString() {
		return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + reportedImageSize + ", getRspCode()=" + getRspCode() + "]";
	}
}

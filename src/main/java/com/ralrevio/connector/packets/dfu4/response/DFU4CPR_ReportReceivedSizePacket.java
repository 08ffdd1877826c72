/*
 * Response to a received-size query. On success with at least six bytes, Decode.uint32 combines
 * bytes 2 to 5 into the reported size as a long.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.codecs.Decode;

public class DFU4CPR_ReportReceivedSizePacket extends DFU4CPR_Packet {
	
	private final long reportedImageSize;

	public DFU4CPR_ReportReceivedSizePacket(byte[] pData) {
		super(Type.DFU4CPR_ReportReceivedSizePacket, pData);
			// Anything else stores -1, for example [0x07, 0x02] (INVALID_STATE) or a successful
			// reply of only five bytes.
			if (successfull() && pData.length >= 6) {
				this.reportedImageSize = Decode.uint32(pData[2], pData[3],pData[4],pData[5]);
			} 
			else {
				this.reportedImageSize = -1;
			}
	}
	
	public long getReportedImageSize() {
		return reportedImageSize;
	}

	@Override
	public String toString() {
		return "DFU4CPR_ReportReceivedSizePacket [mReportedImageSize="+reportedImageSize +", getRspCode()=" + getRspCode() + "]";
	}
	
	public static byte encodeRequest() {
		return DFU4CP_OpCode.REPORT_RECEIVED_SIZE.getCode();
	}
}

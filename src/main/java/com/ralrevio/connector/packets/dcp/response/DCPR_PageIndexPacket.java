package com.ralrevio.connector.packets.dcp.response;

/**
 * Response to GET_ and SET_PAGE, also built from a SET_PAGE frame the display sends itself. Also
 * builds both requests.
 */
public class DCPR_PageIndexPacket extends DCPR_Packet {

	private final int pageIndex;

	/**
	 * The page index is read at offset only on success and when present; otherwise it is -1.
	 */
	public DCPR_PageIndexPacket(byte[] data, int offset, DCPR_RspCode rspCode) {
		super(Type.DCPR_PageIndexPacket, rspCode);

		if (successfull() && data != null && data.length > offset) {
			this.pageIndex = data[offset] & 0xFF;
		} else {
			this.pageIndex = -1;
		}
	}

	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	public String toString() {
		return "DCPR_PageIndexPacket [pageIndex=" + pageIndex + ", getRspCode()=" + getRspCode() + "]";
	}

	public static byte[] encodeGetRequest() {
		return new byte[] { DCP_OpCode.GET_PAGE.getCode() };
	}

	public static byte[] encodeSetRequest(int pageIndex) {
		return new byte[] { DCP_OpCode.SET_PAGE.getCode(), (byte) pageIndex };
	}

	/**
	 * The display shows the page for timeoutSeconds (one byte), then returns to the page it
	 * showed before.
	 */
	public static byte[] encodeSetRequest(int pageIndex, int timeoutSeconds) {
		return new byte[] { DCP_OpCode.SET_PAGE.getCode(), (byte) pageIndex, (byte) timeoutSeconds };
	}
}

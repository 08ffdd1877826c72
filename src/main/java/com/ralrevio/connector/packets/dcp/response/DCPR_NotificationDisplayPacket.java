package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to GET_ and SET_NOTIFICATION_DISPLAY. Also builds both requests.
 */
public class DCPR_NotificationDisplayPacket extends DCPR_Packet {

	public static enum DCPR_NotificationFlags {

		DCPR_Notification_Popup(0x01),			// set to have notification display as a pop-up window
		DCPR_Notification_Count(0x02);			// set to enable notification count updates.

		private static final SparseArray<DCPR_NotificationFlags> flagsByCode =
				new SparseArray<DCPR_NotificationFlags>();

		static {
			for (DCPR_NotificationFlags flags : DCPR_NotificationFlags.values())
				flagsByCode.put(flags.getCode(), flags);
		}

		private final byte code;

		DCPR_NotificationFlags(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		public static DCPR_NotificationFlags fromCode(int code) {
			return flagsByCode.get(code);
		}

	}

	private final byte enabledValue;

	public DCPR_NotificationDisplayPacket(byte[] data, DCPR_RspCode rspCode) {
		super(Type.DCPR_NotificationDisplayPacket, rspCode);

		// The enabled byte is read only on success and when present. Otherwise the packet reports
		// disabled.
		if (successfull() && data != null && data.length > RESPONSE_PARAMS_OFFSET) {
			this.enabledValue = data[RESPONSE_PARAMS_OFFSET];
		} else {
			this.enabledValue = 0;
		}
	}

	public boolean isEnabled() {
		return (enabledValue != 0);
	}

	@Override
	public String toString() {
		return "DCPR_NotificationDisplayPacket [enabled=" + enabledValue
				+ ", getRspCode()=" + getRspCode() + "]";
	}

	// The second byte in the command is the number of entries, the third byte holds the option flags:
	//    if 0x01 is set - notification window will be displayed as a popup window
	//    if 0x02 is set - enable notification count updates
	// Each entry adds three bytes: the page key, the count value element key and the icon element key
	// (the value element key again if the page has no icon).
	public static byte[] encodeSetRequest(boolean enable, DisplayConfiguration displayConfiguration) {
		List<Byte> bytes = new ArrayList<Byte>();

		bytes.add(DCP_OpCode.SET_NOTIFICATION_DISPLAY.getCode());

		// Popup is set only when enabling. With enable false, no pages are read and
		// displayConfiguration is never touched.
		byte flags = enable ? DCPR_NotificationFlags.DCPR_Notification_Popup.getCode() : (byte) 0;

		// Signed byte: the count > 0 test below holds for 1 to 127 matching pages.
		byte count = 0;
				
		if (enable) {
			// Pages without a count value element add nothing. Only the first matching value and
			// icon element per page is used.
			for (DisplayPage displayPage : displayConfiguration.getPages()) {
				
				List<DisplayElement> displayElements = displayPage.findElementsWithUpdateKey("ANCS_NOTIF_COUNT.value");
				List<DisplayElement> displayIcons = displayPage.findElementsWithUpdateKey("ANCS_NOTIF_COUNT.icon");
				
				if (displayElements != null && !displayElements.isEmpty()) {
					count += 1;
					
					// Binary keys are cut down to their low byte.
					bytes.add((byte) displayPage.getBinaryKey());
					bytes.add((byte) displayElements.get(0).getBinaryKey());
					
					if (displayIcons != null && !displayIcons.isEmpty()) {
						bytes.add((byte) displayIcons.get(0).getBinaryKey());
					} else {
						bytes.add((byte) displayElements.get(0).getBinaryKey());
					}
				}
			}
		}
		
		// The count flag is set only when at least one page matched.
		flags |= count > 0 ? DCPR_NotificationFlags.DCPR_Notification_Count.getCode() : 0;

		// Flags go in at index 1, then count goes in at index 1 ahead of them, giving opcode,
		// count, flags, entries. For example, one matching page makes 6 bytes.
		bytes.add(1, flags);
		bytes.add(1, count);
		
		byte[] request = new byte[bytes.size()];

		int i = 0;
		for (Byte b : bytes) {
			request[i++] = b;
		}
		
		return request;
	}

	public static byte[] encodeGetRequest() {
        return new byte[] { DCP_OpCode.GET_NOTIFICATION_DISPLAY.getCode() };
	}
}

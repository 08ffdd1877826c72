package com.ralrevio.connector.packets.dcp;

import com.ralrevio.common.display.DisplayButtonPosition;

/**
 * Sent by the display when its state changes. The bytes after the opcode are the display state,
 * the visible page index, then the raw button levels, one bit per button.
 */
public class DCP_DisplayStatePacket extends DCP_Packet {

	private static final int PAGE_INDEX_OFFSET = 1;
	private static final int BUTTONS_OFFSET = 2;

	private final int pageIndex;
	private final int buttonLevels;

	/**
	 * Shorter data throws, and Packet.create turns that into a null packet.
	 */
	public DCP_DisplayStatePacket(byte[] data) {
		super(Type.DCP_DisplayStatePacket);
		this.pageIndex = data[PAGE_INDEX_OFFSET] & 0xFF;
		this.buttonLevels = data[BUTTONS_OFFSET] & 0xFF;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * The raw level of the button's bit. Whether a high level means pressed depends on the device.
	 */
	public boolean getButtonState(DisplayButtonPosition position) {
		final int bit;
		switch (position) {
		case NORTH_WEST:
			bit = 0x01;
			break;
		case NORTH_EAST:
			bit = 0x02;
			break;
		case SOUTH_WEST:
			bit = 0x04;
			break;
		case SOUTH_EAST:
			bit = 0x08;
			break;
		case SCREEN:
			bit = 0x10;
			break;
		default:
			return false;
		}
		return (buttonLevels & bit) != 0;
	}

	@Override
	public String toString() {
		return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonLevels=" + buttonLevels + "]";
	}
}

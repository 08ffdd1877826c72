package com.ralrevio.connector.packets.dcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_Packet;
import com.ralrevio.connector.packets.dcp.response.DCPR_PageIndexPacket;

/**
 * Base for display-control packets. create() reads one opcode byte and passes the bytes after it
 * to the matching packet type.
 */
public abstract class DCP_Packet extends Packet {
	
	private static final Logger log = new Logger("DCP_Packet");

	public static enum DCP_OpCode {
		
		NULL(0x00),
		
		RESPONSE(0x09),					// Generic response to SET_* commands
		
		DISPLAY_STATE(0x01),			// Set the power state of the display
		GET_DISPLAY_STATE(0x04),		// Get the power state of the display
		SET_BACKLIGHT(0x02),			// Set backlight state
		GET_BACKLIGHT(0x05),			// Get backlight state
		SET_PAGE(0x03),					// Show the designated page
		GET_PAGE(0x06),					// Get the currently visible page
		SET_DATE(0x07),					// Set date and time
		GET_DATE(0x08),					// Get the current date and time
		SET_COLOR_INVERTED(0x0A),		// Set color inversion option
		GET_COLOR_INVERTED(0x0B),		// Get color inversion option
		GET_CONFIG_VERSIONS(0x0C),		// Get version numbers for current config files on the display
		SET_AUTO_PAGE_SCROLL(0x0D),		// Enable/disable automatic page scrolling
		SET_DATE_DISPLAY_OPTIONS(0x0E), // Set options for how the date/time is displayed
		GET_DATE_DISPLAY_OPTIONS(0x0F), // Get options for how the date/time is displayed
		SET_SLEEP_ON_DISCONNECT(0x10),	// Set option to power down the display when the bluetooth 
										// connection is lost
		GET_SLEEP_ON_DISCONNECT(0x11),	// Get state of option to power down display when bluetooth 
										// connection is lost
		
		PLAY_SOUND(0x12),

		SET_NOTIFICATION_DISPLAY(0x13),
		
		GET_NOTIFICATION_DISPLAY(0x14);
		
		private final byte code;
		
		DCP_OpCode(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() { 
			return code;
		}
		
		/**
		 * Keyed by the signed byte code. Every code here is below 0x80, so the keys match the
		 * unsigned values from uint8().
		 */
		private static final SparseArray<DCP_OpCode> codesByValue = new SparseArray<DCP_OpCode>();

		static {
			DCP_OpCode[] codes = DCP_OpCode.values();
			for (DCP_OpCode code : codes) {
				codesByValue.put(code.getCode(), code);
			}
		}

		/**
		 * Returns null for a value with no opcode, including 0x80 and above.
		 */
		public static DCP_OpCode fromCode(int val) {
			return codesByValue.get(val);
		}

	}
	
	protected DCP_Packet(Type packetType) {
		super(packetType);
	}

	public static DCP_Packet create(Decoder decoder) {
		DCP_Packet packet = null;
		
		DCP_OpCode opCode = DCP_OpCode.fromCode(decoder.uint8());
		// The rest is copied before the null check, so the decoder is used up even when the opcode
		// is unknown.
		byte[] data = decoder.copyRemaining();
		
		if (opCode == null) {
			log.e("create unexpected DCP op code", opCode);
			return null;
		}
		
		switch (opCode) {
		
		case DISPLAY_STATE :
			packet = new DCP_DisplayStatePacket(data);
			break;

		case SET_PAGE :
			// Takes the page index from offset 1 of the bytes after the opcode and records
			// SUCCESS, since this frame carries no response code.
			packet = new DCPR_PageIndexPacket(data, 1, DCPR_Packet.DCPR_RspCode.SUCCESS);
			break;
		
		case RESPONSE : 
			// May return null when the response is too short or its opcode has no response type.
			packet = DCPR_Packet.create(data);
			break;
			
		// Any other opcode yields null.
		default :
			log.e("create unexpected DCP op code", opCode);
			break;
		}
		
		return packet;
	}
	
}

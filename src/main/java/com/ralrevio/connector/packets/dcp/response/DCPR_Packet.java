/*
 * Turns the body of a display RESPONSE frame into a typed result. Byte 0 repeats the op code of
 * the command being answered, byte 1 holds the result code, and op-code-specific parameters
 * follow. create reads both header bytes and picks a subclass by op code. Each subclass gets the
 * whole array and the decoded result code.
 */
package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

public class DCPR_Packet extends DCP_Packet {
	
	private static final Logger log = new Logger("DCPR_Packet");
	
	/**
	 * Offsets into the response body. Subclasses index the same array with them, so they must
	 * match the frame layout.
	 */
	protected static final byte RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final byte RESPONSE_ERROR_OFFSET = 1;
	
	/**
	 * Parameters start after the echoed op code and the result code, so subclasses read from index
	 * 2.
	 */
	protected static final byte RESPONSE_PARAMS_OFFSET = 2;

	public static enum DCPR_RspCode {
		
		// If the command is recognized but not supported by the unit (ex. Get Display State command sent to a unit 
		// without a display).
		NOT_SUPPORTED(0x03),
		
		RESERVED(0x00),	
		
		// Tells the user the operation was performed successfully.
		SUCCESS(0x01),	
		// If the command opcode was not recognised.
		UNKNOWN_OPCODE(0x02),	
		// Cause of error is not listed above.
		UNSPECIFIED_ERROR(0x04);
		
		private final byte code;
		
		DCPR_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		} 
	
		private static final SparseArray<DCPR_RspCode> codesByValue = new SparseArray<DCPR_RspCode>();

		static {
			for (DCPR_RspCode code : DCPR_RspCode.values()) {
				codesByValue.put(code.getCode(), code);
			}
		}

		/**
		 * Any byte not in the table, such as 0x07, maps to UNSPECIFIED_ERROR, so callers never get
		 * null here.
		 */
		public static DCPR_RspCode fromCode(byte val) {
			DCPR_RspCode response = codesByValue.get(val);
			return response == null ? DCPR_RspCode.UNSPECIFIED_ERROR : response;
		}

	}
	
	private final DCPR_RspCode rspCode;
	
	protected DCPR_Packet(Type packetType, DCPR_RspCode rspCode) {
		super(packetType);
		this.rspCode = rspCode;
	}

	/**
	 * Only SUCCESS counts; DCPR_NotificationDisplayPacket, for example, reads its parameter byte
	 * only when this returns true.
	 */
	public boolean successfull() {
		return rspCode == DCPR_RspCode.SUCCESS;
	}
	
	public DCPR_RspCode getRspCode() {
		return rspCode;
	}
	
	public static DCPR_Packet create(byte[] data) {
		DCPR_Packet packet;

		// Both header bytes must be present: an empty or one-byte array fails because its length
		// is at most 1.
		if (data == null || data.length <= RESPONSE_ERROR_OFFSET) {
			log.e("create DCPR packet too short", data == null ? 0 : data.length);
			return null;
		}

		// The byte is sign-extended to int. No op code is above 0x7F, so a byte of 0x80 or more
		// gives null and is rejected below.
		final DCP_OpCode opCode = DCP_OpCode.fromCode(data[RESPONSE_TO_OPCODE_OFFSET]);
		final DCPR_RspCode rspCode = DCPR_RspCode.fromCode(data[RESPONSE_ERROR_OFFSET]);
		
		if (opCode == null) {
			log.e("create unexpected DCPR op code", opCode);
			return null;
		}
		
		// Page responses pass the params offset explicitly. DCP_Packet.create builds the same
		// class with offset 1 for a SET_PAGE frame that arrives outside a response.
		switch (opCode) {
		case SET_PAGE : 
		case GET_PAGE :
			packet = new DCPR_PageIndexPacket(data, RESPONSE_PARAMS_OFFSET, rspCode);
			break;
			
		default:
			packet = null;
		}
		
		// This switch runs only when the first one produced nothing. Op codes handled in neither
		// switch, such as DISPLAY_STATE or RESPONSE itself, are logged and yield null.
		if (packet == null)
		switch (opCode) {
		
		case SET_BACKLIGHT:
		case GET_BACKLIGHT:
			packet = new DCPR_BacklightPacket(data, rspCode);
			break;
		case SET_COLOR_INVERTED:
		case GET_COLOR_INVERTED:
			packet = new DCPR_ColorInvertedPacket(data, rspCode);
			break;
		case SET_DATE:
		case GET_DATE:
			packet = new DCPR_DatePacket(data, rspCode);
			break;
		case SET_DATE_DISPLAY_OPTIONS:
		case GET_DATE_DISPLAY_OPTIONS:
			packet = new DCPR_DateDisplayOptionsPacket(data, rspCode);
			break;
		case GET_CONFIG_VERSIONS:
			packet = new DCPR_ConfigVersionsPacket(data, rspCode);
			break;
		case SET_AUTO_PAGE_SCROLL:
			packet = new DCPR_AutoPageScrollPacket(data, rspCode);
			break;
		case SET_SLEEP_ON_DISCONNECT:
			packet = new DCPR_SleepOnDisconnectPacket(data, rspCode);
			break;
			
		case PLAY_SOUND :
			packet = new DCPR_PlaySoundPacket(data, rspCode);
			break;
			
		case GET_NOTIFICATION_DISPLAY :
		case SET_NOTIFICATION_DISPLAY :
			packet = new DCPR_NotificationDisplayPacket(data, rspCode);
			break;
			
		default :
			log.e("create unexpected DCPR op code", opCode);
			packet = null;
			break;
			
		}
		
		return packet;
	}
	
	
}

/*
 * Base for responses whose payload holds the opcode being answered at byte 0, the result code at
 * byte 1 and any parameters from byte 2. create rejects null or payloads shorter than two bytes,
 * then picks a subclass from byte 0. Each subclass constructor stores the result code through this
 * class. Opcodes that are not command responses are logged and give null.
 */
package com.ralrevio.connector.packets.dfu4.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;

/**
 * Response acknowledging an issued DFU4CP command.
 */
public abstract class DFU4CPR_Packet extends DFU4CP_Packet {

	private static final Logger log = new Logger("DFU4CPR_Packet");

	public static enum DFU4CPR_RspCode {
		NULL((byte) 0x00),
		SUCCESS((byte) 0x01),
		INVALID_STATE((byte) 0x02),
		NOT_SUPPORTED((byte) 0x03),
		SIZE_EXCEEDS_LIMIT((byte) 0x04),
		CRC_ERROR((byte) 0x05),
		OPERATION_FAILED((byte) 0x06),
		UNSPECIFIED_ERROR((byte) 0xFF);

		private final byte code;

		private DFU4CPR_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		private static final DFU4CPR_RspCode[] codes = values();

		/**
		 * Compares byte with byte, so 0xFF finds UNSPECIFIED_ERROR. Unmatched bytes such as 0x07
		 * also map to UNSPECIFIED_ERROR, never NULL, and count as unsuccessful.
		 */
		public static DFU4CPR_RspCode fromCode(byte code) {
			for (DFU4CPR_RspCode fcp : codes) {
				if (fcp.getCode() == code) {
					return fcp;
				}
			}
			return UNSPECIFIED_ERROR;
		}
	}

	protected static final int DFU4CP_RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final int DFU4CP_RESPONSE_CODE_OFFSET = 1;
	protected static final int DFU4CP_RESPONSE_PARAMS_OFFSET = 2;

	private final DFU4CPR_RspCode rspCode;

	/**
	 * Reads byte 1 without a check, so direct callers must pass at least two bytes, as create
	 * does.
	 */
	public DFU4CPR_Packet(Type pType, byte[] pData) {
		super(pType);
		this.rspCode = DFU4CPR_RspCode.fromCode(pData[DFU4CP_RESPONSE_CODE_OFFSET]);
	}

	public boolean successfull() {
		return rspCode == DFU4CPR_RspCode.SUCCESS;
	}

	public DFU4CPR_RspCode getRspCode() {
		return rspCode;
	}

	public static DFU4CPR_Packet create(byte[] pData) {
		// For example, a one-byte payload [0x01] fails here, since index 1 would be out of range.
		if (pData == null || pData.length <= DFU4CP_RESPONSE_CODE_OFFSET) {
			log.e("create packet too short");
			return null;
		}
		// The byte widens to int with its sign, so any byte from 0x80 upward becomes negative and
		// maps to NULL.
		final DFU4CP_OpCode opCode = DFU4CP_OpCode.fromCode(pData[DFU4CP_RESPONSE_TO_OPCODE_OFFSET]);
		switch (opCode) {
		case NULL:
			break; // INVALID!
		case START_DFU:
			return new DFU4CPR_StartDfuPacket(pData);
		case INIT_DFU_PARAMS:
			return (DFU4CPR_Packet) new DFU4CPR_InitDfuParamsPacket(pData);			
		case RECEIVE_FIRMWARE_IMAGE:
			return new DFU4CPR_RecieveFirmwareImagePacket(pData);
		case VALIDATE_FIRMWARE:
			return new DFU4CPR_ValidateFirmwarePacket(pData);
		case REPORT_RECEIVED_SIZE:
			return  (DFU4CPR_Packet) new DFU4CPR_ReportReceivedSizePacket(pData);
		case RECEIPT_NOTIFICATION:
			break; // not a response
		case RESPONSE_CODE:
			break; // INVALID
		case REQUEST_DFU_INFO:
			break; // INVALID
		case REQUEST_PRODUCT_INFO:
			break; // INVALID!
		case EXIT_DFU:
			break; // INVALID			
		}

		// Every case that breaks ends here; the switch has no default but lists each enum
		// constant.
		log.e("create unexpected FCPR op code", opCode);
		return null;
	}
}

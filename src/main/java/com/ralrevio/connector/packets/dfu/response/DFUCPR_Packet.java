/*
 * Decodes the device's answer to a DFU control command: byte 0 names the op code being answered,
 * byte 1 holds the response code and any parameters start at byte 2. create checks the length,
 * then picks the subclass by op code; each subclass constructor passes the frame to the base
 * constructor, which maps byte 1 to a DFUCPR_RspCode, and may read more parameters itself. For op
 * codes it does not handle, create logs and returns null.
 */
package com.ralrevio.connector.packets.dfu.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;

/**
 * Response acknowledging an issued DFUCP command.
 */
public abstract class DFUCPR_Packet extends DFUCP_Packet {

	private static final Logger log = new Logger("DFUCPR_Packet");

	/**
	 * Unknown codes map to UNSPECIFIED_ERROR, so they count as failures.
	 */
	public static enum DFUCPR_RspCode {
		NULL((byte) 0x00),
		SUCCESS((byte) 0x01),
		INVALID_STATE((byte) 0x02),
		NOT_SUPPORTED((byte) 0x03),
		SIZE_EXCEEDS_LIMIT((byte) 0x04),
		CRC_ERROR((byte) 0x05),
		OPERATION_FAILED((byte) 0x06),
		UNSPECIFIED_ERROR((byte) 0xFF);

		private final byte code;

		private DFUCPR_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * values() returns a fresh array on each call, so caching it once keeps fromCode from
		 * allocating on every lookup.
		 */
		private static final DFUCPR_RspCode[] codes = values();

		/**
		 * A linear scan over the cached values, for example 0x05 gives CRC_ERROR, while 0x00 gives
		 * NULL, which is not a success either.
		 */
		public static DFUCPR_RspCode fromCode(byte code) {
			for (DFUCPR_RspCode fcp : codes) {
				if (fcp.getCode() == code) {
					return fcp;
				}
			}
			return UNSPECIFIED_ERROR;
		}
	}

	protected static final int DFUCP_RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final int DFUCP_RESPONSE_CODE_OFFSET = 1;
	protected static final int DFUCP_RESPONSE_PARAMS_OFFSET = 2;

	private final DFUCPR_RspCode rspCode;

	/**
	 * pData must hold at least two bytes or the index throws; create checks this, but direct
	 * callers must ensure it themselves.
	 */
	public DFUCPR_Packet(Type pType, byte[] pData) {
		super(pType);
		this.rspCode = DFUCPR_RspCode.fromCode(pData[DFUCP_RESPONSE_CODE_OFFSET]);
	}

	/**
	 * Only SUCCESS counts; NULL, the error codes and unknown codes all report false.
	 */
	public boolean successfull() {
		return rspCode == DFUCPR_RspCode.SUCCESS;
	}

	public DFUCPR_RspCode getRspCode() {
		return rspCode;
	}

	public static DFUCPR_Packet create(byte[] pData) {
		// Every subclass constructor reads byte 1, so at least two bytes are needed.
		if (pData == null || pData.length <= DFUCP_RESPONSE_CODE_OFFSET) {
			log.e("create packet too short");
			return null;
		}
		// Byte 0 echoes the command's op code, which is how a response is matched to the request
		// it answers.
		final DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(pData[DFUCP_RESPONSE_TO_OPCODE_OFFSET]);
		switch (opCode) {
		case START_DFU:
			return new DFUCPR_StartDfuPacket(pData);
		case INIT_DFU_PARAMS:
			return new DFUCPR_InitDfuParamsPacket(pData);
		case RECEIVE_FIRMWARE_IMAGE:
			return new DFUCPR_RecieveFirmwareImagePacket(pData);
		case VALIDATE_FIRMWARE:
			return new DFUCPR_ValidateFirmwarePacket(pData);
		case REPORT_RECEIVED_SIZE:
			return new DFUCPR_ReportReceivedSizePacket(pData);
		default:
			// The other op codes are never answered with a response code.
			break;
		}

		log.e("create unexpected DFUCPR op code", opCode);
		return null;
	}
}

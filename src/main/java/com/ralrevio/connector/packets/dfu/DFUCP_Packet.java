/*
 * Parses a control-point packet by reading one unsigned opcode byte from the decoder, copying the
 * bytes after it, and handing that payload to a subclass constructor or to the response parser.
 * Only the product-id request, the receipt notification and the response code are passed on. Every
 * other opcode, and any unknown byte mapped to NULL, makes create return null.
 */
package com.ralrevio.connector.packets.dfu;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;

public abstract class DFUCP_Packet extends Packet {

	public DFUCP_Packet(Packet.Type pType) {
		super(pType);
	}

	public static enum DFUCP_OpCode {
		NULL((byte) 0),

		START_DFU((byte) 1),
		INIT_DFU_PARAMS((byte) 2),
		RECEIVE_FIRMWARE_IMAGE((byte) 3),
		VALIDATE_FIRMWARE((byte) 4),
		ACTIVATE_AND_RESET((byte) 5),
		RESET_SYSTEM((byte) 6),
		REPORT_RECEIVED_SIZE((byte) 7),
		RECEIPT_NOTIFICATION_REQUEST((byte) 8),

		RESPONSE_CODE((byte) 16),
		RECEIPT_NOTIFICATION((byte) 17),

		REQUEST_PRODUCT_ID((byte) 48),
		EXIT_DFU((byte) 49),
		HARD_RESET((byte) 50);

		private final byte code;

		private DFUCP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Cached once because values() builds a new array on each call, and fromCode scans this
		 * array on every parse.
		 */
		private static final DFUCP_OpCode[] codes = values();

		/**
		 * Linear scan comparing the int argument with each byte code. For example, 48 gives
		 * REQUEST_PRODUCT_ID, while 9 or 200 match nothing and give NULL instead of throwing.
		 */
		public static DFUCP_OpCode fromCode(int code) {
			for (DFUCP_OpCode fcp : codes) {
				if (fcp.getCode() == code) {
					return fcp;
				}
			}
			return NULL;
		}
	}

	protected static final int DFUCP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;

	public static DFUCP_Packet create(Decoder pDecoder) {
		final DFUCP_OpCode opCode = DFUCP_OpCode.fromCode(pDecoder.uint8());
		final byte[] remaining = pDecoder.copyRemaining();

		switch (opCode) {
		case START_DFU:
			break;
		case INIT_DFU_PARAMS:
			break;
		case RECEIVE_FIRMWARE_IMAGE:
			break;
		case VALIDATE_FIRMWARE:
			break;
		case ACTIVATE_AND_RESET:
			break;
		case RESET_SYSTEM:
			break;
		case REQUEST_PRODUCT_ID:
			return new DFUCP_RequestProductIdPacket(remaining);
		case EXIT_DFU:
			break;
		case HARD_RESET:
			break;

		case REPORT_RECEIVED_SIZE:
			break;
		case RECEIPT_NOTIFICATION_REQUEST:
			break;

		case RECEIPT_NOTIFICATION:
			return new DFUCP_ReceiptNotificationPacket(remaining);
		case RESPONSE_CODE:
			return DFUCPR_Packet.create(remaining);

		case NULL:
		default:
			break;
		}

		// Recognised opcodes that have no packet class also end here, so callers must handle null.
		return null;
	}
}

/*
 * Parses a control-point packet of this second variant. One unsigned opcode byte is read from the
 * decoder, the rest is copied, and the opcode picks a packet class. The DFU-info request, the
 * product-info request and the receipt notification are built only when the payload holds enough
 * bytes for their fixed fields, and response-code packets go to the response parser. Any other
 * opcode, an unknown byte mapped to NULL, or a short payload yields null. Each code enum maps raw
 * bytes to constants by scanning a cached values() array.
 */
package com.ralrevio.connector.packets.dfu4;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;

public abstract class DFU4CP_Packet extends Packet {

	public DFU4CP_Packet(Packet.Type pType) {
		super(pType);
	}

	// Op Code
	// ===============
	// 0(0x00): NULL
	// 1(0x01): START_DFU
	// 2(0x02): INIT_DFU_PARAMS
	// 3(0x03): RECEIVE_FIRMWARE_IMAGE
	// 4(0x04): VALIDATE_FIRMWARE
	// 5(0x05): ACTIVATE_AND_RESET
	// 6(0x06): RESET_SYSTEM
	// 7(0x07): ReportReceived Image Size
	// 8(0x08): PacketRequest Notification
	// 48(0x30) DFU Info Packet Opcode
	// 49(0x31) Product Info Request Opcode
	// 16(0x10): RESPONSE_CODE
	// 17(0x11): PACKET_RECEIPT_NOTIFICATION
	// 50(0x32) Exit DFU mode packet

	public static enum DFU4CP_OpCode {
		NULL((byte) 0),

		START_DFU((byte) 1),
		INIT_DFU_PARAMS((byte) 2),
		RECEIVE_FIRMWARE_IMAGE((byte) 3),
		VALIDATE_FIRMWARE((byte) 4),
		ACTIVATE_AND_RESET((byte) 5),
		RESET_SYSTEM((byte) 6),
		REPORT_RECEIVED_SIZE((byte) 7),
		RECEIPT_NOTIFICATION_REQUEST((byte) 8),
		REQUEST_DFU_INFO((byte) 48),
		REQUEST_PRODUCT_INFO((byte) 49),
		EXIT_DFU((byte) 50),

		RESPONSE_CODE((byte) 16),
		RECEIPT_NOTIFICATION((byte) 17);

		private final byte code;

		private DFU4CP_OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		private static final DFU4CP_OpCode[] codes = values();

		public static DFU4CP_OpCode fromCode(int code) {
			for (DFU4CP_OpCode fcp : codes) {
				if (fcp.getCode() == code) {
					return fcp;
				}
			}
			return NULL;
		}
	}

	/**
	 * Request codes carried as a byte; the value 0x03 of SD_AND_BL equals SD (0x01) OR BL (0x02).
	 */
	public static enum DFU4CP_ReqCode {
		NULL((byte) 0x00),
		REQ_OP_CODE_SD((byte) 0x01),
		REQ_OP_CODE_BL((byte) 0x02),
		REQ_OP_CODE_SD_AND_BL((byte) 0x03),
		REQ_OP_CODE_APP((byte) 0x04);

		private final byte code;

		private DFU4CP_ReqCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

		private static final DFU4CP_ReqCode[] codes = values();

		/**
		 * Unknown codes such as 0x05 fall back to NULL.
		 */
		public static DFU4CP_ReqCode fromCode(int code) {
			for (DFU4CP_ReqCode fcp : codes) {
				if (fcp.getCode() == code) {
					return fcp;
				}
			}
			return NULL;
		}
	}

	protected static final int DFU4CP_RECEIPT_NOTIFICATION_PARAMS_OFFSET = 0;

	public static DFU4CP_Packet create(Decoder pDecoder) {
		final DFU4CP_OpCode opCode = DFU4CP_OpCode.fromCode(pDecoder.uint8());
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
		case REQUEST_DFU_INFO:
			// Eight bytes are the four 16-bit fields the constructor reads without a bounds check,
			// so a shorter payload returns null here instead of throwing there.
			if (remaining.length >= 8) {
				return new DFU4CP_RequestDfuInfoPacket(remaining);
			}
			break;
		case REQUEST_PRODUCT_INFO:
			// Four bytes cover the two 16-bit fields that the constructor reads unchecked.
			if (remaining.length >= 4) {
				return new DFU4CP_RequestProductInfoPacket(remaining);
			}
			break;
		case EXIT_DFU:
			break;
		case REPORT_RECEIVED_SIZE:
			break;
		case RECEIPT_NOTIFICATION_REQUEST:
			break;

		case RECEIPT_NOTIFICATION:
			// The constructor reads bytes 0 to 3 unchecked, so fewer than four bytes give null.
			if (remaining.length >= 4) {
				return new DFU4CP_ReceiptNotificationPacket(remaining);
			}
			break;
		case RESPONSE_CODE:
			// The response parser does its own length check and may also return null.
			return DFU4CPR_Packet.create(remaining);

		case NULL:
		default:
			break;
		}

		return null;
	}
}

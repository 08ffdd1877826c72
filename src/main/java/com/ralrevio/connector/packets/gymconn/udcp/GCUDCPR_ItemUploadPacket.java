/*
 * Decodes responses to item-upload requests, and the opcode of the request being answered picks
 * which fields are read. It also builds the request bytes for begin, send-chunk, finish, cancel
 * and processing-status. Fields the chosen opcode does not carry stay at -1 or null, so callers
 * should read only those that fit getOpCode(). The finish request carries the length and CRC16 of
 * the item's complete upload data, and GCUDCP_UploadErrorCode turns the error byte in responses
 * into constants.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEItemType;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadItem;
import com.ralrevio.connector.data.BTLEDataStream;

public class GCUDCPR_ItemUploadPacket extends GCUDCPR_Packet {

	@NonNull
	private final GCUDCP_OpCode opCode;

	// BEGIN_UPLOAD/FINISH_UPLOAD/CANCEL_UPLOAD
	@Nullable
	private final FEItemType itemType;

	// BEGIN_UPLOAD/FINISH_UPLOAD/SEND_UPLOAD_CHUNK responses
	@Nullable
	private final GCUDCP_UploadErrorCode uploadErrorCode;

	// SEND_UPLOAD_CHUNK response
	private final int seqNumber;

	// REQUEST_UPLOAD_PROCESSING_STATUS response
	private final int processingProgress;
	private final int fatalUploadIssues;
	private final int warningUploadIssues;

	/**
	 * Throws PacketDecodingError for an unknown item type or error code, and for opcodes that do
	 * not belong to item upload.
	 */
	protected GCUDCPR_ItemUploadPacket(@NonNull GCUDCP_OpCode gcUDCP_OpCode, @NonNull GCUDCP_RspCode rspCode, @NonNull Decoder decoder) throws PacketDecodingError {
		super(Type.GCUDCPR_ItemUploadPacket, rspCode);

		this.opCode = gcUDCP_OpCode;

		// These defaults stay in place for fields the answered opcode does not carry, such as
		// seqNumber on a begin-upload response.
		FEItemType itemType = null;
		GCUDCP_UploadErrorCode uploadErrorCode = null;
		int seqNumber = -1;
		int processingProgress = -1;
		int fatalUploadIssues = -1;
		int warningUploadIssues = -1;

		switch (this.opCode) {
		case BEGIN_UPLOAD:
		case FINISH_UPLOAD:
			// Uint16 FE Item Type
			int feItemType = decoder.uint16();
			itemType = FEItemType.fromCode(feItemType);
			if (itemType == null) {
				throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid FEItemType " + feItemType);
			}

			// Uint8 Error Code
			int uploadErrorCodeInt = decoder.uint8();
			uploadErrorCode = GCUDCP_UploadErrorCode.fromCode(uploadErrorCodeInt);
			if (uploadErrorCode == null) {
				throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid GCUDCP_UploadErrorCode " + uploadErrorCodeInt);
			}
			break;

		// A cancel response carries the item type but no error code, so uploadErrorCode stays
		// null.
		case CANCEL_UPLOAD:
			// Uint16 FE Item Type
			feItemType = decoder.uint16();
			itemType = FEItemType.fromCode(feItemType);
			if (itemType == null) {
				throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid FEItemType " + feItemType);
			}
			break;

		case SEND_UPLOAD_CHUNK:
			// Uint8 Chunk Seq Num
			seqNumber = decoder.uint8();

			// Uint8 Error Code
			uploadErrorCodeInt = decoder.uint8();
			uploadErrorCode = GCUDCP_UploadErrorCode.fromCode(uploadErrorCodeInt);
			if (uploadErrorCode == null) {
				throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid uploadErrorCode " + uploadErrorCodeInt);
			}
			break;

		case REQUEST_UPLOAD_PROCESSING_STATUS:
			// Uint8 Processing Progress
			// Uint8 Fatal Upload Issues
			// Uint8 Warning Upload Issues
			processingProgress = decoder.uint8();
			fatalUploadIssues = decoder.uint8();
			warningUploadIssues = decoder.uint8();
			break;
		// These opcodes are answered by other response packets, so seeing one here is a decoding
		// error.
		case BEGIN_UPLOAD_ISSUES_FETCH:
		case CANCEL_UPLOAD_ISSUES_FETCH:
		case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
		case UPDATE_USER_INFO:
		case NONE:
			throw new PacketDecodingError("GCUDCPR_ItemUploadPacket invalid opCode " + opCode);
		}

		this.itemType = itemType;
		this.uploadErrorCode = uploadErrorCode;
		this.seqNumber = seqNumber;
		this.processingProgress = processingProgress;
		this.fatalUploadIssues = fatalUploadIssues;
		this.warningUploadIssues = warningUploadIssues;
	}

	@Nullable
	public GCUDCP_UploadErrorCode getError() {
		return uploadErrorCode;
	}

	public int getFatalUploadIssues() {
		return fatalUploadIssues;
	}

	@Nullable
	public FEItemType getItemType() {
		return itemType;
	}

	@NonNull
	public GCUDCP_OpCode getOpCode() {
		return opCode;
	}

	public int getProcessingProgress() {
		return processingProgress;
	}

	public int getSeqNumber() {
		return seqNumber;
	}

	public int getWarningUploadIssues() {
		return warningUploadIssues;
	}

	@NonNull
	public static byte[] encodeBeginUploadReq(@NonNull FEUploadItem uploadItem) {

		// Uint8 Opcode - BEGIN_UPLOAD
		// Uint16 FE Item Type
		// Uint16 Vendor
		// Uint8 Item Format

		Encoder encoder = new Encoder();
		// The request is six bytes: opcode, two-byte item type, two-byte vendor code and one-byte
		// format ID.
		encoder.uint8(GCUDCP_OpCode.BEGIN_UPLOAD.getCode());
		encoder.uint16(uploadItem.getItemType().getCode());
		encoder.uint16(uploadItem.getVendor().getCode());
		encoder.uint8(uploadItem.getItemFormatID());

		return encoder.toByteArray();
	}

	/**
	 * Cancel is a lone opcode byte with no payload.
	 */
	public static byte encodeCancelReq() {

		// Uint8 Opcode - CANCEL_UPLOAD

		return (byte) GCUDCP_OpCode.CANCEL_UPLOAD.getCode();
	}

	public static byte[] encodeFinishUploadReq(@NonNull FEUploadItem uploadItem) {

		// Uint8 Opcode - FINISH_UPLOAD
		// Uint16 FE Item Type
		// Uint32 Uploaded Length
		// Uint16 CRC

		long uploadLength = uploadItem.getUploadData().length;
		int crc = BTLEDataStream.computeCRC16(uploadItem.getUploadData());

		Encoder encoder = new Encoder();
		encoder.uint8(GCUDCP_OpCode.FINISH_UPLOAD.getCode());
		encoder.uint16(uploadItem.getItemType().getCode());
		encoder.uint32(uploadLength);
		encoder.uint16(crc);

		return encoder.toByteArray();
	}

	public static byte[] encodeSendChunkReq(int chunkSequenceNumber, @NonNull byte[] bytes) {

		// Uint8 Opcode - SEND_UPLOAD_CHUNK
		// Uint8 Chunk Sequence Number
		// Chunk of Bytes

		Encoder encoder = new Encoder();
		encoder.uint8(GCUDCP_OpCode.SEND_UPLOAD_CHUNK.getCode());
		// The sequence number is written as a single byte, after which the chunk bytes follow
		// unchanged.
		encoder.uint8(chunkSequenceNumber);
		encoder.bytes(bytes);

		return encoder.toByteArray();
	}

	/**
	 * The processing-status request is a lone opcode byte; its response fills processingProgress
	 * and the two issue counts.
	 */
	public static byte encodeGetUploadProcessingStatusReq() {

		// Uint8 Opcode - REQUEST_UPLOAD_PROCESSING_STATUS

		return (byte) GCUDCP_OpCode.REQUEST_UPLOAD_PROCESSING_STATUS.getCode();
	}

	/**
	 * Error byte values found in begin, finish and send-chunk responses, grouped by numeric range.
	 */
	public enum GCUDCP_UploadErrorCode {

		NONE(0x00),

		TEMPORARILY_BUSY(0x01),

		UNSUPPORTED_UPLOAD_ITEM(0x1e),
		UNSUPPORTED_UPLOAD_ITEM_FORMAT(0x1f),
		WRONG_STATE(0x20),

		NO_UPLOAD_IN_PROGRESS(0x32),
		NO_UPLOAD_IN_PROGRESS_PREV_INACTIVITY_TIMEOUT_FAIL(0x33),
		NO_UPLOAD_IN_PROGRESS_PREV_UPLOAD_TIMEOUT_FAIL(0x34),

		FAILURE_BAD_SEQ_NUM(0x3c),
		FAILURE_MAXIMUM_UPLOAD_SIZE_EXCEEDED(0x3d),
		FAILURE_INACTIVITY_TIMEOUT(0x3e),
		FAILURE_UPLOAD_TIMEOUT(0x3f),
		FAILURE_UPLOAD_ITEM_TYPE_MISMATCH(0x40),

		USER_CANCELED(0x46),

		COMPLETE_BUT_SIZE_MISMATCH(0x50),
		COMPLETE_BUT_CRC_MISMATCH(0x51),

		REMOVED_90(0x5a),
		REMOVED_91(0x5b),
		REMOVED_92(0x5c),

		INTERNAL_FAILURE_PEER_RESPONSE_SIZE(0xc8),
		INTERNAL_FAILURE_PEER_RESPONSE_MISMATCH(0xc9),
		INTERNAL_FAILURE_PEER_RESPONSE_TIMEOUT(0xca),
		INTERNAL_FAILURE_PEER_RESPONSE_BAD_SEQ_NUM(0xcb),
		INTERNAL_FAILURE_BUFFER_FULL(0xcc),
		;

		private final int code;

		GCUDCP_UploadErrorCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * fromCode returns null for any unlisted byte, and the constructor turns that null into
		 * PacketDecodingError.
		 */
		private static final @NonNull
		SparseArray<GCUDCP_UploadErrorCode> codeLookup = new SparseArray<>();

		static {
			for (GCUDCP_UploadErrorCode value : GCUDCP_UploadErrorCode.values()) {
				codeLookup.put(value.getCode(), value);
			}
		}

		public static @Nullable
		GCUDCP_UploadErrorCode fromCode(int code) {
			return codeLookup.get(code);
		}

	}

}

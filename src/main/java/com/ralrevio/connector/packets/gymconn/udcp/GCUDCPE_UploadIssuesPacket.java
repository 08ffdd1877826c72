/*
 * Decodes one upload-issues event packet from a decoder, and the event code passed in picks the
 * layout. An issue-fetched event yields an issue index and a nested issue record parsed from every
 * remaining byte. A fetching-complete event yields only a completion status. The nested
 * UploadItemIssue reads the issue location, type, level and optional additional-info bounds,
 * turning numeric codes into enums through the private switch helpers and the enum lookup tables.
 * Unknown codes and event codes meant for other packets raise PacketDecodingError, and both enums
 * resolve wire codes through SparseArray tables filled once in static blocks.
 */
package com.ralrevio.connector.packets.gymconn.udcp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEIssueLevel;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadIssueType;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadIssueTypeSimple;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint.FEUploadItemIssue;

public class GCUDCPE_UploadIssuesPacket extends GCUDCPE_Packet {

	@NonNull
	private final GCUDCP_EventCode eventCode;
	private final int issueIndex;
	@NonNull
	private final UploadIssuesPacketType uploadIssuesPacketType;
	@Nullable
	private final FEUploadItemIssue uploadItemIssue;

	public GCUDCPE_UploadIssuesPacket(@NonNull Decoder decoder, @NonNull GCUDCP_EventCode eventCode) throws PacketDecodingError {
		super(Type.GCUDCPE_UploadIssuesPacket);

		this.eventCode = eventCode;

		// These defaults stay in place when the chosen branch does not set a field, so a
		// fetching-complete packet keeps issueIndex -1 and a null uploadItemIssue.
		int issueIndex = -1;
		UploadIssuesPacketType uploadIssuesPacketType = null;
		FEUploadItemIssue uploadItemIssue = null;

		// The branches fill locals so that each final field is assigned exactly once, after the
		// switch.
		switch (this.eventCode) {
		case UPLOAD_ISSUE_FETCHED:
			// uint8 Issue Index
			// Octets Issue Details
			uploadIssuesPacketType = UploadIssuesPacketType.ISSUE;
			issueIndex = decoder.uint8();
			// All bytes after the index go to the nested parser, so the issue details are taken to
			// run to the end of the packet.
			byte[] bytes = decoder.copyRemaining();
			uploadItemIssue = new UploadItemIssue(bytes);
			break;

		case UPLOAD_ISSUE_FETCHING_COMPLETE:
			// Uint8 fetchErrorCode
			int fetchErrorCode = decoder.uint8();
			// fromCode returns null for any code other than 0, 1 or 2.
			uploadIssuesPacketType = UploadIssuesPacketType.fromCode(fetchErrorCode);
			// A completion event may report only success (0) or failure (1); code 2 maps to ISSUE
			// and is rejected here, so it throws just as an unknown code does.
			if ((uploadIssuesPacketType == null) || (uploadIssuesPacketType == UploadIssuesPacketType.ISSUE)) {
				throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket invalid fetchErrorCode " + fetchErrorCode);
			}
			break;
		// These event codes belong to other packet kinds, and rejecting them keeps a packet from
		// being built with a null packet type.
		case UPLOAD_ERROR:
		case UPLOAD_ITEM_PROCESSING_PROGRESS:
		case UPLOAD_PROCESSING_FINISHED:
		case USER_INFO_IN_EFFECT_EVENT:
		case NONE:
			throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket unexpected eventCode " + eventCode);
		}

		this.issueIndex = issueIndex;
		this.uploadIssuesPacketType = uploadIssuesPacketType;
		this.uploadItemIssue = uploadItemIssue;
	}

	@NonNull
	public GCUDCP_EventCode getEventCode() {
		return eventCode;
	}

	/**
	 * Holds -1 unless the event was an issue fetch, in which case it is the unsigned byte 0–255.
	 */
	public int getIssueIndex() {
		return issueIndex;
	}

	@NonNull
	public UploadIssuesPacketType getUploadIssuesPacketType() {
		return uploadIssuesPacketType;
	}

	/**
	 * Null for fetching-complete packets, which carry no issue details.
	 */
	@Nullable
	public FEUploadItemIssue getUploadItemIssue() {
		return uploadItemIssue;
	}

	@Nullable
	private static FEIssueLevel toIssueLevel(int issueLevelCode) {
		switch (issueLevelCode) {
		case 0:
			return FEIssueLevel.WARNING;
		case 1:
			return FEIssueLevel.FATAL;
		default:
			return null;
		}
	}

	@Nullable
	private static FEUploadIssueType toUploadIssueType(int uploadIssueTypeCode) {
		switch (uploadIssueTypeCode) {
		case 0:
			return FEUploadIssueType.NO_ISSUE;
		case 1:
			return FEUploadIssueType.UNEXPECTED_OR_NOT_PERMITTED;
		case 2:
			return FEUploadIssueType.ITEM_NOT_PERMITTED;
		case 11:
			return FEUploadIssueType.MISSING_ITEM;
		case 12:
			return FEUploadIssueType.UNTERMINATED_ITEM_OR_ARRAY;
		case 13:
			return FEUploadIssueType.REQUIRED_ITEM_MISSING;
		case 21:
			return FEUploadIssueType.UNRECOGNIZED_PARAMETER_OR_SYNTAX;
		case 22:
			return FEUploadIssueType.UNRECOGNIZED_PARAMETER;
		case 23:
			return FEUploadIssueType.UNRECOGNIZED_SYNTAX;
		case 24:
			return FEUploadIssueType.UNRECOGNIZED_UNABLE_TO_PARSE_VALUE;
		case 31:
			return FEUploadIssueType.INVALID_VALUE;
		case 32:
			return FEUploadIssueType.INVALID_VALUE_MUST_NOT_BE_ZERO;
		case 33:
			return FEUploadIssueType.INVALID_VALUE_MUST_NOT_BE_NULL;
		case 34:
			return FEUploadIssueType.INVALID_VALUE_MUST_BE_INTEGER;
		case 35:
			return FEUploadIssueType.INVALID_VALUE_MUST_BE_POSITIVE_INTEGER;
		case 36:
			return FEUploadIssueType.INVALID_VALUE_MUST_BE_NUMBER;
		case 37:
			return FEUploadIssueType.INVALID_VALUE_MUST_BE_POSITIVE_NUMBER;
		case 38:
			return FEUploadIssueType.INVALID_VALUE_MUST_BE_ASCII_STRING;
		case 39:
			return FEUploadIssueType.INVALID_VALUE_UTF8_STRING;
		case 40:
			return FEUploadIssueType.INVALID_VALUE_OUT_OF_RANGE;
		case 51:
			return FEUploadIssueType.INVALID_LENGTH_OR_COUNT;
		case 52:
			return FEUploadIssueType.INVALID_LENGTH_OR_COUNT_FOR_ARRAY;
		case 53:
			return FEUploadIssueType.INVALID_LENGTH_OR_COUNT_FOR_STRING;
		}
		return null;
	}

	/**
	 * Parses the detail bytes of one fetched issue into an immutable record that callers see
	 * through FEUploadItemIssue.
	 */
	private static class UploadItemIssue implements FEUploadItemIssue {

		private final int issueLocationDataIndex;
		private final int issueLocationDataLength;
		@NonNull
		private final FEUploadIssueType uploadIssueType;
		@NonNull
		private final FEUploadIssueTypeSimple uploadIssueTypeSimple;
		@NonNull
		private final FEIssueLevel issueLevel;

		// Additional info
		@Nullable
		private final Integer additionalInfoMinimumValue;
		@Nullable
		private final Integer additionalInfoMaximumValue;
		@Nullable
		private final Integer additionalInfoMinimumLength;
		@Nullable
		private final Integer additionalInfoMaximumLength;

		/**
		 * At least five bytes must precede the optional additional info: two for the location
		 * index, then one each for location length, issue type and level.
		 */
		public UploadItemIssue(@NonNull byte[] bytes) throws PacketDecodingError {

			// Uint16 Issue-location Data Index
			// Uint8 Issue-location Data Length
			// Uint8 Upload Issue Type
			// Uint8 Issue Level
			// Uint8 Additional Info Type
			// Additional Info Value(s)

			Decoder decoder = new Decoder(bytes);
			issueLocationDataIndex = decoder.uint16();
			issueLocationDataLength = decoder.uint8();
			// Uint8 Upload Issue Type
			int uploadIssueTypeCode = decoder.uint8();
			FEUploadIssueType uploadIssueType = toUploadIssueType(uploadIssueTypeCode);
			if (uploadIssueType == null) {
				throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect uploadIssueTypeCode " + uploadIssueTypeCode);
			}
			this.uploadIssueType = uploadIssueType;

			// Only code 0 keeps this default, because every other code that gets this far has
			// already been mapped by toUploadIssueType.
			FEUploadIssueTypeSimple uploadIssueTypeSimple = FEUploadIssueTypeSimple.NO_ISSUE;

			// Groups the detailed code into a coarse category by range; for example, 37 falls in
			// 31–50 and gives INVALID_VALUE, and 52 falls in 51–60 and gives
			// INVALID_LENGTH_OR_COUNT.
			if ((1 <= uploadIssueTypeCode) && (uploadIssueTypeCode <= 10)) {
				uploadIssueTypeSimple = FEUploadIssueTypeSimple.UNEXPECTED_NOT_PERMITTED;
			} else if ((11 <= uploadIssueTypeCode) && (uploadIssueTypeCode <= 20)) {
				uploadIssueTypeSimple = FEUploadIssueTypeSimple.MISSING_ITEM;
			} else if ((21 <= uploadIssueTypeCode) && (uploadIssueTypeCode <= 30)) {
				uploadIssueTypeSimple = FEUploadIssueTypeSimple.UNRECOGNIZED_PARAMETER_OR_SYNTAX;
			} else if ((31 <= uploadIssueTypeCode) && (uploadIssueTypeCode <= 50)) {
				uploadIssueTypeSimple = FEUploadIssueTypeSimple.INVALID_VALUE;
			} else if ((51 <= uploadIssueTypeCode) && (uploadIssueTypeCode <= 60)) {
				uploadIssueTypeSimple = FEUploadIssueTypeSimple.INVALID_LENGTH_OR_COUNT;
			}

			this.uploadIssueTypeSimple = uploadIssueTypeSimple;

			// Uint8 Issue Level
			int issueLevelCode = decoder.uint8();
			FEIssueLevel issueLevel = toIssueLevel(issueLevelCode);
			if (issueLevel == null) {
				throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect issueLevelCode " + issueLevelCode);
			}
			this.issueLevel = issueLevel;

			// Additional info
			if (decoder.remaining() > 0) {
				// Uint8 Additional Info Type
				int additionalInfo = decoder.uint8();
				UploadIssueAdditionalInfoType additionalInfoType = UploadIssueAdditionalInfoType.fromCode(additionalInfo);
				if (additionalInfoType == null) {
					throw new PacketDecodingError("GCUDCPE_UploadIssuesPacket incorrect additionalInfo " + additionalInfo);
				}
				// Every branch must assign all four final fields; each kind fills only the bounds
				// it carries and nulls the rest.
				switch (additionalInfoType) {
				case LEN_RANGE:
					// Uint16 Minimum Valid Length
					// Uint16 Maximum Valid Length
					additionalInfoMinimumLength = decoder.uint16();
					additionalInfoMaximumLength = decoder.uint16();
					additionalInfoMinimumValue = null;
					additionalInfoMaximumValue = null;
					break;
				case VAL_RANGE:
					// Uint32 Minimum Valid Value
					// Uint32 Maximum Valid Value
					additionalInfoMinimumValue = (int) (decoder.uint32() / 1000);
					additionalInfoMaximumValue = (int) (decoder.uint32() / 1000);
					additionalInfoMinimumLength = null;
					additionalInfoMaximumLength = null;
					break;
				case MIN_LEN:
					// Uint16 Minimum Valid Length
					additionalInfoMinimumLength = decoder.uint16();
					additionalInfoMinimumValue = null;
					additionalInfoMaximumValue = null;
					additionalInfoMaximumLength = null;
					break;
				case MAX_LEN:
					// Uint16 Maximum Valid Length
					additionalInfoMaximumLength = decoder.uint16();
					additionalInfoMinimumValue = null;
					additionalInfoMaximumValue = null;
					additionalInfoMinimumLength = null;
					break;
				case MIN_VAL:
					// Uint32 Minimum Valid Value
					additionalInfoMinimumValue = (int) (decoder.uint32() / 1000);
					additionalInfoMaximumValue = null;
					additionalInfoMinimumLength = null;
					additionalInfoMaximumLength = null;
					break;
				case MAX_VAL:
					// Uint32 Maximum Valid Value
					additionalInfoMaximumValue = (int) (decoder.uint32() / 1000);
					additionalInfoMinimumValue = null;
					additionalInfoMinimumLength = null;
					additionalInfoMaximumLength = null;
					break;
				// NULL, like any constant without a case, carries no bound values, so all four
				// stay null.
				case NULL:
				default:
					additionalInfoMinimumValue = null;
					additionalInfoMaximumValue = null;
					additionalInfoMinimumLength = null;
					additionalInfoMaximumLength = null;
					break;
				}
			} else {
				additionalInfoMinimumValue = null;
				additionalInfoMaximumValue = null;
				additionalInfoMinimumLength = null;
				additionalInfoMaximumLength = null;
			}
		}

		@Override
		@Nullable
		public Integer getAdditionalInfoMaximumLength() {
			return additionalInfoMaximumLength;
		}

		@Override
		@Nullable
		public Integer getAdditionalInfoMaximumValue() {
			return additionalInfoMaximumValue;
		}

		@Override
		@Nullable
		public Integer getAdditionalInfoMinimumLength() {
			return additionalInfoMinimumLength;
		}

		@Override
		@Nullable
		public Integer getAdditionalInfoMinimumValue() {
			return additionalInfoMinimumValue;
		}

		@Override
		@NonNull
		public FEIssueLevel getIssueLevel() {
			return issueLevel;
		}

		@Override
		public int getIssueLocationDataIndex() {
			return issueLocationDataIndex;
		}

		@Override
		public int getIssueLocationDataLength() {
			return issueLocationDataLength;
		}

		@Override
		@NonNull
		public FEUploadIssueType getUploadIssueType() {
			return uploadIssueType;
		}

		@Override
		@NonNull
		public FEUploadIssueTypeSimple getUploadIssueTypeSimple() {
			return uploadIssueTypeSimple;
		}

	}

	/**
	 * Status of an upload-issues packet; COMPLETE_SUCCESS and COMPLETE_FAIL come from a completion
	 * event, and ISSUE is set for a fetched issue.
	 */
	public enum UploadIssuesPacketType {

		COMPLETE_SUCCESS(0),
		COMPLETE_FAIL(1),
		ISSUE(2),;

		private final int code;

		UploadIssuesPacketType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Filled once at class initialisation from values(), so fromCode returns null for any code
		 * not listed.
		 */
		@NonNull
		private static final SparseArray<UploadIssuesPacketType> codeLookup = new SparseArray<>();

		static {
			UploadIssuesPacketType[] values = UploadIssuesPacketType.values();
			for (UploadIssuesPacketType value : values) {
				codeLookup.put(value.getCode(), value);
			}
		}

		@Nullable
		public static UploadIssuesPacketType fromCode(int code) {
			return codeLookup.get(code);
		}

	}

	/**
	 * Wire codes for the kind of bounds that follow an issue's Additional Info Type byte.
	 */
	public enum UploadIssueAdditionalInfoType {

		NULL(0),
		MIN_VAL(1),
		MAX_VAL(2),
		VAL_RANGE(3),
		MIN_LEN(4),
		MAX_LEN(5),
		LEN_RANGE(6),
		;

		private final int code;

		UploadIssueAdditionalInfoType(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		private static @NonNull
		SparseArray<UploadIssueAdditionalInfoType> codeLookup = new SparseArray<>();

		static {
			for (UploadIssueAdditionalInfoType type : UploadIssueAdditionalInfoType.values()) {
				// A repeated code stops class initialisation with an AssertionError rather than
				// letting one constant overwrite another.
				if (codeLookup.indexOfKey(type.code) >= 0) throw new AssertionError("Non unique code " + type.code);
				codeLookup.put(type.code, type);
			}
		}

		@Nullable
		public static UploadIssueAdditionalInfoType fromCode(int code) {
			return codeLookup.get(code);
		}

	}

}

package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;

public class CPMCPSR_Packet extends CPMCPS_Packet {
	
	/**
	 * Result codes carried in the second byte of a control point response.
	 */
	public enum CPMCPSR_RspCode {
		INVALID_PARAMETER(3),

		NULL(0),

		OPCODE_NOT_SUPPORTED(2), 

		OPERATION_FAILED(4),

		SUCCESS(1),

		WF_CALIBRATION_ERROR(5),
		;
		
		private int code;

		private CPMCPSR_RspCode(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
		
		private static SparseArray<CPMCPSR_RspCode> codeLookup = new SparseArray<CPMCPSR_RspCode>();
		
		static {
			final CPMCPSR_RspCode[] codes = CPMCPSR_RspCode.values();
			for (CPMCPSR_RspCode t : codes) {
				codeLookup.put(t.getCode(), t);
			}
		}

		/**
		 * Codes that are not listed map to NULL rather than null, so callers can compare without a
		 * null check.
		 */
		public static CPMCPSR_RspCode fromCode(int code) {
			final CPMCPSR_RspCode result = codeLookup.get(code);
			return (result == null) ? NULL : result;
		}
	}

	private final CPMCPSR_RspCode rspCode;

	/**
	 * @return the rspCode
	 */
	public CPMCPSR_RspCode getRspCode() {
		return rspCode;
	}
	
	/**
	 * Create a new packet
	 * @param type the packet type
	 * @param rspCode the response code
	 */
	public CPMCPSR_Packet(Type type, CPMCPSR_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}
	
	/**
	 * Check if the packet represents a successful operation
	 * @return true if successful
	 */
	public boolean success() {
		return rspCode == CPMCPSR_RspCode.SUCCESS;
	}
	
	/**
	 * Create an appropriate {@link CPMCPSR_Packet} from a packet {@link Decoder}
	 * @param decoder the packet decoder
	 * @return the new packet
	 */
	@Nullable
	public static CPMCPSR_Packet create(@NonNull Decoder decoder) {
		// A response holds the opcode being answered, then the result code, then any parameters.
		// The decoder is left at the first parameter byte for the subclass constructor.
		CPMCPS_Packet.CPMCPS_OpCode opCode = CPMCPS_Packet.CPMCPS_OpCode.fromCode(decoder.uint8());
		CPMCPSR_RspCode rspCode = CPMCPSR_RspCode.fromCode(decoder.uint8());
		
		CPMCPSR_Packet result;
		
		switch (opCode) {
		case START_SENSOR_OFFSET_COMPENSATION:
			result = new CPMCPSR_StartSensorOffsetPacket(rspCode, decoder);
			break;
		case SET_CRANK_LENGTH:
			result = new CPMCPSR_SetCrankLengthPacket(rspCode);
			break;
		case REQUEST_CRANK_LENGTH:
			result = new CPMCPSR_GetCrankLengthPacket(rspCode, decoder);
			break;
		default:
			// Responses to any other opcode, including unknown ones decoded as NULL, yield null.
			result = null;
		}
		
		return result;
	}
}

/*
 * Base type for responses to the CPMCPW command set. decode reads the op code and a response code
 * from a Decoder, then picks the subclass for that op code, and that subclass's constructor reads
 * any remaining parameters from the same Decoder. Every subclass keeps the response code, and
 * success() reports whether it equals SUCCESS. The enum maps raw codes to named values and falls
 * back to UNSPECIFIED_ERROR, with a log entry, for codes it does not know. Bytes must be consumed
 * in wire order, since each step reads from the Decoder's current position.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class CPMCPWR_Packet extends CPMCPW_Packet {

	@NonNull
	private final static Logger logger = new Logger("CPMCPWR_Packet");
	
	//
	// Constants
	//

	protected final static byte WCPMCP_RESPONSE_TO_OPCODE_OFFSET = 0;
	/**
	 * These are byte positions in a response: the echoed op code at 0, the response code at 1, the
	 * error byte at 2, and parameters from 3 onward.
	 */
	protected final static byte WCPMCP_RESPONSE_CODE_OFFSET = 1;
	protected final static byte WCPMCP_RESPONSE_ERROR_OFFSET = 2;
	protected final static byte WCPMCP_RESPONSE_PARAMS_OFFSET = 3;

	//
	// Valid ResponseCodes
	//

	protected enum CPMCPWR_RspCode {
		/**
		 * All codes are small positive numbers stored as bytes; TRAINER_ERROR at 64 still fits in
		 * a signed byte, so fromCode's byte-to-int comparison matches the unsigned wire values.
		 */
		RESERVED						( 0 ),
		SUCCESS							( 1 ),
		OPCODE_NOT_SUPPORTED			( 2 ),
		UNSPECIFIED_ERROR				( 3 ),
		AUTHENTICATE_FAILED				( 4 ),
		CALIBRATION_ERROR				( 5 ), 
		TRAINER_ERROR					(64 ),
		;

		private final byte code;

		private CPMCPWR_RspCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}
		
		public boolean success() {
			return this == CPMCPWR_RspCode.SUCCESS;
		}

		/**
		 * Does a linear search over the cached values; an unknown code such as 9 is logged and
		 * mapped to UNSPECIFIED_ERROR, so the result is never null.
		 */
		@NonNull
		public final static CPMCPWR_RspCode fromCode(int code) {
			for (CPMCPWR_RspCode m : CPMCPWR_Packet.CPMCPWR_RspCode.codes)
				if (m.getCode() == code)
					return m;
			
			logger.e("Unrecognized code "+code);
			
			return UNSPECIFIED_ERROR;
		}

		/**
		 * The values are cached once because values() builds a new array on every call.
		 */
		@NonNull
		private final static CPMCPWR_RspCode[] codes = CPMCPWR_Packet.CPMCPWR_RspCode.values();
	}


	//
	// Members
	//

	@NonNull
	private final CPMCPWR_RspCode rspCode;
	
	//
	// Constructor
	//

	protected CPMCPWR_Packet(@NonNull Packet.Type type, @NonNull CPMCPWR_RspCode rspCode) {
		super(type);
		this.rspCode = rspCode;
	}

	//
	// Getters
	//

	public CPMCPWR_RspCode getRspCode() {
		return rspCode;
	}
	
	public boolean success() {
		return rspCode.success();
	}

	//
	// Factory
	//

	@Nullable
	public static CPMCPWR_Packet decode(@NonNull Decoder decoder) {
		// The result stays null when the op code is unsupported or unmatched, so callers must
		// check for null.
		CPMCPWR_Packet response = null;

		// The op code and then the response code are read in wire order, before any parameters.
		CPMCPW_OpCode op_code = CPMCPW_OpCode.fromCode(decoder.uint8());
		CPMCPWR_RspCode responseCode = CPMCPWR_RspCode.fromCode(decoder.uint8());

		// An OPCODE_NOT_SUPPORTED reply is logged and yields null without reading any further
		// bytes.
		if (responseCode == CPMCPWR_RspCode.OPCODE_NOT_SUPPORTED) {
			logger.w("decode OPCODE_NOT_SUPPORTED");
		} else {
			if(responseCode.success()) {
				// Consume the error byte; its value is not used
				CPMCPWR_RspCode.fromCode(decoder.uint8() & 0x7F);
			}
			// Each case builds the matching response; cases that are passed the decoder read their
			// parameters from it, while the others read nothing more.
			switch (op_code) {
				case FACTORY_CALIBRATE:
					response = new CPMCPWR_FactoryCalibratePacket(responseCode, decoder);
					break;
				case ENABLE_ANT_RADIO:
					response = new CPMCPWR_EnableAntRadioPacket(responseCode);
					break;
				case SET_SLOPE:
					response = new CPMCPWR_SetSlopePacket(responseCode);
					break;
				case SET_TEMP_SLOPE:
					response = new CPMCPWR_SetTempSlopePacket(responseCode);
					break;
				case ASSIGN_DEVICE_INFO:
					response = new CPMCPWR_AssignDeviceInfoPacket(responseCode);
					break;
				case READ_TEMPERATURE:
					response = new CPMCPWR_ReadTemperaturePacket(responseCode, decoder);
					break;
				case READ_ACCELEROMETER:
					response = new CPMCPWR_ReadAcceleromoterPacket(responseCode, decoder);
					break;
				case TRAINER_SET_RESISTANCE_MODE:
					response = new CPMCPWR_SetModeResPacket(responseCode, decoder);
					break;
				case TRAINER_SET_STANDARD_MODE:
					response = new CPMCPWR_SetModeStdPacket(responseCode, decoder);
					break;
				case TRAINER_SET_ERG_MODE:
					response = new CPMCPWR_SetModeErgPacket(responseCode, decoder);
					break;
				case TRAINER_SET_SIM_MODE:
					response = new CPMCPWR_SetModeSimPacket(responseCode);
					break;
				case TRAINER_SET_FTP_MODE:
					response = new CPMCPWR_SetModeFtpPacket(responseCode, decoder);
					break;
				case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
					response = new CPMCPWR_SetRollingResistancePacket(responseCode);
					break;
				case TRAINER_SET_C:
					response = new CPMCPWR_SetWindResistancePacket(responseCode);
					break;
				case TRAINER_SET_GRADE:
					response = new CPMCPWR_SetGradePacket(responseCode);
					break;
				case TRAINER_SET_WIND_SPEED:
					response = new CPMCPWR_SetWindSpeedPacket(responseCode);
					break;
				case TRAINER_SET_WHEEL_CIRCUMFERENCE:
					response = new CPMCPWR_SetWheelCircumferencePacket(responseCode);
					break;
				case TRAINER_READ_MODE:
					response = new CPMCPWR_ReadModePacket(responseCode, decoder);
					break;
				case TRAINER_INIT_SPINDOWN:
					response = new CPMCPWR_InitSpindownPacket(responseCode);
					break;
				case TRAINER_INIT_BRAKE_ON_SPINDOWN:
					response = new CPMCPWR_InitSpindownBrakeOnPacket(responseCode);
					break;
				case TRAINER_TEST_OP:
					response = new CPMCPWR_TestOpPacket(responseCode);
					break;
				case READ_CALIBRATION:
					response = new CPMCPWR_ReadCalibrationPacket(responseCode, decoder);
					break;
				case READ_DEVICE_INFO:
					response = new CPMCPWR_ReadDeviceInfoPacket(responseCode, decoder);
					break;
				case READ_DEVICE_CAPABILITIES:
					response = new CPMCPWR_ReadDeviceCapabilitiesPacket(responseCode, decoder);
					break;
				case TRAINER_SET_BRAKE_STRENGTH_FACTOR:
					response = new CPMCPWR_SetBrakeStrengthFactorPacket(responseCode, decoder);
					break;
				// Op codes without a response class are logged and leave the result null.
				default:
					logger.e("create unexpected inner op code", op_code);
					break;
			}
		}

		return response;
	}
}

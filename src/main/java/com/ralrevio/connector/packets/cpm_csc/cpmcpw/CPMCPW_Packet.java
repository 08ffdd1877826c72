/*
 * Decodes an incoming control-point packet by its leading op-code byte and defines the op-code
 * table that the request encoders use. decode maps the first byte through CPMCPW_OpCode.fromCode
 * and picks a class: a few command packets get the remaining payload bytes, RESPONSE is handed on
 * to CPMCPWR_Packet.decode, and mode-setting op codes become reply objects marked SUCCESS. Op
 * codes without a branch are logged and yield null, so callers must check the result.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 *	cpmcpw_packet
 */
public abstract class CPMCPW_Packet extends Packet {
	
	@NonNull
	private final static Logger logger = new Logger("CPMCPW_Packet");
	
	protected CPMCPW_Packet(@NonNull Type type) {
		super(type);
	}
	
	/**
	 * The decoder must be positioned at the op-code byte; the result is null for any op code with
	 * no branch below.
	 */
	@Nullable
	public static CPMCPW_Packet decode(@NonNull Decoder decoder) {
		
		CPMCPW_Packet packet = null;

		int code = decoder.uint8();
		CPMCPW_OpCode opCode = CPMCPW_OpCode.fromCode(code);
		if (opCode == null) {
			logger.e("decode invalid opCodeCode", code);
		} else {
			// data holds the bytes after the op code and goes to the command-style packets, while
			// the reply-style branches keep reading from the decoder.
			byte[] data = decoder.copyRemaining();
			switch(opCode) {
			case TRAINER_SET_GRADE:
				packet = new CPMCPW_SetGradePacket(data);
				break;
			case TRAINER_SPINDOWN_RESULT:
				packet = new CPMCPW_SpindownResultPacket(data);
				break;
			case TRAINER_SET_C:
				packet = new CPMCPW_SetRollingResistancePacket(data);
				break;
			case RESPONSE:
				// Passes the decoder on to CPMCPWR_Packet.decode, whose result becomes the packet
				// for this branch.
				packet = CPMCPWR_Packet.decode(decoder);
				break;
			case TRAINER_SET_STANDARD_MODE:
				// Mode op codes arriving without a RESPONSE prefix are treated as successful
				// replies, and their optional payload is parsed from the decoder just as in a
				// response.
				packet = new CPMCPWR_SetModeStdPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
				break;
			case TRAINER_SET_SIM_MODE:
				packet = new CPMCPWR_SetModeSimPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS);
				break;
			case TRAINER_SET_ERG_MODE:
				packet = new CPMCPWR_SetModeErgPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
				break;
			case TRAINER_SET_RESISTANCE_MODE:
				packet = new CPMCPWR_SetModeResPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
				break;
			case TRAINER_SET_FTP_MODE:
				packet = new CPMCPWR_SetModeFtpPacket(CPMCPWR_Packet.CPMCPWR_RspCode.SUCCESS, decoder);
				break;
			
			case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
			case TRAINER_CONNECT_ANT_SENSOR:
			case TRAINER_ENABLE_CONTROL:
			case TRAINER_READ_MODE:
			case TRAINER_RESET_CONTROL_PASSCODE:
			case TRAINER_SET_BRAKE_STRENGTH_FACTOR:
			case TRAINER_SET_CONTROL_PASSCODE:
			case TRAINER_SET_WHEEL_CIRCUMFERENCE:
			case TRAINER_SET_WIND_SPEED:
			case TRAINER_TEST_OP:
			case FACTORY_CALIBRATE:
			case READ_CALIBRATION:
			case READ_DEVICE_INFO:
			case READ_ACCELEROMETER:
			case SET_SLOPE:
			case SET_TEMP_SLOPE:
			case READ_TEMPERATURE:
			case ASSIGN_DEVICE_INFO:
			case ENABLE_ANT_RADIO:
			case SET_DEVICE_CAPABILITIES:
			case READ_DEVICE_CAPABILITIES:
			case KURT_SET_DRAG_PARAMS:
			case KURT_SET_DRIVE_CIRCUMFERENCE:
			case KURT_SET_MOMENT_OF_INERTIA:
			case KURT_SET_SPINDOWN_PARAMS:
			// The listed op codes, the NULL fallback from fromCode and any other value all end
			// here, leaving packet null.
			default:
				logger.e("create unrecognized op code", opCode);
			}
		}
		return packet;
	}
	
	/**
	 * Each constant stores its wire value as a byte, so values from 0x80 up are held as negative
	 * bytes; 0xFF, for instance, becomes -1.
	 */
	public static enum CPMCPW_OpCode {
		
		// @formatter:off
		RESPONSE(0x01),
		RESERVED_02(0x02),
		FACTORY_CALIBRATE(0x03),
		SET_SLOPE(0x04),
		SET_TEMP_SLOPE(0x05),
		ENABLE_ANT_RADIO(0x06),
		ASSIGN_DEVICE_INFO(0x07),
		READ_TEMPERATURE(0x08),
		READ_CALIBRATION(0x09),
		READ_DEVICE_INFO(0x0A),
		SET_DEVICE_CAPABILITIES(0x0B),
		READ_DEVICE_CAPABILITIES(0x0C),
		RESERVED_20(0x20),
		READ_ACCELEROMETER(0x21),
		
		TRAINER_SET_RESISTANCE_MODE(0x40),
		TRAINER_SET_STANDARD_MODE(0x41),
		TRAINER_SET_ERG_MODE(0x42),
		TRAINER_SET_SIM_MODE(0x43),
		TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF(0x44),
		TRAINER_SET_C(0x45),
		TRAINER_SET_GRADE(0x46),
		TRAINER_SET_WIND_SPEED(0x47),
		TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48),
		TRAINER_INIT_SPINDOWN(0x49),
		TRAINER_SET_BRAKE_STRENGTH_FACTOR(0x5B),
		TRAINER_INIT_BRAKE_ON_SPINDOWN(0X5C),
		TRAINER_READ_MODE(0x4A),
		TRAINER_SET_FTP_MODE(0x4B),
		TRAINER_CONNECT_ANT_SENSOR(0x4F),
		TRAINER_TEST_OP(0x50),
		TRAINER_SET_CONTROL_PASSCODE(0x51),
		TRAINER_RESET_CONTROL_PASSCODE(0x52),
		TRAINER_ENABLE_CONTROL(0x53),
		TRAINER_SPINDOWN_RESULT(0x5A),
		KURT_SET_DRIVE_CIRCUMFERENCE(0x80),
		KURT_SET_SPINDOWN_PARAMS(0x81),
		KURT_SET_DRAG_PARAMS(0x82),
		KURT_SET_MOMENT_OF_INERTIA(0x83),
		KURT_SPINDOWN_RESULT(0x8A),
		NULL(0xFF);
		// @formatter:on
		
		@NonNull
		private static SparseArray<CPMCPW_OpCode> codesByValue = new SparseArray<CPMCPW_OpCode>();
		
		@NonNull
		public static final CPMCPW_OpCode[] VALUES = CPMCPW_OpCode.values();
		
		static {
			for (CPMCPW_OpCode op : VALUES) {
				// Keys are getCode() bytes widened to int; a later constant with the same code
				// would replace an earlier one.
				codesByValue.put(op.getCode(), op);
			}
		}
		
		private final byte code;
		
		private CPMCPW_OpCode(int code) {
			this.code = (byte) code;
		}
		
		public byte getCode() {
			return code;
		}
		
		/**
		 * Returns the NULL constant instead of null for an unmatched code, so callers can switch
		 * on the result without a null check.
		 */
		@NonNull
		public static CPMCPW_OpCode fromCode(int code) {
			CPMCPW_OpCode opCode = codesByValue.get(code);
			if (opCode == null) {
				opCode = NULL;
			}
			return opCode;
		}
		
	}

}

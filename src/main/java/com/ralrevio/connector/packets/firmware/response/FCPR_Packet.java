package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.firmware.FCP_Packet;

/**
 * Firmware control point response packet.
 * This class represents a FCP response. The first byte of the response
 * data is the op code being responded to, the second byte the response code.
 * <p>
 * Each different type of response has their own subclass representing that
 * type of response. These subclasses extend FCPR_Packet
 */

public abstract class FCPR_Packet extends FCP_Packet {

	private static final Logger logger = new Logger("FCPR_Packet");

	/**
	 * Listed out of numeric order. fromCode scans every constant, so the order does not affect
	 * lookup.
	 */
	protected enum FCP_RspCodes {
		AUTHENTICATION_FAILED(0x08),
		DEVICE_INFO_MISMATCH(0x09),
		ENABLE_DEBUG_FAILED(0x07),
		INIT_DATA_TRANSFER_FAILED(0x03),
		NOT_READY(0x06),
		OPCODE_NOT_SUPPORTED(0x05),
		RESERVED(0x00),
		SUCCESS(0x01),
		UNSPECIFIED_ERROR(0x02),
		WRONG_STATE(0x04);

	
		/**
		 * values() returns a new array on each call, and caching it avoids that allocation on
		 * every lookup.
		 */
		private static final FCP_RspCodes codes[] = FCP_RspCodes.values();

		private final byte code;
		
		private FCP_RspCodes(int value) {
			this.code= (byte) value;
		}
	
		public byte getCode() {
			return code;
		}

		/**
		 * Unlisted bytes map to UNSPECIFIED_ERROR, so the result is never null.
		 */
		public static FCP_RspCodes fromCode(byte byteValue){
			for(FCP_RspCodes code : FCP_RspCodes.codes) {
				if (code.getCode() == byteValue) {
					return code;
				}
			}
			return UNSPECIFIED_ERROR;
		}
	}	
	
	private final FCP_RspCodes rspCode;
	
	/**
	 * Byte positions within the response data. Offsets 2 and 3 are not read in this class.
	 */
	protected static final byte WF_WFCP_RESPONSE_TO_OPCODE_OFFSET = 0;
	protected static final byte WF_WFCP_RESPONSE_CODE_OFFSET = 1;
	protected static final byte WF_WFCP_RESPONSE_ENCRYPT_SUPPORT_OFFSET = 2;
	protected static final byte WF_WFCP_RESPONSE_BL_CMD_VERSION_OFFSET = 3;

	/**
	 * Used by subclasses  
	 */
	protected FCPR_Packet(Type type, byte[] pData) {
		super(type);
		rspCode= FCP_RspCodes.fromCode(pData[WF_WFCP_RESPONSE_CODE_OFFSET]);
	}
	
	public FCP_RspCodes getRspCode() {
		return rspCode;
	}

	/**
	 * Does the response represent the successfull completion
	 * of the operation indicated by the opcode?
	 * 
	 * @return true if successfull
	 */
	public boolean successfull() {
		return rspCode == FCP_RspCodes.SUCCESS;
	}
	
	public static FCPR_Packet create(byte[] pData) {
		
		// The signed byte matches the byte-valued keys; for example, GOTO_DFU_MODE (0x80) is
		// looked up as -128.
		FCP_OpCode fcpOpCode= FCP_OpCode.fromCode(pData[WF_WFCP_RESPONSE_TO_OPCODE_OFFSET]);
				
		FCPR_Packet packet= null;
		
		// Op codes without a listed response subclass are logged and give null.
		if (fcpOpCode == null) {
			logger.e("create unexpected FCPR op code", pData[WF_WFCP_RESPONSE_TO_OPCODE_OFFSET]);
			return null;
		}
		switch (fcpOpCode) {
		case GET_BOOTLOAD_VERSION:
			packet= new FCPR_BootloadVersionPacket(pData);
			break;
		case INIT_DATA_TRANSFER:
			packet= new FCPR_InitDataTansferPacket(pData);
			break;
		case END_TRANSFER:
			packet= new FCPR_EndTransferPacket(pData);
			break;
		case ENABLE_DEBUG:
			packet = new FCPR_EnableDebugPacket(pData); 
			break;
		case DISABLE_DEBUG:
			packet = new FCPR_DisableDebugPacket(pData); 			
			break;
		case ENABLE_JTAG:
			packet = new FCPR_EnableJTAGPacket(pData); 
			break;
		case DISABLE_JTAG:
			packet = new FCPR_DisableJTAGPacket(pData); 			
			break;
		case READ_DEVICE_INFO:
			packet= new FCPR_ReadDeviceInfoPacket(pData);
			break;
		case SELF_TEST_COMMAND:
			packet= new FCPR_SelfTestCommandPacket(pData);
			break;
		case GOTO_DFU_MODE:
			packet= new FCPR_GoToDfuModePacket(pData);
			break;
		default:
			logger.e("create unexpected FCPR op code", fcpOpCode);
			break;
		}
		
		return packet;
	}
}

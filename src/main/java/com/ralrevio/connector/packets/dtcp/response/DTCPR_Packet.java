package com.ralrevio.connector.packets.dtcp.response;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.dtcp.DTCP_Packet;

/**
 * DTCP response packet.
 * This class represents a DTCP response. The first byte of the response
 * data is the op code being responded to, the second byte the response code.
 * <p>
 * Each different type of response has their own subclass representing that
 * type of response. These subclasses extend DTCPR_Packet
 */

public abstract class DTCPR_Packet extends DTCP_Packet {

	private static final Logger logger = new Logger("DTCPR_Packet");

	/**
	 * Response codes as carried in the second byte of response data.
	 */
	enum RspCode {

		RESERVED(0x00), 
		SUCCESS(0x01), 
		UNSPECIFIED_ERROR(0x02), 
		INIT_DATA_TRANSFER_FAILED(0x03), 
		WRONG_STATE(0x04),
		OPCODE_NOT_SUPPORTED(0x05), 
		NOT_READY(0x06), 
		ENABLE_DEBUG_FAILED(0x07);
				
		private static final SparseArray<RspCode> codesByCode = new SparseArray<RspCode>();

		static {
			for(RspCode rspCode : RspCode.values()) {
				codesByCode.put(rspCode.getCode(), rspCode);
			}
		}

		private final byte code;

		RspCode(int value) {
			this.code= (byte) value;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Never returns null. Any code not listed maps to UNSPECIFIED_ERROR, so successful() is
		 * false for it.
		 */
		public static RspCode fromCode(byte value){
			RspCode rspCode= codesByCode.get(value);
			if (rspCode == null) {
				rspCode= UNSPECIFIED_ERROR;
			}
			return rspCode;
		}

	}

	private final RspCode rspCode;

	/**
	 * Used by subclasses  
	 */
	protected DTCPR_Packet(Type type, RspCode rspCode) {
		super(type);
		this.rspCode= rspCode;
	}

	public RspCode getRspCode() {
		return rspCode;
	}

	/**
	 * Does the response represent the successfull completion
	 * of the operation indicated by the opcode?
	 * 
	 * @return true if successfull
	 */
	public boolean successful() {
		return rspCode == RspCode.SUCCESS;
	}

	/**
	 * pData must hold at least two bytes: byte 0 is the op code being answered and byte 1 the
	 * response code. The whole array, header included, goes to the subclass.
	 */
	public static DTCPR_Packet create(byte[] pData) {

		DTCP_OpCode dtcpOpCode= DTCP_OpCode.fromCode(pData[0]);
		RspCode dtcpRspCode= RspCode.fromCode(pData[1]);
		DTCPR_Packet packet= null;
		
		// Op codes without a response subclass here are logged and give null.
		if (dtcpOpCode == null) {
			logger.e("create unexpected DTCP op code", pData[0]);
			return null;
		}
		switch (dtcpOpCode) {
		case CONFIG_HASH:
			packet= new DTCPR_ConfigHashPacket(pData, dtcpRspCode);
			break;
		case INIT_DATA_TRANSFER:
			packet= new DTCPR_InitDataTransferPacket(pData, dtcpRspCode);
			break;
		case END_TRANSFER:
			packet= new DTCPR_EndTransferPacket(pData, dtcpRspCode);
			break;
		default:
			logger.e("create unexpected DTCP op code", dtcpOpCode);
			break;
		}
		
		return packet;
	}
		
}

package com.ralrevio.connector.packets.dtcp;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dtcp.response.DTCPR_Packet;

/**
 * This class represents the DTCP control point. Packets are created through
 * {@link #create(Decoder)}, which returns one of its subclasses. Responses are
 * DTCPR_Packet instances:
 * <code>
 * // Check response code
 * if dtcpResponse.getRspCode() != SUCCESS ...
 * // Alternately dtcpResponse.successful() can be checked....
 * </code>
 * 
 */
public abstract class DTCP_Packet extends Packet {

	/**
	 * Codes are stored as signed bytes and looked up by that value widened to int, so fromCode
	 * returns null for any value not listed here.
	 */
	private static final Logger logger = new Logger("DTCP_Packet");

	//DTCP OP Codes
	/**
	 * DTCP_Packet op codes. Used to identify what type of packet is
	 * being sent or received.
	 * 
	 */
	public enum DTCP_OpCode {

		NULL(0x00), 
		RESPONSE(0x01), 
		PACKET_RESPONSE(0x02), 
		INIT_DATA_TRANSFER(0x03),
		DATA_PACKET(0x05),
		END_TRANSFER(0x07), 	
		CONFIG_HASH(0x0A),
		CONFIG_DELETE(0x0C),
		ELEMENTS_UPDATE(0x0B),
		PAGE_UPDATE(0x0D),		
		UNKNOWN(0xFF);
		
		private static final SparseArray<DTCP_OpCode> codesByValue= new SparseArray<DTCP_OpCode>() ;

		static {
			for(DTCP_OpCode op : DTCP_OpCode.values()) {
				codesByValue.put(op.getCode(), op);
			}
		}

		private final byte code;

		DTCP_OpCode(int value) {
			this.code= (byte) value;
		}

		public byte getCode() {
			return code;
		}

		public static DTCP_OpCode fromCode(int value){
			return codesByValue.get(value);
		}
	}	

	protected DTCP_Packet(Type type) {
		super(type);
	}

	
	/**
	 * The op code byte is read before the rest is copied, so subclasses get only the payload that
	 * follows it.
	 */
	public static DTCP_Packet create(Decoder decoder) {
		
		DTCP_OpCode dtcpOpCode= DTCP_OpCode.fromCode(decoder.uint8());
		final byte[] pData = decoder.copyRemaining();
		
		DTCP_Packet packet= null;				
		
		if (dtcpOpCode == null) {
			logger.e("create unexpected DCP op code", dtcpOpCode);
			return packet;
		}
		
		// Only RESPONSE and PACKET_RESPONSE produce a packet. Any other op code is logged and null
		// is returned.
		switch (dtcpOpCode) {
		case RESPONSE:
			packet= DTCPR_Packet.create(pData);
			break;
		case PACKET_RESPONSE:
			packet= new DTCP_PacketResponsePacket(pData);
			break;		
		default:	
			logger.e("create unexpected DCP op code", dtcpOpCode);
			break;
		}

		return packet;
	}
}

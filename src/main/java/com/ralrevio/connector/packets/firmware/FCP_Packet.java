/*
 * Decodes firmware control point packets. create reads a one-byte op code, looks it up in the
 * FCP_OpCode table and hands the remaining bytes to the matching subclass. Responses go through
 * FCPR_Packet.create, which uses the first payload byte to choose a response subclass. Unknown op
 * codes, and op codes without a case here, are logged and return null, so callers must check for
 * null.
 */
package com.ralrevio.connector.packets.firmware;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_Packet;

/**
 * Represents the firmware control point. Packets are created through
 * {@link #create(Decoder)}, which returns one of its subclasses. Responses are
 * FCPR_Packet instances:
 * <code>
 * // Check response code
 * if response.getRspCode() != FCP_RspCodes.SUCCESS ...
 * // Alternately the FCPR_Packet.successfull() can be checked....
 * </code>
 * 
 *
 */
public abstract class FCP_Packet extends Packet {
	
	private static final Logger logger = new Logger("FCP_Packet");

	public enum FCP_OpCode {
		NULL(0x00),
		RESPONSE(0x01),
		PACKET_RESPONSE(0x02),
		INIT_DATA_TRANSFER(0x03),
		DATA_BLOCK_START(0x04),
		DATA_PACKET(0x05),
		DATA_BLOCK_END(0x06),
		END_TRANSFER(0x07),
		REBOOT(0x08),
		ABORT_PROCEDURE(0x09),
		ENABLE_DEBUG(0x0A),
		GET_BOOTLOAD_VERSION(0x0B),
		DISABLE_DEBUG(0x0C),
		ENABLE_JTAG(0x10),
		DISABLE_JTAG(0x11),
		READ_DEVICE_INFO(0x20),
		SELF_TEST_COMMAND(0x30),
		SELF_TEST_INFO(0x31),
		GOTO_DFU_MODE(0x80);
		

		private static final SparseArray<FCP_OpCode> codesByValue= new SparseArray<FCP_OpCode>();

		static {
			for(FCP_OpCode op : FCP_OpCode.values()) {
				codesByValue.put(op.getCode(), op);
			}
		}

		private final byte code;

		private FCP_OpCode(int value) {
			this.code= (byte) value;
		}

		public byte getCode() {
			return code;
		}

		/**
		 * Returns null for values that no constant defines, because SparseArray.get yields null
		 * for a missing key.
		 */
		public static FCP_OpCode fromCode(int value){
			return codesByValue.get(value);
		}
	}
	
	protected static final int WF_WFCP_MAX_PACKET_SIZE = 20;
	public static final int WF_WFCP_MAX_PACKET_PAYLOAD = 18;
	protected static final int WF_CONTROL_POINT_MAX_PACKET_SIZE = 20;

	protected FCP_Packet(Type type) {
		super(type);
	}
	
	public static FCP_Packet create(Decoder decoder) {
		
		final int opCodeValue= decoder.uint8();
		final FCP_OpCode fcpOpCode= FCP_OpCode.fromCode(opCodeValue);
		// The rest of the decoder is copied before the op code is checked, so the decoder is
		// drained even when decoding fails.
		final byte[] pData = decoder.copyRemaining();
		
		if (fcpOpCode == null) {
			logger.e("create unexpected FCP op code", opCodeValue);
			return null;
		}
		
		FCP_Packet packet= null;
		
		// Only RESPONSE, PACKET_RESPONSE, READ_DEVICE_INFO and SELF_TEST_INFO produce a packet.
		// Any other known op code, such as REBOOT, is logged and yields null.
		switch (fcpOpCode) {
		case RESPONSE:
			packet= FCPR_Packet.create(pData);
			break;
		case PACKET_RESPONSE:
			packet= new FCP_PacketResponsePacket(pData);
			break;
		case READ_DEVICE_INFO:
			packet= new FCP_ReadDeviceInfoPacket(pData);
			break;
		case SELF_TEST_INFO:
			packet= new FCP_SelfTestInfoPacket(pData);
			break;
		default:
			logger.e("create unexpected FCP op code", fcpOpCode);
			break;
		}
		
		return packet;
	}

}

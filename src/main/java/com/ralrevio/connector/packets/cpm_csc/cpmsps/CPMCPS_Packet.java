/*
 * Base type for cycling power control-point packets, and the entry point for decoding them. Each
 * op code is stored as a byte and found again through a lookup table. The create method reads the
 * first byte. Only the response op code (0x20) goes on to the response factory, which then reads
 * the requested op code and the response code and picks a subclass. Any other first byte is logged
 * and produces null.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmsps;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public abstract class CPMCPS_Packet extends Packet {

	private final static @NonNull Logger logger = new Logger("CPMCPS_Packet");

	/**
	 * Every code is below 0x80, so the signed byte held here widens to the same int that an
	 * unsigned 8-bit read gives, and lookups by decoded value match.
	 */
	public enum CPMCPS_OpCode {
		
		NULL(0x00),

		SET_CUMMULATIVE_VALUE(0x01),
		UPDATE_SENSOR_LOCATION(0x02),
		REQUEST_SUPPORTED_SENSOR_LOCATIONS(0x03),
		SET_CRANK_LENGTH(0x04),
		REQUEST_CRANK_LENGTH(0x05),
		SET_CHAIN_LENGTH(0x06),
		REQUEST_CHAIN_LENGTH(0x07),
		SET_CHAIN_WEIGHT(0x08),
		REQUEST_CHAIN_WEIGHT(0x09),
		SET_SPAN_LENGTH(0x0A),
		REQUEST_SPAN_LENGTH(0x0B),
		START_SENSOR_OFFSET_COMPENSATION(0x0C),
		MASK_CPM_PM_CHARACTERISTIC_CONTENT(0x0D),
		REQUEST_SENSOR_SAMPLING_RATE(0x0E),
		REQUEST_FACTORY_CALIBRATION_DATE(0x0F),

		RESPONSE(0x20);
		
		/**
		 * Static initialisers run in textual order after the enum constants exist. Because of
		 * that, both this array and the table are ready before the static block fills the table.
		 */
		private static final @NonNull CPMCPS_OpCode[] opCodes = values(); 
		
		private static final @NonNull  SparseArray<CPMCPS_OpCode> codeLookup = new SparseArray<CPMCPS_OpCode>();
		
		CPMCPS_OpCode(int code) {
			this.code = (byte) code;
		}
		
		private final byte code;

		public byte getCode() {
			return code;
		}
		
		@NonNull 
		public static CPMCPS_OpCode fromCode(int code) {
			// An unknown code yields NULL instead of null, so callers can switch on the result
			// without a null check.
			final CPMCPS_OpCode result = codeLookup.get(code);
			return (result == null) ? NULL : result;
		}

		static {
			for (CPMCPS_OpCode t : opCodes) {
				codeLookup.put(t.getCode(), t);
			}
		}		
	}
	
    /**
     * These are byte positions within a response: the requested op code, then the response code,
     * then the parameters.
     */
    protected static final byte CPMCP_RESPONSE_TO_OPCODE_OFFSET = 0x00;
    protected static final byte CPMCP_RESPONSE_CODE_OFFSET = 0x01;
    protected static final byte CPMCP_RESPONSE_PARAMETER_OFFSET = 0x02;
    
    // Vendor-specific response and parameter offsets
    protected static final byte CPMCP_RESPONSE_WF_ERROR_OFFSET = 0x02;
    /**
     * In the vendor-specific layout, an error byte sits at position 2, so the parameters start one
     * byte later.
     */
    protected static final byte CPMCP_RESPONSE_WF_PARAMS_OFFSET = 0x03;
    
    public CPMCPS_Packet(@NonNull Type type) {
        super(type);
    }
    
    /**
     * Create an appropriate {@link CPMCPS_Packet} from a packet {@link Decoder}
     * @param decoder the packet decoder
     * @return the new packet
     */
    @Nullable
    public static CPMCPS_Packet create(@NonNull Decoder decoder) {
    	int opCodeValue = decoder.uint8();
    	CPMCPS_OpCode opCode = CPMCPS_OpCode.fromCode(opCodeValue);
    	
    	CPMCPSR_Packet result;
    	
        switch (opCode) { 
        case RESPONSE:
			result = CPMCPSR_Packet.create(decoder);
            break;
        default:
        	// The raw value is logged too, because every unknown code maps to NULL and would
        	// otherwise be lost.
        	logger.e("create unrecognized op code", opCode, opCodeValue);
        	result = null;
        }
        
        return result;
    }
}

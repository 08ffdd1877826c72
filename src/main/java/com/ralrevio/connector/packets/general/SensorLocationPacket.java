/*
 * Decodes a one-byte sensor location code into a SensorLocation constant. decode returns null both
 * for codes with no matching constant and for decoder exceptions, logging each case. The enum
 * builds a code-to-constant table once, when the class is initialized.
 */
package com.ralrevio.connector.packets.general;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class SensorLocationPacket extends Packet {
	
	private static final Logger logger = new Logger("SensorLocationPacket");

	private final SensorLocation sensorLocation;
	
    public SensorLocationPacket(SensorLocation sensorLocation) {
		super(Type.SensorLocationPacket);	
		
		this.sensorLocation= sensorLocation;
	}

	public SensorLocation getSensorLocation() {
		return sensorLocation;
	}
	
	@Override
	public String toString() {
		return "SensorLocationPacket [" + sensorLocation + "]";
	}
    
	public static SensorLocationPacket decode(Decoder decoder) {
		SensorLocationPacket slp= null;
		
		try {
			// Read as unsigned, so the code lies in 0 to 255. Only the codes 0x00 to 0x0E match a
			// constant.
			final int sensorLocationCode= decoder.uint8();
			final SensorLocation sensorLocation= SensorLocation.fromCode(sensorLocationCode);
			// An unmatched code, for example 0x0F, is logged and makes decode return null.
			if (sensorLocation==null) {
				logger.e("decode invalid sensorLocationCode", sensorLocationCode);
			} else {
				slp= new SensorLocationPacket(sensorLocation);
			}
		} catch (Exception e) {
			logger.e("decode Exception", e);
			e.printStackTrace();
		}
		return slp;
	}
	
	public enum SensorLocation {
		CHAINSTAY(0x0B),
		CHEST(0x0E),
		FRONT_HUB(0x09),
		FRONT_WHEEL(0x04),
		HIP(0x03),
		IN_SHOE(0x02),
		LEFT_CRANK(0x05),
		LEFT_PEDAL(0x07),
		OTHER(0x00),
		REAR_DROPOUT(0x0A),
		REAR_HUB(0x0D),
		REAR_WHEEL(0x0C),
		RIGHT_CRANK(0x06),
		RIGHT_PEDAL(0x08),
		TOP_OF_SHOE(0x01);		
		
		public static final SensorLocation[] VALUES= SensorLocation.values();
		
		private static SparseArray<SensorLocation> codesByValue= new SparseArray<SensorLocation>();

		static {
			for(SensorLocation sensorLocation : SensorLocation.values()) {
				// Fails enum initialization if two constants share a code, because fromCode could
				// then return only one of them.
				if (codesByValue.indexOfKey(sensorLocation.code) >= 0) {
					throw new AssertionError("Non unique code " + sensorLocation.code);
				}
				codesByValue.put(sensorLocation.code, sensorLocation);
			}
		}

		private final int code;

		private SensorLocation(int value) {
			this.code= value;
		}

		public int getCode() {
			return code;
		}

		/**
		 * Returns null for unmatched values, because SparseArray.get yields null for a missing
		 * key.
		 */
		public static SensorLocation fromCode(int value){
			return codesByValue.get(value);
		}
	}
}

/*
 * Reads and writes the ANT slave status page, whose 32-bit field has one bit per kind of bike
 * data. Decoding records each listed type whose bit is zero as absent. Encoding builds the request
 * payload the opposite way, starting from all bits set and clearing the requested ones. Both use
 * MY_TYPE, so the page number written matches the type the page reports.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

import java.util.EnumSet;
import java.util.Set;

/**
 * 0x80
 */
public class ShimanoAntSlaveStatusPage extends ShimanoDataPage {
	
	protected static final @NonNull Type MY_TYPE = Type.ANT_SLAVE_STATUS;
	
	public enum BikeDataType {
		BATTERY_INDICATOR(0x1),
		SYSTEM_STATUS(0x2),
		NUMBER_OF_UNITS_CONNECTED_TO_A_SWITCH(0x4),
		FRONT_SPEEDS_CURRENT(0x10),
		REAR_SPEEDS_CURRENT(0x20),
		FRONT_SPEEDS_MAX(0x40),
		REAR_SPEEDS_MAX(0x80),
		FRONT_ADJUSTMENT_CURRENT(0x100),
		REAR_ADJUSTMENT_CURRENT(0x200),
		FRONT_ADJUSTMENT_MAX(0x400),
		REAR_ADJUSTMENT_MAX(0x800),
		FRONT_ADJUSTMENT_MIN(0x1000),
		REAR_ADJUSTMENT_MIN(0x2000),
		SUSPENSION_POSITION(0x8000),
		SWITCH_COMMAND_NUMBER(0x10000);
		
		private final int flag;
		
		private BikeDataType(final int flag) {
			this.flag = flag;
		}
		
		public int getFlag() {
			return flag;
		}
	}
	
	@NonNull
	private final Set<BikeDataType> absentDataTypes;

	public ShimanoAntSlaveStatusPage(@NonNull byte[] antDataMessagePayload) {
		super(antDataMessagePayload);
		
		absentDataTypes = EnumSet.noneOf(BikeDataType.class);
		
		final Decoder decoder = new Decoder(antDataMessagePayload);
		
		decoder.uint8(); // pageNumber
		
		final long dataTypes = decoder.uint32();
		// Only bits matching a listed flag are examined and all others are ignored; for 0x00000033
		// bits 0, 1, 4 and 5 are set, so every type except BATTERY_INDICATOR, SYSTEM_STATUS,
		// FRONT_SPEEDS_CURRENT and REAR_SPEEDS_CURRENT is added as absent.
		for (final BikeDataType bikeDataType : EnumSet.allOf(BikeDataType.class)) {
			if (0 == (dataTypes & bikeDataType.getFlag())) {
				absentDataTypes.add(bikeDataType);
			}
		}
		
		decoder.uint8(); // reserved
		decoder.uint8(); // reserved
		decoder.uint8(); // reserved
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (final BikeDataType bdt : absentDataTypes) {
			sb.append(bdt).append(" ");
		}
		return "ShimanoAntSlaveStatusPage [" + sb.toString() + "]";
	}

	@Override
	public @NonNull Type getPageType() {
		return MY_TYPE;
	}
	
	/**
	 * Builds a payload asking the slave to stop sending the requested data types: each requested
	 * type's bit is cleared to zero, all other bits stay set.
	 * 
	 * @return An array of bytes suitable for sending to an ANT slave sensor.
	 */
	public static byte[] encodePayload(@NonNull final Set<BikeDataType> requestedDataTypes) {
		final Encoder encoder = new Encoder();
		
		// Each inverted int flag widens to a long with its upper 32 bits set, so starting from
		// this 32-bit mask keeps the result within the uint32 range. Requesting BATTERY_INDICATOR
		// and REAR_SPEEDS_MAX gives 0xFFFFFF7E, and an empty set leaves 0xFFFFFFFF.
		final long mask = 0xFFFFFFFFl;
		
		long dataTypes = mask;
		for (final BikeDataType requestedDataType : requestedDataTypes) {
			dataTypes &= ~requestedDataType.getFlag();
		}
		
		encoder.uint8(MY_TYPE.getPageNumber()); // pageNumber
		
		encoder.uint32(dataTypes);
		
		encoder.uint8(0xFF); // reserved
		encoder.uint8(0xFF); // reserved
		encoder.uint8(0xFF); // reserved
		
		return encoder.toByteArray();
	}
}

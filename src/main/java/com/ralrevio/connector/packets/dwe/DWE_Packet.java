package com.ralrevio.connector.packets.dwe;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Display Wahoo Environmental: a flags byte, then the temperature (bit 0: sint16, 0.01 degC) and
 * the pressure (bit 1: uint32, 0.1 Pa) when flagged.
 */
public class DWE_Packet extends Packet {

	@Nullable private final Double pressurePa;
	@Nullable private final Double temperatureC;

	public DWE_Packet(@NonNull Decoder decoder) {
		super(Type.DWE_Packet);
		int flags = decoder.uint8();
		temperatureC = ((flags & 0x01) > 0) ? decoder.sint16() / 100d : null;
		pressurePa = ((flags & 0x02) > 0) ? decoder.uint32() / 10d : null;
	}

	public DWE_Packet(long timeMs, @Nullable Double pressurePa, @Nullable Double temperatureC) {
		super(Type.DWE_Packet, timeMs);
		this.pressurePa = pressurePa;
		this.temperatureC = temperatureC;
	}

	/**
	 * @return pressure in pascals, or null if absent
	 */
	@Nullable
	public Double getPressure() {
		return pressurePa;
	}

	/**
	 * @return temperature in degrees Celsius, or null if absent
	 */
	@Nullable
	public Double getTemperature() {
		return temperatureC;
	}

	@Override
	public String toString() {
		return "DWE_Packet [pressurePa=" + pressurePa + ", temperatureC=" + temperatureC + "]";
	}
}

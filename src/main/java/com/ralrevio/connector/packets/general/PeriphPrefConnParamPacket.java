/*
 * Decodes a peripheral's preferred connection parameters from four consecutive uint16 fields:
 * minimum interval, maximum interval, slave latency and timeout multiplier. The two intervals are
 * converted to milliseconds. The other two fields are stored raw.
 */
package com.ralrevio.connector.packets.general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

public class PeriphPrefConnParamPacket extends Packet {
	
	private static final Logger logger = new Logger("PeriphPrefConnParamPacket");

	private final float minConnIntervalMs;
	private final float maxConnIntervalMs;
	private final int slaveLat;
	private final int timeoutMultiplier;

    /**
     * Stores the values as given, with no range check. decode is the path that converts raw
     * interval units.
     */
    public PeriphPrefConnParamPacket(float minConnIntervalMs, float maxConnIntervalMs, int slaveLat, int timeoutMutliplier) {
		super(Type.PeriphPrefConnParamPacket);	
		
		this.minConnIntervalMs= minConnIntervalMs;
		this.maxConnIntervalMs= maxConnIntervalMs;
		this.slaveLat= slaveLat;
		this.timeoutMultiplier= timeoutMutliplier;
	}

    public static PeriphPrefConnParamPacket decode(Decoder decoder) {
    	PeriphPrefConnParamPacket ppc= null;
        try {
        	// Each interval unit is 1.25 ms. For example, a raw value of 24 becomes 30.0 ms and a
        	// raw value of 6 becomes 7.5 ms.
        	final float minConnIntervalMs= 1.25f * decoder.uint16();
        	final float maxConnIntervalMs= 1.25f * decoder.uint16();
        	final int slaveLat= decoder.uint16();
        	final int timeoutMutliplier= decoder.uint16(); 
        	ppc= new PeriphPrefConnParamPacket(minConnIntervalMs, maxConnIntervalMs, slaveLat, timeoutMutliplier);
        } catch (Exception e) {
        	logger.e("decode Exception", e);
			e.printStackTrace();
        }
        return ppc;
    }

	public float getMinConnIntervalMs() {
		return minConnIntervalMs;
	}

	public float getMaxConnIntervalMs() {
		return maxConnIntervalMs;
	}

	public int getSlaveLat() {
		return slaveLat;
	}

	public int getTimeoutMutliplier() {
		return timeoutMultiplier;
	}

	@Override
	public String toString() {
		return "PeriphPrefConnParamPacket [minConnIntervalMs=" + minConnIntervalMs + ", maxConnIntervalMs="
				+ maxConnIntervalMs + ", slaveLat=" + slaveLat + ", timeoutMutliplier=" + timeoutMultiplier + "]";
	}

}

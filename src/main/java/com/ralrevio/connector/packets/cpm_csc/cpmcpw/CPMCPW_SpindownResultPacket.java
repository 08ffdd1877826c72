/*
 * Decodes a six-byte spindown result into a time in seconds, a temperature and a raw offset, all
 * fixed at construction and exposed read-only.
 */
package com.ralrevio.connector.packets.cpm_csc.cpmcpw;

import com.ralrevio.common.codecs.Decode;

/**
 * Control Point Packet
 * 
 * Spindown Result.
 */
public class CPMCPW_SpindownResultPacket extends CPMCPW_Packet {

	private final int resultOffset;
	private final float resultTemp;
	private final float resultTime;

	public CPMCPW_SpindownResultPacket(byte[] pData) {
		super(Type.CPMCPW_SpindownResultPacket);

		// Bytes 0 to 5 hold three uint16 values in the order time, temperature, offset, so a
		// payload shorter than six bytes throws ArrayIndexOutOfBoundsException.
		int resultTime_1_1000Sec = Decode.uint16(pData[0], pData[1]);
		int resultTemp_1_100Celsius = Decode.uint16(pData[2], pData[3]);
		int resultOffset = Decode.uint16(pData[4], pData[5]);

		this.resultTime = (float) (resultTime_1_1000Sec / 1000.0);
		// The raw value is in hundredths and is then shifted down by 300, so raw 32000 gives 320.0
		// - 300 = 20.0 and raw 0 gives -300.0.
		this.resultTemp = (float) ((float) (resultTemp_1_100Celsius / 100.0) - 300.0);
		this.resultOffset = resultOffset;
	}

	public int getResultOffset() {
		return resultOffset;
	}

	public float getResultTemp() {
		return resultTemp;
	}

	public float getResultTime() {
		return resultTime;
	}

	@Override
	public String toString() {
		return "CPMCPW_SpindownResultPacket [offset=" + resultOffset + 
				", temp=" + resultTemp +
				", time=" + resultTime +
				"]";
	}
}

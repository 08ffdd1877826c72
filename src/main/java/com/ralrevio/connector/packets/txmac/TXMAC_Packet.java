package com.ralrevio.connector.packets.txmac;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * TICKR X Motion Analysis Cumulative: a flags byte, the accumulated squared jerk of each axis
 * (uint24), the motion count (uint8) and the time of the last motion (uint16, 1/1024 s), then
 * the fields the flags announce: ground contact time (bit 0, uint16 ms), tap count (bit 1,
 * uint8), vertical oscillation (bit 2, uint16 mm).
 */
public class TXMAC_Packet extends Packet {

	private final int ma_x, ma_y, ma_z;
	private final int motionCount;
	private final int motionCountTime1024;
	@Nullable private final Integer gctMs;
	@Nullable private final Integer tapCount;
	@Nullable private final Integer verticalOscMm;

	public TXMAC_Packet(@NonNull Decoder decoder) {
		super(Type.TXMAC_Packet);
		final int flags = decoder.uint8();
		ma_x = decoder.uint24();
		ma_y = decoder.uint24();
		ma_z = decoder.uint24();
		motionCount = decoder.uint8();
		motionCountTime1024 = decoder.uint16();
		gctMs = ((flags & 0x01) > 0) ? (Integer) decoder.uint16() : null;
		tapCount = ((flags & 0x02) > 0) ? (Integer) decoder.uint8() : null;
		verticalOscMm = ((flags & 0x04) > 0) ? (Integer) decoder.uint16() : null;
	}

	public TXMAC_Packet(long timeMs, int ma_x, int ma_y, int ma_z, int motionCount, int motionCountTime1024,
			@Nullable Integer gctMs, @Nullable Integer tapCount, @Nullable Integer verticalOscMm) {
		super(Type.TXMAC_Packet, timeMs);
		this.ma_x = ma_x;
		this.ma_y = ma_y;
		this.ma_z = ma_z;
		this.motionCount = motionCount;
		this.motionCountTime1024 = motionCountTime1024;
		this.gctMs = gctMs;
		this.tapCount = tapCount;
		this.verticalOscMm = verticalOscMm;
	}

	public int getMa_x() {
		return ma_x;
	}

	public int getMa_y() {
		return ma_y;
	}

	public int getMa_z() {
		return ma_z;
	}

	public int getMotionCount() {
		return motionCount;
	}

	/**
	 * @return time of the last motion event in 1/1024 s
	 */
	public int getMotionCountTime1024() {
		return motionCountTime1024;
	}

	public boolean hasGct() {
		return gctMs != null;
	}

	/**
	 * Check hasGct() first.
	 */
	public int getGctMs() {
		return gctMs;
	}

	public boolean hasTapCount() {
		return tapCount != null;
	}

	public int getTapCount() {
		return tapCount;
	}

	public boolean hasVerticalOsc() {
		return verticalOscMm != null;
	}

	public int getVerticalOsc() {
		return verticalOscMm;
	}

	@Override
	public String toString() {
		return "TXMAC_Packet [ma=" + ma_x + "/" + ma_y + "/" + ma_z + " motionCount=" + motionCount + " time="
				+ motionCountTime1024 + " gctMs=" + gctMs + " tapCount=" + tapCount + " vo=" + verticalOscMm + "]";
	}
}

package com.ralrevio.connector.packets.cpm_csc;

/**
 * A packet carrying cumulative wheel revolutions and the tick time of the last wheel event.
 */
public interface WheelRevsPacket {

	/**
	 * @return cumulative wheel revolutions, or -1 if absent
	 */
	long getWheelRevs();

	/**
	 * @return the time after which the tick counter wraps, in ms
	 */
	int getWheelRevsTickRolloverMs();

	/**
	 * @return the time of the last wheel event in ticks, or -1 if absent
	 */
	int getWheelRevsTicks();

	int getWheelRevsTicksPerSecond();

	boolean hasWheelRevs();
}

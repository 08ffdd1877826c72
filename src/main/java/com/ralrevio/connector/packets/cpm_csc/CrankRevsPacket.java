package com.ralrevio.connector.packets.cpm_csc;

/**
 * A packet carrying cumulative crank revolutions and the tick time of the last crank event.
 */
public interface CrankRevsPacket {

	/**
	 * @return cumulative crank revolutions, or -1 if absent
	 */
	int getCrankRevs();

	/**
	 * @return the time after which the tick counter wraps, in ms
	 */
	int getCrankRevsTickRolloverMs();

	/**
	 * @return the time of the last crank event in ticks, or -1 if absent
	 */
	int getCrankRevsTicks();

	int getCrankRevsTicksPerSecond();

	boolean hasCrankRevs();
}

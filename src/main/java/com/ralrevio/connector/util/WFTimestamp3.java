package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Timestamp handler.
 */
public class WFTimestamp3 {
	
	// Config
	private final int rolloverTimeMs;
	private final int ticksPerSecond;
	private final Logger log;
	
	// Instantiation - first value
	private long startTimeMs; // system time at first measurement
	
	// Continuous
	private long accumulatedTicks = 0;// use to accumulate all tick differences to minimize millisecond rounding errors
	private long baseSystemTimeMs = 0; // the reference system time set at the last reset
	private long currentDeviceTimeMs = 0;       // device time in ms
	private int lastDeviceTimeTicks = 0;
	private long lastSystemTimeMs = 0; // System time at last timestamp update

	// Metrics
	private long lastDeviceTimeDeltaMs;
	private long overflowCount = 0;
	
	// param rolloverTimeMs - MIN Time in ms that would be required for ticks counter rollover to occur
	public WFTimestamp3(int rolloverTimeMs, int ticksPerSecond, String logTag) {
		this.rolloverTimeMs = rolloverTimeMs;
		this.ticksPerSecond = ticksPerSecond;
		this.log = new Logger("WFTimestamp3-" + logTag);
	}
	
	/** @return the current device time in milliseconds, time may not change for multiple calls. in the case of an overflow, the current system time is returned*/
	public long getCurrentDeviceTimeMs() {
		return currentDeviceTimeMs;
	}

	/** @return the time in ms since the first measurement */
	public long getCurrentDeviceTimePeriodMs() {
		return currentDeviceTimeMs - startTimeMs;
	}

	/**
	 * Starts true so that before the first update the state reads as an overflow.
	 */
	private boolean rolloverOverflow = true;  // initialized as true
	
	public boolean hasRolloverOverflow() {
		return rolloverOverflow;
	}
	
	/**
	 * @param currentDeviceTimeTicks tick counter of the device
	 * @param currentSystemTimeMs system time in millis
	 * @return true if the ticks differ from the last tick value, false otherwise
	 */
	public boolean updateTimestamp(int currentDeviceTimeTicks, long currentSystemTimeMs) {
		
		long systemTimeDeltaMs = currentSystemTimeMs - lastSystemTimeMs; // time delta between this point and the last point
		
		// A zero start time means no update has happened yet, so a system time of 0 can never
		// start the timer.
		boolean brandNew = (startTimeMs == 0);
		// Ticks wrap every 65536, so a gap longer than rolloverTimeMs may hide wraps that can't be
		// counted; the timestamp is resynced to system time instead.
		boolean tooLongSinceLastValue		= (systemTimeDeltaMs > rolloverTimeMs); // true when last packet more than rolloverTime ago, in this case we dont know what timestamp we missed
		boolean resetTimestamp = brandNew || tooLongSinceLastValue;

		if (!resetTimestamp) {
			// normal
			// calculate the offset between this value and the last.. in ticks
			int deltaTicks = (currentDeviceTimeTicks - lastDeviceTimeTicks) & 0xFFFF;
			int deviceTimeDeltaMs = (int)Math.round((1000.0*deltaTicks)/ticksPerSecond);
			accumulatedTicks = accumulatedTicks + deltaTicks;
			// Converts the running tick total once rather than summing rounded deltas. At 1024
			// ticks/s, 1024 one-tick steps would each round to 1 ms (1024 ms), while the total
			// gives exactly 1000 ms.
			long newDeviceTimeMs = baseSystemTimeMs + Math.round((1000.0*accumulatedTicks)/ticksPerSecond);
			this.lastDeviceTimeDeltaMs = newDeviceTimeMs - this.currentDeviceTimeMs;
			this.currentDeviceTimeMs = newDeviceTimeMs;
			rolloverOverflow = false;
        }
		else {
			baseSystemTimeMs = currentSystemTimeMs;
			this.currentDeviceTimeMs = currentSystemTimeMs;
            accumulatedTicks = 0;
			// Zeroed before the change check, so a reset reports "changed" for any nonzero tick
			// value; the real ticks are stored afterwards and the next delta counts from them.
			this.lastDeviceTimeTicks = 0; // reset so that 0 works
			rolloverOverflow = true;
			// Counts every reset, including the first call.
			overflowCount ++;
			if (brandNew )
				startTimeMs = currentSystemTimeMs;
			if(tooLongSinceLastValue) {
				log.w("updateTimestamp tooLongSinceLastValue deltaSystemTimeMs=" + systemTimeDeltaMs );
			}
		}
				
		// return true if the ticks changed
		boolean changed = (currentDeviceTimeTicks != lastDeviceTimeTicks);
		
		// Must stay after the change check, which compares against the previous ticks.
		lastSystemTimeMs = currentSystemTimeMs;
		lastDeviceTimeTicks = currentDeviceTimeTicks;
		return changed;
	}
	
	@Deprecated
	public boolean updateTimestampMurraySpecialEdition(int currentDeviceTimeTicks, long currentSystemTimeMs) {
		return updateTimestamp(currentDeviceTimeTicks, currentSystemTimeMs);
	}
	@Deprecated
	public boolean updateTimestampMurraySpecialEdition_old(int currentDeviceTimeTicks, long currentSystemTimeMs) {
		long systemTimeDeltaMs = currentSystemTimeMs - lastSystemTimeMs; // time delta between this point and the last point
				
		int tickDelta = 0;
		boolean deltaLongerThanRolloverPeriod = false;

		tickDelta = currentDeviceTimeTicks - lastDeviceTimeTicks; // time delta between this point and the last point
		tickDelta = tickDelta & 0x0000FFFF;
		//delta time between current point and last point in ms
		int tickDeltaMs = (int)Math.round((1000.0*tickDelta)/ticksPerSecond);
		
		// check value of the rolloverTimeMs parameter.  If systemTime delta is greater than this number, 
		//  we need to make sure our jump in ticks ~ jump in wall time.  (because the max jump in ticks is rolloverTimeMs
		if (systemTimeDeltaMs > rolloverTimeMs) {
			// make sure our jump in ticks ~ jump in wall time
			deltaLongerThanRolloverPeriod = true;
		}
		
		boolean resetTimeStamp = false;
		// check if firstvalue
		if(startTimeMs ==0){
			resetTimeStamp = true;
		}
		
		// check if we need to change time values
		else if(deltaLongerThanRolloverPeriod){
			resetTimeStamp = true;
		}
		
		else if (systemTimeDeltaMs > tickDeltaMs+3){			 
			resetTimeStamp = true;
		}
			
		if(resetTimeStamp){
			accumulatedTicks = 0; // reset this for next roll over cycle;
			this.baseSystemTimeMs = currentSystemTimeMs;
			currentDeviceTimeMs = currentSystemTimeMs;  
			lastDeviceTimeTicks = 0;
			this.rolloverOverflow = true;
			overflowCount ++;
			if (startTimeMs == 0)
				startTimeMs = currentSystemTimeMs;
		} else {
			accumulatedTicks += tickDelta;
	
			long deviceTimeMsThisCall = baseSystemTimeMs + Math.round(1000.0*accumulatedTicks/ticksPerSecond);
			 lastDeviceTimeDeltaMs = deviceTimeMsThisCall - currentDeviceTimeMs;
			 currentDeviceTimeMs = deviceTimeMsThisCall; // we return this..


			rolloverOverflow = false;
		}
		
		// return true if the ticks changed
		boolean updated = (currentDeviceTimeTicks != lastDeviceTimeTicks);
		
		lastSystemTimeMs = currentSystemTimeMs;
		lastDeviceTimeTicks = currentDeviceTimeTicks;
		
		return updated;
			
	}

	public long getLastDeviceTimeDeltaMs() {
		return lastDeviceTimeDeltaMs;
	}
	
	public int getLastDeviceTimeTicks() {
		return lastDeviceTimeTicks;
	}
	
	@Override
	public String toString() {
		return "WFTimestamp3 [currentDeviceTimeMs=" + currentDeviceTimeMs + ", overflowCount=" + overflowCount + "]";
	}
}

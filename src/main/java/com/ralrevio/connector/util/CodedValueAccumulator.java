package com.ralrevio.connector.util;

import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;

/**
 * Accumulates a series of coded values.
 * <p>
 * The arguments to the constructor specify the initial value, the initial time and the rollover mask of the coded value.<br>
 *
**/
public class CodedValueAccumulator {

	/**
	 * No method here is synchronized; callers on several threads need their own lock.
	 */
	private long lastValue;

	private long accumulatedValue;
	private long lastDelta;
    
	private long periodStartMs;
	private long lastTimeMs;
    private long lastChangeTimeMs;

	private final long rollover;

    public static final int ROLLOVER_ONE_BYTE = 0xFF;
    public static final int ROLLOVER_TWO_BYTES = 0xFFFF;
    public static final int ROLLOVER_THREE_BYTES = 0xFFFFFF;
    public static final long ROLLOVER_FOUR_BYTES = 0xFFFFFFFFL;
    
    @NonNull
    private static final Collection<Long> VALID_ROLLOVERS = Arrays.asList((long)ROLLOVER_ONE_BYTE,
    		(long)ROLLOVER_TWO_BYTES, (long)ROLLOVER_THREE_BYTES, (long)ROLLOVER_FOUR_BYTES);
    
    public CodedValueAccumulator(long initValue, long initTimeMs, long rollover) {
        
    	// -1 means there is no initial value, and the counter starts from 0.
    	if (initValue == -1) {
        	initValue = 0;
        } else if (initValue < 0) {
        	throw new IllegalArgumentException("CodedValueAccumulator initValue cannot be negative "+initValue);
        }
        
        // Only the four byte-width masks are accepted, so the mask is always 2^n - 1.
        if (!VALID_ROLLOVERS.contains(rollover)) {
        	throw new IllegalArgumentException("CodedValueAccumulator illegal rollover  "+rollover);
        }
        
        if (rollover != -1 && initValue > rollover) {
        	throw new IllegalArgumentException("CodedValueAccumulator initValue already greater than rollover "+initValue+" "+rollover);
        }
        
        accumulatedValue = 0;

        lastValue = initValue;

        periodStartMs = initTimeMs;
        lastTimeMs = initTimeMs;
        lastChangeTimeMs = initTimeMs;

        this.rollover = rollover;
    }

    /**
     * @return the accumulated value
     */
    public long getAccumulatedValue() { 
        return accumulatedValue;
    }
    
    /**
     * @return the time period corresponding to {@link #getAccumulatedValue()}
     */
    public long getAccumulationPeriodMs() {
    	return lastTimeMs - periodStartMs;
    }
    
    /**
     * @return the last value passed to {@link #registerValue(long, long)} or {@link #adjust(long, long)}
     */
    public long getLastValue() {
    	return lastValue;
    }
    
    /**
     * @return the last time the accumulated value changed
     */
    public long getLastChangeTimeMs() {
    	return lastChangeTimeMs;
    }
    
    /**
     * Records a new coded value and accumulates the difference (that is, the number of ticks)
     * between it and the lastValue.
     *
     * @param newValue
     * @param timeMs
     * @return whether the coded value changed since the last time it was set
     */
    public boolean registerValue(long newValue, long timeMs) {
    	// Masking takes the difference modulo rollover + 1. With 0xFF, 250 followed by 4 gives 10.
    	// A step backwards reads as a near-full wrap: 10 followed by 9 gives 255.
    	lastDelta = (newValue - lastValue) & rollover;
        accumulatedValue += lastDelta;
        
        // After masking, lastDelta is never negative, so this test is the same as lastDelta != 0.
        if (lastDelta > 0) {
            lastChangeTimeMs = timeMs;
        }
        
        lastValue = newValue;
        lastTimeMs = timeMs;
        
        return lastDelta != 0;
    }
    
    /**
     * Resets the accumulatedValue and accumulationPeriodMs
     */
    public void reset() {
    	// lastValue is kept, so the next registerValue still measures from the last coded value.
    	accumulatedValue = 0;
    	periodStartMs = lastTimeMs;
        lastChangeTimeMs = lastTimeMs;
    }

	public long getLastDelta() {
		return lastDelta;
	}
	
	/**
	 * Adjusts the value and time without adding whatever is between the last corresponding value and the new one.
	 * 
	 * @param newValue
	 * @param timeMs
	 */
	public void adjust(long newValue, long timeMs) {
		// The accumulated value, lastDelta and lastChangeTimeMs do not move, but the accumulation
		// period stretches to timeMs.
		lastValue = newValue;
		lastTimeMs = timeMs;
	}
}

package com.ralrevio.common.avg;

import android.support.annotation.NonNull;

import com.ralrevio.common.util.NumberUtils;

/**
 * Interpolates between a list of values based on a specified period.
 */
public abstract class Interpolator {

	/**
	 * period is the output step in ms. Output times start from a time rounded by
	 * NumberUtils.roundDownTo and advance by period.
	 */
	private final int period;

	private final long maxInterpolationMs;

	protected abstract void onInterpolatedValue(long newInterpolatedTimeMs, double newInterpolatedVal, double newInterpolatedDelatVal);
	
	@NonNull
	private final State state = new State();
	
	public Interpolator(int period, long maxInterpolationMs) {
		this.period = period;
		this.maxInterpolationMs = maxInterpolationMs;
	}

	/**
	 * add() here calls onInterpolatedValue() before any subclass constructor body or field
	 * initialiser has run.
	 */
	public Interpolator(int period, long firstTimeMs, double firstVal, long maxInterpolationMs) {
		this.period = period;
		this.maxInterpolationMs = maxInterpolationMs;
		add(firstTimeMs, firstVal);
	}

	/**
	 * @return # interpolated values this raw value did create
	 *         (i.e. if none, the value was rounded down).
	 */
	public int add(long timeMs, double val) {
		synchronized(state) {
			// A new series starts on the first sample, after muteNextInterpolationPeriod(), or
			// when the gap reaches maxInterpolationMs.
			if ((state.lastTimeMs == Long.MIN_VALUE) || ((timeMs - state.lastTimeMs) >= maxInterpolationMs)) {
				// New set of data, take first value
				state.lastInterpolatedTimeMs = NumberUtils.roundDownTo(timeMs, period);
				state.lastInterpolatedVal = val;
				// The rounded time, not the raw one, becomes the raw anchor, so the next
				// interpolation line starts on the grid point.
				state.lastTimeMs = state.lastInterpolatedTimeMs;
				state.lastVal = val;
				onInterpolatedValue(state.lastInterpolatedTimeMs, val, 0.0);  // First value -> no delta so 0.0
				return 1;   // First - so 1 value added
			}

			long startMs = state.lastInterpolatedTimeMs;
			long endMs = state.lastTimeMs;
			double startValue = state.lastVal;
			int valsDidCreated = 0;
			// One value is emitted per grid point after the last emitted one, up to and including
			// timeMs. For example, with period 1000, last emitted 2000 and timeMs 4500, values are
			// emitted at 3000 and 4000. None are emitted if timeMs has not reached the next grid
			// point.
			for (long i = startMs + period; i <= timeMs; i += period) {

				// Interpolate value
				double percentLongThere = (i - endMs);   
				double percentToLong = (timeMs - endMs);  
				double percentProgress = percentLongThere / percentToLong;
				double interpolatedValue = startValue + percentProgress * (val - startValue);
				
				// The delta is relative to the previously emitted value. The first value of a
				// series reports 0.0.
				double interpolatedDeltaVal = interpolatedValue - state.lastInterpolatedVal;
				
				onInterpolatedValue(i, interpolatedValue, interpolatedDeltaVal);
				
				state.lastInterpolatedTimeMs = i;
				state.lastInterpolatedVal = interpolatedValue;
				valsDidCreated++;
			}

			// The raw point is updated only after the loop, so the loop interpolates from the
			// previous raw point.
			state.lastTimeMs = timeMs;
			state.lastVal = val;
			return valsDidCreated;
		}
	}
	
	/**
	 * Adds a value relative to the last raw time and value.
	 */
	public void add_Dt_Dy(long deltaTimeMs, double deltaVal) {
		synchronized(state) {
			// -Double.MAX_VALUE and Long.MIN_VALUE mark unset state. After a mute, lastTimeMs is
			// unset, so this throws even though lastVal is kept.
			if ((state.lastVal == -Double.MAX_VALUE) || (state.lastTimeMs == Long.MIN_VALUE)) {
				throw new AssertionError();
			} else {
				add(state.lastTimeMs + deltaTimeMs, state.lastVal + deltaVal);
			}
		}
	}
	
	/**
	 * Adds a value relative to the last raw value.
	 */
	public void add_Dy(long timeMs, double deltaVal) {
		synchronized(state) {
			// Only lastVal is needed, so this still works after muteNextInterpolationPeriod().
			if ((state.lastVal == -Double.MAX_VALUE)) {
				throw new AssertionError();
			} else {
				add(timeMs, state.lastVal + deltaVal);
			}
		}
	}
	
	/**
	 * Fast forward to a given point in time, to create any interpolated points
	 * that would have been calculated if the ticks were there along the way.
	 * 
	 * Note, the value is replicated at time 'timeMs' for all interpolated values,
	 * which isn't really accurate, but is handy in certain specific situations.
	 * 
	 * @param timeMs
	 */
	public void fastForward(long timeMs) {
		synchronized(state) {
			// Repeats the last raw value, so every point emitted up to timeMs lies on a line
			// ending at that same value.
			add(timeMs, state.lastVal);
		}
	}

	/**
	 * Mute the next interpolation period.
	 * 
	 * <p>
	 * After this has been called, the next sample (time comes after the mute method) 
	 * will not interpolate.
	 */
	public void muteNextInterpolationPeriod() {
		synchronized(state) {
			// Only the time is cleared. The next add() starts a new series without filling the
			// gap, while lastVal stays usable by add_Dy().
			state.lastTimeMs = Long.MIN_VALUE;
		}
	}
	
	/**
	 * @return the raw (not interpolated) time.
	 */
	public long getRawTime() {
		synchronized(state) {
			return state.lastTimeMs;
		}
	}

	/**
	 * @return value at the raw (not interpolated) time.
	 */
	public double getRawValue() {
		synchronized(state) {
			return state.lastVal;
		}
	}
	
	public boolean isInitialised() {
		synchronized(state) {
			return (state.lastTimeMs != Long.MIN_VALUE);
		}
	}
	
	private static class State {
		long lastTimeMs = Long.MIN_VALUE;
		double lastVal = -Double.MAX_VALUE;
		long lastInterpolatedTimeMs = Long.MIN_VALUE;
		double lastInterpolatedVal = -Double.MAX_VALUE;
	}
	
}

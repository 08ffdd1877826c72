/*
 * Collects a time series resampled at a fixed period: raw samples go to an Interpolator, whose
 * callback appends each evenly spaced (time, value) it produces to a list. Readers index into that
 * list while writers append, so both sides lock the same holder object.
 */
package com.ralrevio.common.avg;

import java.util.ArrayList;
import java.util.List;

/**
 * An array of interpolated values.
 */
public class InterpolatedArray {

	private final EntryHolder holder = new EntryHolder();
	
	private final Interpolator interpolator;
	
	public InterpolatedArray(int interpolationPeriodMs) {
		// The anonymous subclass turns each emitted value into an Entry; the delta value passed to
		// the callback is not stored.
		interpolator = new Interpolator(interpolationPeriodMs, Long.MAX_VALUE) {
			@Override
			protected void onInterpolatedValue(long timeMs, double val, double deltaVal) {
				synchronized(holder) {
					holder.entries.add(new Entry(timeMs, val));
				}
			}
		};
	}
	
	public InterpolatedArray(int interpolationPeriodMs, long firstTimeMs, double firstVal) {
		// Seeds the series: the Interpolator constructor adds the first value, which appends one
		// entry at firstTimeMs rounded down to the period.
		interpolator = new Interpolator(interpolationPeriodMs, firstTimeMs, firstVal, Long.MAX_VALUE) {
			@Override
			protected void onInterpolatedValue(long timeMs, double val, double deltaVal) {
				synchronized(holder) {
					holder.entries.add(new Entry(timeMs, val));
				}
			}
		};
	}

	/**
	 * @return # interpolated values this raw value did create
	 *         (i.e. if none, the value was rounded down).
	 */
	public int add(long timeMs, double val) {
		// The count equals the entries appended by this call; e.g. with period 1000 and last raw
		// time 1000, adding at 3500 appends entries at 2000 and 3000 and returns 2.
		return interpolator.add(timeMs, val);
	}
	
	public void fastForward(long toTimeMs) {
		interpolator.fastForward(toTimeMs);
	}
	
	public Entry get(int index) {
		synchronized(holder) {
			return holder.entries.get(index);
		}
	}

	/**
	 * Get the last n entries.
	 * 
	 * @param maxN
	 * @return the last maxN entries, oldest first
	 */
	public Entry[] getLastAdded(int maxN) {
		Entry[] entries = new Entry[maxN];

		synchronized(holder) {
			int listSize = holder.entries.size();
			for (int i = 0; i < maxN; ++i) {
				// Copies the newest maxN entries in list order; e.g. size 5 and maxN 2 read
				// indices 3 and 4.
				entries[i] = holder.entries.get(listSize - maxN + i);
			}
			return entries;
		}
	}

	public long getRawTime() {
		return interpolator.getRawTime();
	}
	
	public double getRawValue() {
		return interpolator.getRawValue();
	}
	
	public long getTime(int index) {
		return get(index).timeMs;
	}
	
	public double getValue(int index) {
		return get(index).val;
	}
	
	public int size() {
		synchronized(holder) {
			return holder.entries.size();
		}
	}
	
	/////
	// BEGIN: *** Nested classes ***.
	/////

	public static class Entry {
		private final long timeMs;
		private final double val;
		private Entry(long timeMs, double val) {
			this.timeMs = timeMs;
			this.val = val;
		}
		public long getTime() {
			return timeMs;
		}
		public double getValue() {
			return val;
		}
		@Override
		public String toString() { return "Entry [" + timeMs + " " + val + "]"; }
	}

	private static class EntryHolder {
		public final List<Entry> entries;
		
		public EntryHolder() {
			entries = new ArrayList<>();
		}
	}
	
	/////
	// END: *** Nested classes ***.
	/////

}

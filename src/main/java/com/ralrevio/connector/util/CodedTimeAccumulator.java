package com.ralrevio.connector.util;

import com.ralrevio.common.log.Logger;

/**
 * Translates a series of coded-time values (see {@link #add(int, long)}) to a series of cumulative
 * time values. The input time value arises from a counter on the device that rolls over after a
 * certain amount of time. For example, a 16 bit counter in a device counting in 1024ths of a
 * second will roll over every 64 seconds.
 *
 * The arguments to the constructor specify the longest gap in system time between two values that
 * is still accumulated, and the number of counter ticks per second. Tick deltas are taken over 16
 * bits.
 */
public class CodedTimeAccumulator {

    /**
     * The default tracker reports a drift factor of 1.0 until its system-time range reaches one
     * minute.
     */
    private final DriftTracker driftTracker = new DriftTracker();
    private final Logger logger;
    private final int rolloverTimeMs;
    private final int ticksPerSecond;
    /**
     * One lock guards every field. applyDelta takes this same monitor again from inside add, which
     * Java allows because monitors are reentrant.
     */
    private final State state = new State();

    public CodedTimeAccumulator(int rolloverTimeMs, int ticksPerSecond, String logTag) {
        this.rolloverTimeMs = rolloverTimeMs;
        this.ticksPerSecond = ticksPerSecond;
        this.logger = new Logger("CodedTimeAccumulator-" + logTag);
    }

    /**
     * Records a new coded time value. When it is accepted, the current delta and the total time
     * accumulation, both corrected by the drift measured across the incoming values, are saved,
     * along with the incoming coded value and system time.
     * 
     * @param deviceTimeTicks coded value representing time on the device, monotonically increasing
     *                        except when the counter rolls over.
     * @param systemTimeMs System.currentTimeMillis(), or the equivalent
     * @return whether the value was accumulated
     */
    public boolean add(int deviceTimeTicks, long systemTimeMs) {
        synchronized (state) {
            long deltaSystemTimeMs = systemTimeMs - state.lastSystemTimeMs;
            // On the first call lastSystemTimeMs is still 0, so this value means nothing, but the
            // first branch never reads it.
            boolean tooLongSinceLastValue = deltaSystemTimeMs > rolloverTimeMs;
            if (!state.initialized) {
                state.initialized = true;
                state.lastSystemTimeMs = systemTimeMs;
                state.lastDeviceTimeTicks = deviceTimeTicks;
                state.valid = false;
            } else if (state.lastDeviceTimeTicks == deviceTimeTicks) {
                logger.v("add ignoring deltaDeviceTimeRawMs 0");
                state.valid = false;
            } else if (tooLongSinceLastValue) {
                logger.e("add tooLongSinceLastValue deltaSystemTimeMs=" + deltaSystemTimeMs);
                state.lastSystemTimeMs = systemTimeMs;
                state.lastDeviceTimeTicks = deviceTimeTicks;
                state.valid = false;
            } else {
                // Subtraction binds tighter than &, so this is (new - last) & 0xFFFF. A single
                // wrap still gives a positive delta: last 65530 and new 6 give 12 ticks.
                long deltaDeviceTicks = deviceTimeTicks - state.lastDeviceTimeTicks & 0xFFFF;
                // At 1024 ticks per second, 12 ticks give round(11.72) = 12 ms and 512 ticks give
                // 500 ms.
                long deviceDeltaMs = Math.round((deltaDeviceTicks * 1000d) / ticksPerSecond);
                long deltaDeltasMs = Math.abs(deviceDeltaMs - deltaSystemTimeMs);
                // When the device delta and the system delta differ by more than 10 s, the sample
                // is rejected. The baselines move, but nothing is accumulated.
                if (deltaDeltasMs > 10000) {
                    logger.e("add deltaDeltasMs too big ", deltaDeltasMs);
                    state.lastSystemTimeMs = systemTimeMs;
                    state.lastDeviceTimeTicks = deviceTimeTicks;
                    state.valid = false;
                } else {
                    applyDelta(deltaSystemTimeMs, deviceDeltaMs);
                    state.lastSystemTimeMs = systemTimeMs;
                    state.lastDeviceTimeTicks = deviceTimeTicks;
                    state.valid = true;
                }
            }

            // Returns false for the first sample, for duplicates, for gaps and for rejected
            // deltas. The delta and accumulated getters then still hold the last accepted values.
            return state.valid;
        }
    }

    private void applyDelta(long deltaSysTimeMs, long deltaDevTimeRawMs) {
        synchronized (state) {
            double driftFactor = driftTracker.add_Dt(deltaSysTimeMs, deltaDevTimeRawMs);

            // The factor is device range over system range, so dividing by it scales the delta to
            // the system clock. The cast truncates, e.g. 1000 / 1.001 gives 999.
            state.deltaDeviceTimeMs = (long) (deltaDevTimeRawMs / driftFactor);
            state.accumDeviceTimeMs += state.deltaDeviceTimeMs;

            logger.v("addDeltas deltaSysTimeMs=" + deltaSysTimeMs,
                    "deltaDevTimeRawMs=" + deltaDevTimeRawMs,
                    "deltaDevTimeFixedMs=" + state.deltaDeviceTimeMs,
                    "accumDevTimeFixedMs=" + state.accumDeviceTimeMs,
                    "sysTimeRangeMs=" + driftTracker.timeRange1Ms(),
                    "devTimeRange2Ms=" + driftTracker.timeRange2Ms(), "driftFactor=" + driftFactor);
        }
    }
    
    public long getAccumDeviceTimeMs() {
        synchronized (state) {
            return state.accumDeviceTimeMs;
        }
    }
    
    public long getDeltaDeviceTimeMs() {
        synchronized (state) {
            return state.deltaDeviceTimeMs;
        }
    }
    
    public int getDeviceTimeTicks() {
        synchronized (state) {
            return state.lastDeviceTimeTicks;
        }
    }

    public boolean isValid() {
        synchronized (state) {
            return state.valid;
        }
    }

    private static class State {
        long lastSystemTimeMs = 0;
        boolean initialized;
        int lastDeviceTimeTicks = 0;
        long deltaDeviceTimeMs;
        long accumDeviceTimeMs;
        boolean valid = false;
    }
}

package com.ralrevio.connector.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Accumulates drift data for the {@link CodedTimeAccumulator}.
 */
public class DriftTracker {

    /**
     * Nothing here is synchronized; CodedTimeAccumulator calls add_Dt only while holding its state
     * lock.
     */
    private final long minPeriodMs;
    
    @NonNull
    private final MovAvg period1Avg;
    
    @NonNull
    private final MovAvg period2Avg;

    public DriftTracker() {
        // The factor stays 1.0 until the first average spans one minute. Both averages are built
        // with the ten-minute period.
        this(TimePeriod.fromMin(1.0), TimePeriod.fromMin(10.0));
    }

    public DriftTracker(@NonNull TimePeriod minPeriod, @NonNull TimePeriod maxPeriod) {
        this.minPeriodMs = minPeriod.asMs();
        
        this.period1Avg = new MovAvg(maxPeriod);
        this.period2Avg = new MovAvg(maxPeriod);
    }

    /**
     * Add an absolute measure of time to each average.
     * 
     * @param time1ms
     * @param time2ms
     * @return the drift factor represented as ratio of time2 to time1 (e.g. a drift factor of 1.001 means the
     *         that time2 has elapsed 1/1000th of a second for every second time1 elapsed)
     */
    public double add(long time1ms, long time2ms) {
        // Only each average's time range feeds the drift factor; the sample value is never read.
        period1Avg.add(time1ms, 0.0);
        period2Avg.add(time2ms, 0.0);

        return computeDriftFactor();
    }

    /**
     * Add a delta measure of time to each average.
     * 
     * @param delta1ms
     * @param delta2ms
     * @return the drift factor represented as ratio of time2 to time1 (e.g. a drift factor of 1.001 means the
     *         that time2 has elapsed 1/1000th of a second for every second time1 elapsed)
     */
    public double add_Dt(long delta1ms, long delta2ms) {
        period1Avg.add_Dt(delta1ms, 0.0);
        period2Avg.add_Dt(delta2ms, 0.0);

        return computeDriftFactor();
    }
    
    private double computeDriftFactor() {
        long timeRange1Ms = period1Avg.timeRangeMs();
        long timeRange2Ms = period2Avg.timeRangeMs();

        // Below the minimum range the factor stays 1.0. This also prevents dividing by a zero
        // range whenever minPeriodMs is positive.
        if (timeRange1Ms < minPeriodMs) {
            return 1.0;
        } else {
            // Second range over first range: 600600 ms against 600000 ms gives 1.001.
            return (double) timeRange2Ms / (double) timeRange1Ms;
        }
    }

    public long timeRange1Ms() {
        return period1Avg.timeRangeMs();
    }

    public long timeRange2Ms() {
        return period2Avg.timeRangeMs();
    }
}

package com.ralrevio.common.test.valuegenerators;

import com.ralrevio.common.datatypes.Rate;

/**
 * Calculates a (montonically increasing) accumulation of events from a (variable) rate.
 */
public class RateAccumGenerator {

    private double totalEvents = 0;
    private double lastTimeMs;
    private double deltaEvents = 0;
    /**
     * -Float.MAX_VALUE is a sentinel meaning no rate has been sampled yet.
     */
    private double rateEps = -Float.MAX_VALUE;

    private final IValueGenerator rateGenerator;

    public RateAccumGenerator(IValueGenerator rateGenerator) {
        this.rateGenerator = rateGenerator;
    }

    /**
     * @return the number of events between the last two next() calls.
     */
    public double getDeltaEvents() {
        return deltaEvents;
    }

    /**
     * @return the rate in events per second.
     */
    public double getRateEps() {
        return rateEps != -Float.MAX_VALUE ? rateEps : 0;
    }

    /**
     * @return total accumlated events.
     */
    public double getTotalEvents() {
        return totalEvents;
    }

    /**
     * Advance the counter. Call this regularly (and after having set a valid time for the rate generator)
     * @param timeMs current time in millis (or some other suitable increment)
     */
    public void next(double timeMs) {
        double rateEps = rateGenerator.get(timeMs);
        // On the first call only the rate and time are recorded. deltaEvents stays 0, so the total
        // does not change.
        if (this.rateEps != -Float.MAX_VALUE) {
            // Uses both the current and the previous rate over the time elapsed since the last
            // call.
            deltaEvents = Rate.getEventsOverPeriod(rateEps, this.rateEps, timeMs - lastTimeMs);
        }

        totalEvents += deltaEvents;
        this.rateEps = rateEps;
        lastTimeMs = timeMs;
    }
}

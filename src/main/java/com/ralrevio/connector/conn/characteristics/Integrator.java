/*
 * Integrates a sampled rate over time into a running event count using the trapezoid rule. It
 * keeps the span covered and the last rate, so it can report an average in the same per-minute or
 * per-second unit it was given. The constructor fixes the starting sample and registerRate adds
 * each later one. reset starts a new span from the latest sample.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

public class Integrator {

    /**
     * Converts a rate into events per millisecond; for example, 120 per minute gives 0.002.
     */
    private static double toEventsPerMs(@NonNull RateType rateType, double rate) {

        switch (rateType) {
            case PER_MINUTE:
                return rate / 60000.0;

            case PER_SECOND:
                return rate / 1000.0;

            default:
                throw new AssertionError("Unexpected enum constant " + rateType);
        }
    }

    public static enum RateType {
        PER_MINUTE, PER_SECOND
    }

    @NonNull
    private final RateType rateType;

    /**
     * The previous rate in events per millisecond, used as the left edge of the next trapezoid.
     */
    private double lastEventsPerMs;

    private double accumulatedEvents;

    private long samples;

    private long lastTimeMs, firstTimeMs;

    private double lastRate;

    public Integrator(@NonNull RateType rateType, double initialRate, long initalTimeMs) {
        this.rateType = rateType;

        this.lastRate = initialRate;
        this.lastEventsPerMs = toEventsPerMs(rateType, initialRate);
        this.lastTimeMs = initalTimeMs;
        this.firstTimeMs = initalTimeMs;

        this.samples = 1L;
    }

    public void registerRate(double rate, long timeMs) {
        // Time since the previous sample; two samples with equal timestamps add nothing.
        final double elapsedMs = timeMs - lastTimeMs;
        final double newEventsPerMs = toEventsPerMs(rateType, rate);

        // trapezoidal integration between the previous and the new rate
        final double area = (newEventsPerMs - lastEventsPerMs) * elapsedMs * 0.5;
        // Adds the mean of the old and new rates times the elapsed time. For example, 0.001 then
        // 0.002 per ms over 60000 ms adds 30 + 60 = 90 events.
        accumulatedEvents = area + lastEventsPerMs * elapsedMs + accumulatedEvents;

        lastEventsPerMs = newEventsPerMs;
        samples++;

        lastRate = rate;
        lastTimeMs = timeMs;
    }

    public long getAccumulationTimeMs() {
        return lastTimeMs - firstTimeMs;
    }

    public double getAccumulatedEvents() {
        return accumulatedEvents;
    }

    public double getAvgRate() {
        // With no accumulated events there is nothing to average, so the last rate is returned as
        // is. This is the case right after construction or reset.
        if (accumulatedEvents == 0) {
            return lastRate;
        }

        // For example, 90 events over 60000 ms gives 0.0015 per ms, which the per-minute case
        // below turns into 90.
        final double avgPerMs = accumulatedEvents / (lastTimeMs - firstTimeMs);

        final double avgRate;

        switch (rateType) {
            case PER_MINUTE:
                avgRate = avgPerMs * 1000.0 * 60.0;
                break;

            case PER_SECOND:
                avgRate = avgPerMs * 1000.0;
                break;

            default:
                throw new AssertionError("Unexpected enum constant " + rateType);
        }

        return avgRate;
    }

    @NonNull
    public RateType getRateType() {
        return rateType;
    }

    public double getLastRate() {
        return lastRate;
    }

    public void reset() {
        // Starts the new span at the latest sample and rebuilds the edge rate from lastRate.
        // getAvgRate then returns lastRate until the next registerRate.
        firstTimeMs = lastTimeMs;
        lastEventsPerMs = toEventsPerMs(rateType, lastRate);
        accumulatedEvents = 0;
        samples = 1;
    }

    @Override
    public String toString() {
        return "Integrator [rateType=" + rateType + ", lastEventsPerMs=" + lastEventsPerMs
                + ", accumulatedEvents=" + accumulatedEvents + ", samples=" + samples
                + ", lastTimeMs=" + lastTimeMs + ", firstTimeMs=" + firstTimeMs + ", lastRate="
                + lastRate + ", getAvgRate()=" + getAvgRate() + "]";
    }
}

/*
 * Holds a frequency as events per second and converts it to per-hour, per-minute and
 * per-millisecond views. It also estimates how many events occur over a time span, either at a
 * constant rate or by averaging a previous and a current rate. Equality and hashing compare the
 * exact double bit pattern.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Rate {

    private static final DecimalFormat format = new DecimalFormat("#.00");

    /**
     * Shared zero instance, built through the same factory as every other Rate.
     */
    public static final Rate ZERO = Rate.fromEventsPerSecond(0);

    private final double eventsPerSecond;

    private Rate(double eventsPerSecond) {
        this.eventsPerSecond = eventsPerSecond;
    }

    public double asEventsPerHour() {
        return 3600.0 * eventsPerSecond;
    }

    public double asEventsPerMillisecond() {
        return eventsPerSecond / 1000.0;
    }

    public double asEventsPerMinute() {
        return 60.0 * eventsPerSecond;
    }

    public double asEventsPerSecond() {
        return eventsPerSecond;
    }

    /**
     * Double.compare orders -0.0 below 0.0 and treats NaN as the largest value, which stays
     * consistent with equals.
     */
    public int compare(Rate other) {
        return Double.compare(eventsPerSecond, other.eventsPerSecond);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Rate other = (Rate) obj;
        if (Double.doubleToLongBits(eventsPerSecond) != Double.doubleToLongBits(other.eventsPerSecond))
            return false;
        return true;
    }

    /**
     * Dividing by 1000.0 keeps the milliseconds fractional, so 1500 ms counts as 1.5 s instead of
     * truncating to 1.
     */
    public double getEventsOverPeriod(long timeMs) {
        return (timeMs / 1000.0) * this.asEventsPerSecond();
    }

    /**
     * This instance is the current rate and the argument is the earlier rate. Swapping them
     * changes the result whenever the two rates differ.
     */
    public double getEventsOverPeriod(Rate previousRate, double periodMs) {
        return getEventsOverPeriod(asEventsPerSecond(), previousRate.asEventsPerSecond(), periodMs);
    }

    public double getEventsOverPeriod(Rate previousRate, TimePeriod period) {
        return getEventsOverPeriod(asEventsPerSecond(), previousRate.asEventsPerSecond(),
                period.asMs());
    }

    public double getEventsOverPeriod(TimePeriod period) {
        return asEventsPerSecond() * period.asSeconds();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(eventsPerSecond);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return eventsPerSecond < 0.0;
    }

    public boolean isPositive() {
        return eventsPerSecond > 0.0;
    }

    public boolean isZero() {
        return eventsPerSecond == 0.0;
    }

    @Override
    public String toString() {
        // Example: 2 events per second prints as "2.00/sec, 120.00/min".
        return format.format(eventsPerSecond) + "/sec, " + format.format(asEventsPerMinute())
                + "/min";
    }

    public static int compare(Rate r1, Rate r2) {
        return Double.compare(r1.eventsPerSecond, r2.eventsPerSecond);
    }

    public static Rate fromEventsPerHour(double eventsPerHour) {
        return new Rate(eventsPerHour / 3600.0);
    }

    public static Rate fromEventsPerMillisecond(double eventsPerMs) {
        return new Rate(eventsPerMs * 1000.0);
    }

    public static Rate fromEventsPerMinute(double eventsPerMinute) {
        return new Rate(eventsPerMinute / 60.0);
    }

    public static Rate fromEventsPerSecond(double eventsPerSecond) {
        return new Rate(eventsPerSecond);
    }

    /**
     * Integrates a rate that changes linearly over the period, which is the trapezoid area (prev +
     * now) / 2 × t. Example: prev 2/s, now 4/s and 1000 ms gives 1 × 2 / 2 + 2 × 1 = 3 events.
     */
    public static double getEventsOverPeriod(double rateNowEventsPerSec,
            double ratePrevEventsPerSec, double deltaMs) {
        // Assuming constant acceleration, we can interpolate
        final double timePeriodS = deltaMs / 1000.0;
        final double rateDelta = rateNowEventsPerSec - ratePrevEventsPerSec;
        return (timePeriodS * rateDelta) / 2.0 + ratePrevEventsPerSec * timePeriodS;
    }

}

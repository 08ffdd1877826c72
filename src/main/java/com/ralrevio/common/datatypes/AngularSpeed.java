package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * Simple representation of a angular speed in RPMs
 * <p>
 * This class is immutable.
 */
@SuppressWarnings("unused")
public class AngularSpeed {

    public static final AngularSpeed ZERO = fromRevolutionsPerMinute(0.0);

    private final static DecimalFormat rpmFormat = new DecimalFormat("#.00");

    private final double revolutionsPerMinute;

    private AngularSpeed(double aRevolutionsPerMinute) {
        revolutionsPerMinute = aRevolutionsPerMinute;
    }

    /**
     * Return the radians per second value of this AngularSpeed.
     */
    public double asRadiansPerSecond() {
        return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
    }

    /**
     * Return the radians per second value of this AngularSpeed.
     */
    public double asRadPerSec() {
        return convertRevolutionsPerMinuteToRadiansPerSecond(revolutionsPerMinute);
    }

    /**
     * Return the RPM value of this AngularSpeed.
     */
    public double asRevolutionsPerMinute() {
        return revolutionsPerMinute;
    }

    /**
     * Return the RPS value of this AngularSpeed.
     */
    public double asRevolutionsPerSecond() {
        return revolutionsPerMinute / 60;
    }

    /**
     * Return the RPM value of this AngularSpeed.
     */
    public double asRpm() {
        return revolutionsPerMinute;
    }

    /**
     * Return the RPS value of this AngularSpeed.
     */
    public double asRps() {
        return revolutionsPerMinute / 60;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            AngularSpeed other = (AngularSpeed) obj;
            // Compares bit patterns to match hashCode, so NaN equals NaN and 0.0 does not equal
            // -0.0.
            return (Double.doubleToLongBits(revolutionsPerMinute) == Double.doubleToLongBits(other.revolutionsPerMinute));
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(revolutionsPerMinute);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isPositive() {
        // False for zero, negative values and NaN.
        return (revolutionsPerMinute > 0.0);
    }

    public boolean isZero() {
        return (revolutionsPerMinute == 0.0);
    }

    @Override
    public String toString() {
        // The pattern "#.00" always prints two decimals. Any negative value keeps its sign.
        return rpmFormat.format(revolutionsPerMinute) + " rpm";
    }

    public static double convertRevolutionsPerMinuteToRadiansPerSecond(double revolutionsPerMinute) {
        // Uses 2π/60 = π/30. For example, 60 rpm gives 2π, about 6.283 rad/s.
        return (Math.PI * revolutionsPerMinute) / 30.0;
    }

    public static AngularSpeed fromRevolutionsPerMinute(double revolutionsPerMinute) {
        return new AngularSpeed(revolutionsPerMinute);
    }

    public static AngularSpeed fromRpm(double rpm) {
        return new AngularSpeed(rpm);
    }

    public static AngularSpeed fromRps(float rps) {
        // A float rps is widened to double and stored as rpm. For example, 1.5 rps gives 90 rpm.
        return new AngularSpeed(60.0 * rps);
    }
}

/*
 * Holds a power as watts and links it to Torque and AngularSpeed through P = τ·ω. It provides
 * value equality and hashing on the watt value, sign checks, and a formatted string.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Power {

    /**
     * "#.00" always prints two decimals but no leading zero, so 0.5 W prints as ".50 watts". This
     * one formatter is shared by every Power.
     */
    private static final DecimalFormat format = new DecimalFormat("#.00");

    private final double watts;

    private Power(double watts) {
        this.watts = watts;
    }

    /**
     * τ = P / ω, so 200 W at 20 rad/s gives 10 N·m. A zero angular speed yields an infinite or NaN
     * torque rather than an exception.
     */
    public Torque asTorque(AngularSpeed angularSpeed) {
        final double torqueNewtonMeter = watts / angularSpeed.asRadiansPerSecond();
        return Torque.fromNewtonMeters(torqueNewtonMeter);
    }

    public double asWatts() {
        return watts;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Power other = (Power) obj;
        // Comparing the bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
        // the hashCode below.
        if (Double.doubleToLongBits(watts) != Double.doubleToLongBits(other.watts))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(watts);
        // Folds the 64-bit pattern into an int by XOR-ing its high and low halves, so equal values
        // always hash equally.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return watts < 0.0;
    }

    public boolean isPositive() {
        return watts > 0.0;
    }

    /**
     * The == test treats -0.0 as zero, even though equals separates -0.0 from 0.0.
     */
    public boolean isZero() {
        return watts == 0.0;
    }
    
    @Override
    public String toString() {
        return format.format(watts) + " watts";
    }

    /**
     * One watt is one joule per second, which is 3600 J or 3.6 kJ per hour, so 100 W gives 360
     * kJ/h.
     */
    static public double watts_to_kjPerHr(double watts) {
        return 3.6 * watts;
    }

    public static Power fromWatts(double watts) {
        return new Power(watts);
    }

    public static Power fromTorque(Torque torque, AngularSpeed angularSpeed) {
        final double powerWatts = torque.asNewtonMeters() * angularSpeed.asRadiansPerSecond();
        return new Power(powerWatts);
    }

}

package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * Simple representation of a angle in degrees.
 * <p>
 * This class is immutable.
 */
@SuppressWarnings("unused")
public class Angle {

    public static final Angle ZERO = new Angle(0.0);

    /**
     * FIT-style semicircles span 180 degrees with 2^31 units, so one degree is about 11930464.71
     * semicircles. For example, 90 degrees becomes 2^30 = 1073741824.
     */
    private final static double semiCirclesPerDegree = (Math.pow(2, 31) / 180);

    private final static DecimalFormat degreesFormat = new DecimalFormat("#.00");

    private final double degrees;

    private Angle(double aDegrees) {
        degrees = aDegrees;
    }

    /**
     * Return the degrees value of this Angle
     */
    public double asDegrees() {
        return degrees;
    }

    /**
     * Return the grade value of this Angle
     */
    public double asGrade() {
        // Gives the same value as asPercentFraction. For example, 45 degrees is 100 percent, which
        // gives 1.0.
        return convertDegreesToPercent(degrees) / 100.0;
    }

    /**
     * Return the percent fraction value of this Angle
     */
    public double asPercentFraction() {
        return convertDegreesToPercent(degrees) / 100.0;
    }

    /**
     * Return the radians value of this Angle
     */
    public double asRadians() {
        return convertDegreesToRadians(degrees);
    }

    /**
     * Return the percent value of this Angle
     */
    public double asPercent() {
        return convertDegreesToPercent(degrees);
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
            Angle other = (Angle) obj;
            // Compares bit patterns to stay consistent with hashCode. NaN therefore equals NaN,
            // and 0.0 does not equal -0.0.
            return (
                    Double.doubleToLongBits(degrees) == Double.doubleToLongBits(other.degrees));
        }
    }

    /**
     * @return the angle, in the range of [-180, 180)
     */
    public Angle fix180() {
        // Returns this when already in range, so no new instance is created. Both -180 and 180 map
        // to -180.
        if (degrees >= -180 && degrees < 180) {
            return this;
        } else {
            return fromDegrees(fix180(degrees));
        }
    }

    /**
     * @return the angle, always positive in the range of [0, 360)
     */
    public Angle fix360() {
        if (degrees >= 0 && degrees < 360) {
            return this;
        } else {
            return fromDegrees(fix360(degrees));
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(degrees);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * @return {@code true} if this angle is zero
     */
    public boolean isZero() {
        // Exact comparison, so -0.0 counts as zero here even though equals(ZERO) is false for it.
        return (degrees == 0.0);
    }

    @Override
    public String toString() {
        return degreesFormat.format(degrees) + " deg";
    }

    /**
     * Converts an angle in degrees to the grade, as in percent slope.
     */
    public static double convertDegreesToPercent(double degrees) {
        // Slope as rise over run times 100. For example, 45 degrees gives 100, and the value grows
        // without bound as the angle approaches 90.
        return 100 * Math.tan(convertDegreesToRadians(degrees));
    }

    public static double convertDegreesToRadians(double degrees) {
        return 2.0 * degrees * Math.PI / 360.0;
    }

    public static double convertPercentToDegrees(double percent) {
        return convertRadiansToDegrees(Math.atan(percent / 100.0));
    }

    public static double convertRadiansToDegrees(double radians) {
        return (360.0 * radians / (Math.PI * 2));
    }

    public static double deg_to_semi(double degrees) {
        return semiCirclesPerDegree * degrees;
    }

    /**
     * Moves one full turn per pass, so the time taken grows with the magnitude. For example, 190
     * becomes -170 and -540 becomes -180. NaN is returned unchanged.
     */
    public static double fix180(double degrees) {
        while (degrees < -180) degrees += 360;
        while (degrees >= 180) degrees -= 360;
        return degrees;
    }

    /**
     * For example, 370 becomes 10 and -10 becomes 350. The lower bound is inclusive and the upper
     * bound exclusive, so 360 becomes 0.
     */
    public static double fix360(double degrees) {
        while (degrees < 0) degrees += 360;
        while (degrees >= 360) degrees -= 360;
        return degrees;
    }

    /**
     * @return a new Angle from an adjacent and hypotenuse
     */
    @NonNull
    public static Angle fromCos(double adjacent, double hypotenuse) {
        // A zero hypotenuse yields ZERO instead of dividing by zero. A ratio outside [-1, 1] gives
        // NaN from acos.
        return (hypotenuse == 0.0) ? ZERO : fromRadians(Math.acos(adjacent / hypotenuse));
    }

    /**
     * @return a new Angle from a value in degrees.
     */
    @NonNull
    public static Angle fromDegrees(double degrees) {
        return new Angle(degrees);
    }

    @NonNull
    public static Angle fromFitSemicircles(double semicircles) {
        return new Angle(semi_to_deg(semicircles));
    }

    @NonNull
    public static Angle fromRadians(double radians) {
        return new Angle(convertRadiansToDegrees(radians));
    }

    @NonNull
    public static Angle fromPercent(double percent) {
        return new Angle(convertPercentToDegrees(percent));
    }

    @NonNull
    public static Angle fromPercentFraction(double fraction) {
        return new Angle(convertPercentToDegrees(100.0 * fraction));
    }

    /**
     * @return a new Angle from an opposite and hypotenuse
     */
    @NonNull
    public static Angle fromSin(double opposite, double hypotenuse) {
        return (hypotenuse == 0.0) ? ZERO : fromRadians(Math.asin(opposite / hypotenuse));
    }

    /**
     * @return a new Angle from an opposite and adjacent
     */
    @NonNull
    public static Angle fromTan(double opposite, double adjacent) {
        // atan returns only (-90, 90) degrees, so the quadrant is lost. For example, (-1, -1)
        // gives 45, the same as (1, 1).
        return (adjacent == 0.0 && opposite == 0.0) ? ZERO : fromRadians(Math.atan(opposite / adjacent));
    }

    public static double semi_to_deg(double semicircles) {
        return semicircles / semiCirclesPerDegree;
    }
}

/*
 * An immutable circle that stores only its radius in meters. The factories reduce a circumference
 * (divided by 2π) or a diameter (halved) to that radius. The getters derive area, circumference
 * and diameter from it, either as Area or Distance objects or, through the deprecated methods, as
 * raw meters. equals and hashCode both work on the radius's raw bit pattern, so the two stay
 * consistent with each other.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;

/**
 * An immutable model of a 2D circle shape and related utility concepts.
 */
@SuppressWarnings("unused")
public class Circle {

    /**
     * The "#.00" pattern always shows two decimals but drops a leading zero, so 3 prints as "3.00"
     * and 0.5 as ".50".
     */
    private static final DecimalFormat radiusFormat = new DecimalFormat("#.00");

    private final double radiusMeters;

    private Circle(double aRadiusMeters) {
        radiusMeters = aRadiusMeters;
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
            Circle other = (Circle) obj;
            // Comparing bit patterns makes NaN equal to NaN, but treats 0.0 and -0.0 as different
            // circles.
            return
                    Double.doubleToLongBits(radiusMeters) == Double.doubleToLongBits(other.radiusMeters);
        }
    }

    public Area getArea() {
        // A radius of 2 m gives 4π, about 12.57 square meters.
        return Area.fromSquareMeters(Math.PI * radiusMeters * radiusMeters);
    }

    @Deprecated
    public double getAreaSquareMeters() {
        return Math.PI * radiusMeters * radiusMeters;
    }

    @NonNull
    public Distance getCircumference() {
        return Distance.fromMeters(2 * Math.PI * radiusMeters);
    }

    @Deprecated
    public double getCircumferenceMeters() {
        return 2 * Math.PI * radiusMeters;
    }

    public Distance getDiameter() {
        return Distance.fromMeters(radiusMeters * 2);
    }

    @Deprecated
    public double getDiameterMeters() {
        return radiusMeters * 2;
    }

    public Distance getRadius() {
        return Distance.fromMeters(radiusMeters);
    }

    @Deprecated
    public double getRadiusMeters() {
        return radiusMeters;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;

        temp = Double.doubleToLongBits(radiusMeters);
        // XORs the high and low 32 bits of the double's bits into one int, using the same bits
        // that equals compares.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return radiusFormat.format(radiusMeters) + " meters (radius)";
    }

    @NonNull
    public static Circle fromCircumference(@NonNull Distance circumference) {
        // A 10 m circumference gives a radius of 10 / 2π, about 1.59 m.
        return new Circle(circumference.asMeters() / (2 * Math.PI));
    }

    @Deprecated
    public static Circle fromCircumference(double metrs) {
        return new Circle(metrs / (2 * Math.PI));
    }

    @NonNull
    public static Circle fromDiameter(@NonNull Distance diameter) {
        // A 3 m diameter is stored as a 1.5 m radius.
        return new Circle(diameter.asMeters() / 2);
    }

    @Deprecated
    @NonNull
    public static Circle fromDiameter(double metrs) {
        return new Circle(metrs / 2);
    }

    @NonNull
    public static Circle fromRadius(@NonNull Distance radius) {
        return new Circle(radius.asMeters());
    }

    @Deprecated
    @NonNull
    public static Circle fromRadius(double metrs) {
        return new Circle(metrs);
    }
}

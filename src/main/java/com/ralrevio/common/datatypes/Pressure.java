/*
 * Holds a pressure in newtons per square meter (pascals) and converts to and from millibars. One
 * millibar is 100 N/m². The asNpM2 and fromNpM2 members are shorter aliases for the
 * NewtonPerMeterSquared ones.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Pressure {

    /**
     * The shared "#.00" format prints two decimals without a leading zero for values below 1.
     */
    private static final DecimalFormat format = new DecimalFormat("#.00");

    private final double newtonPerMeterSquared;

    private Pressure(double newtonPerMeterSquared) {
        this.newtonPerMeterSquared = newtonPerMeterSquared;
    }

    public double asMillibar() {
        return convertNewtonPerMeterSquaredToMillibar(newtonPerMeterSquared);
    }

    public double asNewtonPerMeterSquared() {
        return newtonPerMeterSquared;
    }

    public double asNpM2() {
        return newtonPerMeterSquared;
    }

    @Override
    public String toString() {
        return format.format(newtonPerMeterSquared) + " N/m2";
    }

    /**
     * Example: 1013.25 mbar becomes 101325 N/m², and convertNewtonPerMeterSquaredToMillibar
     * reverses it back to 1013.25.
     */
    public static double convertMillibarToNewtonPerMeterSquared(double inPressureMillibars) {
        return inPressureMillibars * 100;
    }

    public static double convertNewtonPerMeterSquaredToMillibar(double inputPressure) {
        return inputPressure / 100;
    }

    public static Pressure fromMillibar(double millibar) {
        final double newtonsPerMeterSquared = convertMillibarToNewtonPerMeterSquared(millibar);
        return new Pressure(newtonsPerMeterSquared);
    }

    public static Pressure fromNewtonPerMeterSquared(double newtonsPerMeterSquared) {
        return new Pressure(newtonsPerMeterSquared);
    }

    public static Pressure fromNpM2(double newtonsPerMeterSquared) {
        return new Pressure(newtonsPerMeterSquared);
    }

}

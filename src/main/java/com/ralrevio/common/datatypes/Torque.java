/*
 * Immutable torque in newton meters, made by fromNewtonMeters and read back by asNewtonMeters.
 * toString keeps two decimals, so 2.5 prints "2.50 Nm".
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Torque {

    private static final DecimalFormat format = new DecimalFormat("#.00");

    private final double newtonMeters;

    private Torque(double newtonMeters) {
        this.newtonMeters = newtonMeters;
    }

    public double asNewtonMeters() {
        return newtonMeters;
    }

    @Override
    public String toString() {
        return format.format(newtonMeters) + " Nm";
    }

    public static Torque fromNewtonMeters(double newtonMeters) {
        return new Torque(newtonMeters);
    }
}

/*
 * Holds a ratio as a plain fraction, so fromPercent(25) stores 0.25 and asPercent returns 25.
 * Values are not clamped, so 150 percent is kept as 1.5.
 */
package com.ralrevio.common.datatypes;

public class Percent {

    private final double fraction;

    private Percent(double fraction) {
        this.fraction = fraction;
    }

    public static Percent fromFraction(double fraction) {
        return new Percent(fraction);
    }

    public static Percent fromPercent(double percent) {
        return new Percent(percent / 100.0);
    }

    public double asFraction() {
        return fraction;
    }

    public double asPercent() {
        return 100.0 * fraction;
    }

    @Override
    public String toString() {
        return "Percent [fraction=" + fraction + "]";
    }

}

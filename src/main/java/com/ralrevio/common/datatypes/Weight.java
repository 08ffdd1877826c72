/*
 * Holds a weight as kilograms and converts to and from hectograms, by multiplying or dividing by
 * 10, and pounds, using 2.20462 pounds per kilogram in both directions so a round trip returns
 * approximately the starting value.
 */
package com.ralrevio.common.datatypes;

public class Weight {
    private final double kilograms;

    private Weight(double kilograms) {
        this.kilograms = kilograms;
    }

    public double asKilograms() {
        return this.kilograms;
    }

    public double asKg() {
        return this.kilograms;
    }

    public double asHg() {
        return this.kilograms * 10D;
    }

    public double asLbs() {
        return convertKgToLbs(this.kilograms);
    }

    @Override
    public String toString() {
        return "Weight [kilograms=" + this.kilograms + "]";
    }

    static public double convertKgToLbs(double kg) {
        // e.g. 10 kg gives 22.0462 lb.
        return 2.20462 * kg;
    }

    static public double convertLbsToKg(double lbs) {
        return lbs / 2.20462;
    }

    public static Weight fromKilograms(double kilograms) {
        return new Weight(kilograms);
    }

    public static Weight fromHg(double hectograms) {
        return new Weight(hectograms / 10D);
    }

    public static Weight fromKg(double kilograms) {
        return new Weight(kilograms);
    }

    public static Weight fromLbs(double lbs) {
        return new Weight(convertLbsToKg(lbs));
    }
}

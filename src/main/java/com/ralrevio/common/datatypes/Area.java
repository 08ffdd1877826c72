/*
 * Immutable area in square meters, made only through fromSquareMeters. toString keeps two decimals
 * and drops a leading zero, so 0.5 prints ".50 m2".
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Area {

    private static final DecimalFormat format = new DecimalFormat("#.00");

    private final double squareMeters;

    private Area(double squareMeters) {
        this.squareMeters = squareMeters;
    }

    @Override
    public String toString() {
        return format.format(squareMeters) + " m2";
    }

    public static Area fromSquareMeters(double squareMeters) {
        return new Area(squareMeters);
    }
}

/*
 * Wraps an energy amount in joules; toString prints it with the "#.00" pattern, with two decimals
 * and no leading zero below 1, so 0.5 prints as ".50 joules".
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Work {
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.00");

    private final double joules;

    private Work(double joules) {
        this.joules = joules;
    }

    public static Work fromJoules(double joules) {
        return new Work(joules);
    }

    public double asJoules(){
        return this.joules;
    }

    @Override
    public String toString() {
        return decimalFormat.format(this.joules)+" joules";
    }
}

/*
 * Immutable force in newtons, made only through fromNewtons. toString prints two decimals and the
 * unit, so 9.81 gives "9.81 N".
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

public class Force {

    private static final DecimalFormat format = new DecimalFormat("#.00");

    private final double newtons;

    private Force(double newtons) {
        this.newtons = newtons;
    }

    @Override
    public String toString() {
        return format.format(newtons) + " N";
    }

    public static Force fromNewtons(double newtons) {
        return new Force(newtons);
    }
}

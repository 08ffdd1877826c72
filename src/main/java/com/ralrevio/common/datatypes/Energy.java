/*
 * An immutable amount of energy, always held in joules. fromKilojoules multiplies by 1000 and
 * asKilojoules divides by 1000, so 2.5 kJ is stored as 2500 J and read back as 2.5. equals and
 * hashCode both use the raw bit pattern of the joule value.
 */
package com.ralrevio.common.datatypes;

import java.text.DecimalFormat;

/**
 * An immutable representation of an amount of energy.
 */
@SuppressWarnings("unused")
public class Energy {

    private static final DecimalFormat joulesFormat = new DecimalFormat("#.00");

    /**
     * The single stored unit; every other unit is converted on entry or exit.
     */
    private final double joules;

    private Energy(double aJoules) {
        joules = aJoules;
    }

    /**
     * @return the value of this Energy in joules
     */
    public double asJoules() {
        return joules;
    }

    /**
     * @return the value of this Energy in kilojoules
     */
    public double asKilojoules() {
        return joules / 1000.0;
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
            Energy other = (Energy) obj;
            // NaN equals NaN here, but 0.0 and -0.0 are unequal.
            return Double.doubleToLongBits(joules) == Double.doubleToLongBits(other.joules);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;

        temp = Double.doubleToLongBits(joules);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // 1234.5 J prints as "1234.50 joules".
        return joulesFormat.format(joules) + " joules";
    }

    public static Energy fromJoules(double joules) {
        return new Energy(joules);
    }

    public static Energy fromKilojoules(double kilojoules) {
        return new Energy(kilojoules * 1000.0);
    }
}

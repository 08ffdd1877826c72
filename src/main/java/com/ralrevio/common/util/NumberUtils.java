package com.ralrevio.common.util;

/**
 * Miscellaneous number helpers.
 */
public class NumberUtils {

    /**
     * Round a long value down to a precision.
     * 
     * @param number
     * @param precision
     * @return the number rounded down.
     */
    public static long roundDownTo(long number, long precision) {
        // Java % keeps the sign of number, so negatives move toward zero: roundDownTo(17, 5) = 15,
        // roundDownTo(-7, 5) = -5. A precision of 0 throws ArithmeticException.
        return number - (number % precision);
    }

    /**
     * Round an int value down to a precision.
     * 
     * @param number
     * @param precision
     * @return the number rounded down.
     */
    public static int roundDownTo(int number, int precision) {
        return number - (number % precision);
    }

    /**
     * Round a long value up to a precision.
     * 
     * @param number
     * @param precision
     * @return the number rounded up.
     */
    public static long roundUpTo(long number, long precision) {
        final long rem = number % precision;
        // Only a positive remainder moves the value: roundUpTo(17, 5) = 20. roundUpTo(-7, 5) stays
        // -7 because rem is -2.
        return (rem > 0) ? (number - rem + precision) : number;
    }

    /**
     * Round an int value up to a precision.
     * 
     * @param number
     * @param precision
     * @return the number rounded up.
     */
    public static int roundUpTo(int number, int precision) {
        final int rem = number % precision;
        return (rem > 0) ? (number - rem + precision) : number;
    }

    /**
     * Clamps d into [min, max]. min is applied last, so if min > max the result is min.
     */
    public static int between(int d, int min, int max) {
        if (d > max)
            d = max;
        if (d < min)
            d = min;
        return d;
    }

    public static long between(long d, long min, long max) {
        if (d > max)
            d = max;
        if (d < min)
            d = min;
        return d;
    }

}

package com.ralrevio.common.test.valuegenerators;

/**
 * A value as a function of x (the generators here take elapsed milliseconds).
 */
public interface IValueGenerator {

    double get(double x);
}

/*
 * Maps x to a sine wave between minY and maxY with period periodX, starting at the midpoint; for
 * example, with min 0, max 10 and period 4, x=1 gives 10 and x=3 gives 0.
 */
package com.ralrevio.common.test.valuegenerators;

public class SineWaveGenerator implements IValueGenerator {

    private final double minY;
    private final double rangeY;
    private final double periodX;

    public SineWaveGenerator(double minY, double maxY, double periodX) {
        this.minY = minY;
        this.rangeY = (maxY - minY);
        this.periodX = periodX;
    }

    @Override
    public double get(double x) {
        final double angle = 2 * Math.PI * (x / periodX);
        final double middleX = minY + (rangeY / 2);
        final double y = middleX + (Math.sin(angle) * (rangeY / 2));
        return y;
    }
}

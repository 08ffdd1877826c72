/*
 * Maps x to a triangle wave that rises linearly from minY to maxY over the first half of each
 * periodX and falls back over the second half.
 */
package com.ralrevio.common.test.valuegenerators;

public class TriangeWaveGenerator implements IValueGenerator {

    private final double minY;
    private final double maxY;
    private final double rangeY;
    private final double periodX;

    private final double halfPeriod;

    public TriangeWaveGenerator(double minY, double maxY, double periodX) {
        this.minY = minY;
        this.maxY = maxY;
        this.rangeY = (maxY - minY);
        this.periodX = periodX;

        this.halfPeriod = periodX / 2;
    }

    /**
     *    _
     *   / \
     * _/   \_
     */

    @Override
    public double get(double x) {
        double result;

        // Example with period 4, min 0 and max 10: x=5 gives segment 1, pct 0.5 and result 5; x=7
        // gives segment 3, which takes the falling branch, so 10 − 0.5×10 = 5.
        final double segmentX = x % periodX;

        if (segmentX <= halfPeriod) {
            final double pct = segmentX / halfPeriod;
            result = minY + (pct * rangeY);
        } else {
            final double segment2X = segmentX - halfPeriod;
            final double pct = segment2X / halfPeriod;
            result = maxY - (pct * rangeY);
        }

        return result;
    }
}

/*
 * Summarises a stream of (x, y) points without storing them: each add updates six extreme or
 * positional points (smallest x, largest x, smallest y, largest y, first, last), a running y total
 * and a sample count. Queries such as avg, deltaX, accum and get(AvgType) read only these fields,
 * and get(AvgType, default) uses has(AvgType) to replace results that are meaningless before
 * enough points arrive. The delta adders build a new point from the last one and need a plain add
 * first. encode and the Decoder constructor write and read the same fields in the same order,
 * behind a format number of 0.
 */
package com.ralrevio.common.avg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;

/**
 * Tracks min/max/first/last/accum values, based on a set of x,y coords.
 * <p>
 * Useful in many situations, e.g. Power vs Time, Power vs Avg Speed etc. etc.
 */
public class AvgMinMax {

    /**
     * Sentinel meaning no value yet; every coordinate starts at it and add compares against it, so
     * a real coordinate equal to Double.MAX_VALUE is treated as unset.
     */
    public static final double NOTSET = Double.MAX_VALUE;

    public static class Point {

        /**
         * Both coordinates start unset; after construction or decoding, only AvgMinMax.add writes
         * them.
         */
        private double xCoord = NOTSET, yCoord = NOTSET;

        public Point() {
        }

        public Point(Decoder decoder) throws Decoder.UnexpectedFormatError {
            // Format 0 reads x then y, matching encode; any other format number reads nothing and
            // leaves both coordinates NOTSET.
            switch (decoder.format(0)) {
                case 0:
                    xCoord = decoder.double_();
                    yCoord = decoder.double_();
                    break;
                default:
                    break;
            }
        }

        public void encode(Encoder encoder) {
            encoder.format(0);
            encoder.double_(xCoord);
            encoder.double_(yCoord);
        }

        public double x() {
            return xCoord;
        }

        public double y() {
            return yCoord;
        }
    }

    /**
     * left and right hold the points with the smallest and largest x, bottom and top those with
     * the smallest and largest y; on ties the earlier point is kept because add uses strict
     * comparisons.
     */
    private Point left, right, bottom, top, last, first;

    /**
     * Sum of every y added, divided by sampleCount in avg.
     */
    private double total = 0.0;

    private long sampleCount = 0;

    public AvgMinMax() {
        left = new Point();
        right = new Point();
        bottom = new Point();
        top = new Point();
        last = new Point();
        first = new Point();
    }

    public AvgMinMax(Decoder decoder) throws Decoder.UnexpectedFormatError {
        // Reads in the order encode writes: six points, then total and sampleCount; a format other
        // than 0 reads nothing.
        switch (decoder.format(0)) {
            case 0:
                left = new Point(decoder);
                right = new Point(decoder);
                bottom = new Point(decoder);
                top = new Point(decoder);
                last = new Point(decoder);
                first = new Point(decoder);
                total = decoder.double_();
                sampleCount = decoder.long_();
                break;
            default:
                break;
        }
    }

    /**
     * Init with a first data point.
     *
     * @param xCoord
     * @param yCoord
     */
    public AvgMinMax(double xCoord, double yCoord) {
        // Delegates to the default constructor first so the points exist before add updates them.
        this();

        add(xCoord, yCoord);
    }

    /**
     * What was the accumulation over the full period tracked?
     */
    public double accum() {
        // Difference in y between the points with the largest and smallest x, not between the
        // first and last added; e.g. points (0, 10) then (2000, 16) give 6.
        return right.yCoord - left.yCoord;
    }

    /**
     * If x-coord is time (i.e. millisecs), what is the accum over time?
     */
    public double accumAvg() {
        double seconds = deltaX() / 1000.0;
        double accumAvg = 0.0;
        // Avoids dividing by zero when all points share one x or none were added (deltaX is then
        // NOTSET minus NOTSET, i.e. 0); with (0, 10) and (2000, 16) the result is 6 / 2 s = 3.0.
        if (seconds > 0.0) {
            accumAvg = (right.yCoord - left.yCoord) / seconds;
        }
        return accumAvg;
    }

    /**
     * Add a new data point to the set.
     *
     * @param xCoord
     * @param yCoord
     * @return this
     */
    public AvgMinMax add(double xCoord, double yCoord) {
        if ((left.xCoord == NOTSET) || (xCoord < left.xCoord)) {
            left.yCoord = yCoord;
            left.xCoord = xCoord;
        }
        if ((right.xCoord == NOTSET) || (xCoord > right.xCoord)) {
            right.yCoord = yCoord;
            right.xCoord = xCoord;
        }
        if ((bottom.yCoord == NOTSET) || (yCoord < bottom.yCoord)) {
            bottom.yCoord = yCoord;
            bottom.xCoord = xCoord;
        }
        if ((top.yCoord == NOTSET) || (yCoord > top.yCoord)) {
            top.yCoord = yCoord;
            top.xCoord = xCoord;
        }
        // first is set only by the first add because its y is NOTSET until then; last is
        // overwritten on every call.
        if (first.yCoord == NOTSET) {
            first.yCoord = yCoord;
            first.xCoord = xCoord;
        }

        last.yCoord = yCoord;
        last.xCoord = xCoord;

        total += yCoord;
        sampleCount++;

        return this;
    }

    /**
     * Adds a delta value (to last point).
     *
     * @param dxCoord
     * @param dyCoord
     * @return this
     */
    public final AvgMinMax add_Dx_Dy(double dxCoord, double dyCoord) {
        // The previous point supplies the base, so an earlier add must have set it; e.g. last
        // (1000, 5) with deltas (500, 2) adds (1500, 7).
        if ((last.xCoord == NOTSET) || (last.yCoord == NOTSET)) {
            throw new AssertionError("add_Dx_Dy() requires an initialisation call to add()");
        }
        return add(last.xCoord + dxCoord, last.yCoord + dyCoord);
    }

    /**
     * Adds a delta value (to last point).
     *
     * @param dxCoord
     * @param yCoord
     * @return this
     */
    public final AvgMinMax add_Dx_Y(double dxCoord, double yCoord) {
        if (last.xCoord == NOTSET) {
            throw new AssertionError("add_Dx_Y() requires an initialisation call to add()");
        }
        return add(last.xCoord + dxCoord, yCoord);
    }

    /**
     * Adds a delta value (to last point).
     *
     * @param xCoord
     * @param dyCoord
     * @return this
     */
    public final AvgMinMax add_X_Dy(double xCoord, double dyCoord) {
        if (last.yCoord == NOTSET) {
            throw new AssertionError("add_X_Dy() requires an initialisation call to add()");
        }
        return add(xCoord, last.yCoord + dyCoord);
    }

    /**
     * Average y-coord.
     */
    public double avg() {
        // With no samples returns the NOTSET sentinel rather than dividing by zero.
        return sampleCount > 0 ? (total / sampleCount) : NOTSET;
    }

    /**
     * Average y-coord.
     */
    public double avg(double invalidVal) {
        return sampleCount > 0 ? (total / sampleCount) : invalidVal;
    }

    /**
     * @return the bottom
     */
    public Point bottom() {
        return bottom;
    }

    public double bottomx() {
        return bottom.xCoord;
    }

    public double bottomy() {
        return bottom.yCoord;
    }

    public double bottomy(double notSetVal) {
        // Checks sampleCount instead of the sentinel so callers get their own default before any
        // add.
        return sampleCount > 0 ? bottom.yCoord : notSetVal;
    }

    /**
     * Sample count.
     *
     * @return the sampleCount
     */
    public long count() {
        return sampleCount;
    }

    public double deltaX() {
        return right.xCoord - left.xCoord;
    }

    public double deltaY() {
        return top.yCoord - bottom.yCoord;
    }

    /**
     * @param encoder
     */
    public void encode(Encoder encoder) {

        // Format number 0 is what the Decoder constructor checks before reading the fields back.
        encoder.format(0);

        left.encode(encoder);
        right.encode(encoder);
        bottom.encode(encoder);
        top.encode(encoder);
        last.encode(encoder);
        first.encode(encoder);

        encoder.double_(total);
        encoder.long_(sampleCount);

    }

    /**
     * @return the first
     */
    public Point first() {
        return first;
    }

    public double firstx() {
        return first.xCoord;
    }

    public double firsty() {
        return first.yCoord;
    }

    /**
     * Get any given AvgType result.
     *
     * @param avgType
     * @return result
     */
    public double get(AvgType avgType) {
        double value;
        switch (avgType) {
            case AVG:
                value = avg();
                break;
            case MIN:
                value = bottomy();
                break;
            case MAX:
                value = topy();
                break;
            case RANGE:
                value = deltaY();
                break;
            case LAST:
                // LAST and FIRST map to the y of the largest-x and smallest-x points, which match
                // the last and first added points when x strictly increases.
                value = righty();
                break;
            case FIRST:
                value = lefty();
                break;
            case ACCUM:
                value = accum();
                break;
            case ACCUM_OVER_TIME:
                value = accumAvg();
                break;
            default:
                throw new AssertionError();
        }
        return value;
    }

    /**
     * Get result or return default if not set.
     *
     * @param avgType
     * @param invalidValue
     * @return result or default
     */
    public double get(final AvgType avgType, final double invalidValue) {
        // Consults has first so sentinel-based results are replaced by the caller's default; e.g.
        // ACCUM_OVER_TIME with a single point has deltaX 0 and yields invalidValue.
        return has(avgType) ? get(avgType) : invalidValue;
    }

    /**
     * Have we got a valid result for the given AvgType?
     *
     * @param avgType
     * @return true if value is valid
     */
    public boolean has(AvgType avgType) {
        boolean has;
        switch (avgType) {
            case AVG:
            case FIRST:
            case LAST:
            case RANGE:
            case MIN:
            case MAX:
            case ACCUM:
                has = sampleCount > 0;
                break;
            case ACCUM_OVER_TIME:
                // Needs a positive x span because accumAvg divides by it; any number of points at
                // one x gives false.
                has = deltaX() > 0.0;
                break;
            default:
                throw new AssertionError();
        }
        return has;
    }

    public boolean hasDeltaX() {
        // True after a single point, even though deltaX is then 0.
        return sampleCount > 0;
    }

    /**
     * @return the last
     */
    public Point last() {
        return last;
    }

    public double lastx() {
        return last.xCoord;
    }

    public double lasty() {
        return last.yCoord;
    }

    /**
     * @return the left
     */
    public Point left() {
        return left;
    }

    public double leftx() {
        return left.xCoord;
    }

    public double lefty() {
        return left.yCoord;
    }

    public double lefty(double notSetVal) {
        return sampleCount > 0 ? lefty() : notSetVal;
    }

    public double max(double notSetVal) {
        return sampleCount > 0 ? top.yCoord : notSetVal;
    }

    public double max() {
        return top.yCoord;
    }

    public double min() {
        return bottom.yCoord;
    }

    public double min(double notSetVal) {
        return sampleCount > 0 ? bottom.yCoord : notSetVal;
    }

    /**
     * @return the right
     */
    public Point right() {
        return right;
    }

    public double rightx() {
        return right.xCoord;
    }

    public double righty() {
        return right.yCoord;
    }

    public double righty(double notSetVal) {
        return sampleCount > 0 ? righty() : notSetVal;
    }

    /**
     * @return the total
     */
    public double sum() {
        return total;
    }

    public Point top() {
        return top;
    }

    public double topx() {
        return top.xCoord;
    }

    public double topy() {
        return top.yCoord;
    }

    public double topy(double notSetVal) {
        return sampleCount > 0 ? top.yCoord : notSetVal;
    }

}

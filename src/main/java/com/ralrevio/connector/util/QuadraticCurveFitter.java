/*
 * Fits y = A*x^2 + B*x + C to a growing list of points by least squares and reports the fit's R
 * squared. Points are only ever appended, and computeCurveParameterAOut works on whatever has been
 * added so far. For three or more points it solves the 3x3 normal equations with Cramer's rule:
 * computeA, computeB and computeC each rebuild the same power sums and determinant and return
 * their own quotient. R squared then compares the residuals of the fitted curve with the spread of
 * y about its mean.
 */
package com.ralrevio.connector.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Least-squares fit of a quadratic curve through a series of points.
 */
public class QuadraticCurveFitter {

    private static class Point2 {
        private Point2(double x, double y) {
            this.x = x;
            this.y = y;
        }

        private final double x;
        private final double y;
    }

    /**
     * Never cleared, so each fit covers every point added since construction.
     */
    private final List<Point2> points = new ArrayList<Point2>();

    /**
     * set the next point in the series of x, y values
     * 
     * @param x
     * @param y
     */
    public void addPointWithXValue(double x, double y) {
        points.add(new Point2(x, y));
    }

    /**
     * @return the coefficients of the curve of the form: y = A*x^2 + B*x + C and rSquared
     */
    public CurveParams computeCurveParameterAOut() {

        double a, b, c, rSq;

        //-- Calculate out the value of the parameters of the quadratic:

        if (points.size() < 3) {
            a = 0.0f;
            b = 0.0f;
            c = 0.0f;
            rSq = 0.0f;
        } else {
            a = computeA();
            b = computeB();
            c = computeC();
            // Example: points (0,1), (1,3), (2,7) give a = b = c = 1, zero residuals and R squared
            // 1.0. If every y is equal the deviation sum is zero, and this division yields NaN or
            // negative infinity.
            rSq = 1.0f - sumSquaredResiduals(a, b, c) / sumSquaredYDeviation();
        }
        return new CurveParams(a, b, c, rSq);
    }

    //= PRIVATE

    private double computeA() {
        double a = 0.0f;

        if (points.size() < 3) {
            a = 0.0f;
        } else {
            // Every sum is a fresh pass over the list, so each coefficient costs several full
            // traversals and computeB and computeC repeat this work.
            double sumX4 = sumXFourth();
            double sumX3 = sumXCubed();
            double sumX2 = sumXSquared();
            double sumX = sumX();
            double count = points.size();
            double sumX2Y = sumXSquaredY();
            double sumXY = sumXY();
            double sumY = sumY();

            //-- Calculate out the value of the parameters of the quadratic:
            double A =
                    sumX4 * (count * sumX2 - sumX * sumX) - sumX3 * (count * sumX3 - sumX * sumX2) + sumX2
                            * (sumX * sumX3 - sumX2 * sumX2);
            // A is the determinant of the normal matrix
            // [[sumX4,sumX3,sumX2],[sumX3,sumX2,sumX],[sumX2,sumX,count]]. Example with (0,1),
            // (1,3), (2,7): count 3, sumX 3, sumX2 5, sumX3 9, sumX4 17, sumY 11, sumXY 17, sumX2Y
            // 31 give A = 4, numerator 4, so a = 1. With fewer than three distinct x values the
            // determinant is mathematically zero, so the quotient becomes infinite, NaN or
            // meaningless.
            a =
                    (sumX2Y * (count * sumX2 - sumX * sumX) - sumXY * (count * sumX3 - sumX * sumX2) + sumY
                            * (sumX * sumX3 - sumX2 * sumX2))
                            / A;
        }

        return a;
    }

    private double computeB() {
        double b = 0.0f;

        if (points.size() < 3) {
            b = 0.0f;
        } else {

            double sumX4 = sumXFourth();
            double sumX3 = sumXCubed();
            double sumX2 = sumXSquared();
            double sumX = sumX();
            double count = points.size();
            double sumX2Y = sumXSquaredY();
            double sumXY = sumXY();
            double sumY = sumY();

            //-- Calculate out the value of the parameters of the quadratic:
            double A =
                    sumX4 * (count * sumX2 - sumX * sumX) - sumX3 * (count * sumX3 - sumX * sumX2) + sumX2
                            * (sumX * sumX3 - sumX2 * sumX2);
            // Cramer's rule with the y sums in the middle column; the same example gives (40 - 36)
            // / 4 = 1.
            b =
                    ((sumX2Y * sumX - sumXY * sumX2) * sumX2 + ((sumXY * count - sumY * sumX) * sumX4
                            - (sumX2Y * count - sumY * sumX2) * sumX3))
                            / A;
        }

        return b;
    }

    private double computeC() {
        double c = 0.0f;

        if (points.size() < 3) {
            c = 0.0f;
        } else {

            double sumX4 = sumXFourth();
            double sumX3 = sumXCubed();
            double sumX2 = sumXSquared();
            double sumX = sumX();
            double count = points.size();
            double sumX2Y = sumXSquaredY();
            double sumXY = sumXY();
            double sumY = sumY();

            //-- Calculate out the value of the parameters of the quadratic:
            double A =
                    sumX4 * (count * sumX2 - sumX * sumX) - sumX3 * (count * sumX3 - sumX * sumX2) + sumX2
                            * (sumX * sumX3 - sumX2 * sumX2);
            // Cramer's rule with the y sums in the last column; the same example gives (-10 + 14)
            // / 4 = 1.
            c =
                    ((sumXY * sumX3 - sumX2Y * sumX2) * sumX2 + ((sumX2 * sumY - sumX * sumXY) * sumX4
                            - (sumY * sumX3 - sumX * sumX2Y) * sumX3))
                            / A;
        }

        return c;
    }

    private double sumX() {
        double val = 0.0f;
        for (Point2 point2 : points) {
            val += point2.x;
        }
        return val;
    }

    private double sumY() {
        double val = 0.0f;
        for (Point2 point2 : points) {
            val += point2.y;
        }
        return val;
    }

    private double sumXSquared() {
        double val = 0.0f;
        for (Point2 point2 : points) {
            val += Math.pow(point2.x, 2.0f);
        }
        return val;
    }

    private double sumXCubed() {
        double val = 0.0f;
        for (Point2 point2 : points) {
            val += Math.pow(point2.x, 3.0f);
        }
        return val;
    }

    private double sumXFourth() {
        double val = 0.0f;
        for (Point2 point2 : points) {
            val += Math.pow(point2.x, 4.0f);
        }
        return val;
    }

    private double sumXY() {
        double val = 0.0f;
        for (Point2 point2 : points) {
            val += point2.x * point2.y;
        }
        return val;
    }

    private double sumXSquaredY() {
        double val = 0.0f;
        for (Point2 point2 : points) {
            val += Math.pow(point2.x, 2.0f) * point2.y;
        }
        return val;
    }

    //-- Used for R squared:
    private double meanY() {
        return (sumY() / points.size());
    }

    private double sumSquaredYDeviation() {
        double val = 0.0f;
        for (Point2 point2 : points) {
            val += Math.pow((point2.y - meanY()), 2.0f);
        }
        return val;
    }

    /**
     * Sum of squared differences between each y and the fitted curve at its x; zero when the curve
     * passes through every point.
     */
    private double sumSquaredResiduals(double a, double b, double c) {

        double sR2 = 0.0f;

        for (Point2 point2 : points) {
            double x = point2.x;
            double y = point2.y;

            double Y = evaluate(x, a, b, c);
            sR2 += Math.pow(y - Y, 2.0f);
        }

        return sR2;
    }

    /**
     * Same formula as CurveParams.getY, used here before any CurveParams exists.
     */
    private double evaluate(double x, double a, double b, double c) {
        return Math.pow(x, 2.0f) * a + x * b + c;
    }

    /**
     * A container class that holds the coefficients for a quadratic curve
     */
    public static class CurveParams {

        private final double mA;

        private final double mB;

        private final double mC;

        private final double mRsq;

        public CurveParams(double a, double b, double c, double rSq) {
            this.mA = a;
            this.mB = b;
            this.mC = c;
            this.mRsq = rSq;
        }

        public double getA() {
            return mA;
        }

        public double getB() {
            return mB;
        }

        public double getC() {
            return mC;
        }

        public double getRsq() {
            return mRsq;
        }

        /**
         * Evaluates the fitted curve at any x; when there were fewer than three points every
         * coefficient is zero, so this returns 0 for every x.
         */
        public double getY(double x) {
            return mA * x * x + mB * x + mC;
        }

        @Override
        public String toString() {
            return "CurveParams [mA=" + mA + ", mB=" + mB + ", mC=" + mC + ", mRsq=" + mRsq + "]";
        }

    }
}

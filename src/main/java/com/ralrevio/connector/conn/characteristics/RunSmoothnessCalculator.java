package com.ralrevio.connector.conn.characteristics;

import android.graphics.Color;

/**
 * Grades running smoothness from the motion power of a stride interval: the share of the power
 * spent moving forward (x) rather than sideways (y) or up and down (z), as 0..100.
 */
final class RunSmoothnessCalculator {

    private RunSmoothnessCalculator() {
    }

    /**
     * Returns 0 when it cannot be graded: an interval without steps (powers of -1) or a runner
     * standing still.
     */
    static double calculateSmoothness(double powerX, double powerY, double powerZ, double speedMps) {
        final double total = powerX + powerY + powerZ;
        if (powerX < 0 || powerY < 0 || powerZ < 0 || total <= 0 || speedMps <= 0) {
            return 0.0;
        }
        return 100.0 * powerX / total;
    }

    /**
     * Green from 70, yellow from 50, red below.
     */
    static int colorForSmoothness(double smoothness) {
        if (smoothness >= 70) {
            return Color.GREEN;
        } else if (smoothness >= 50) {
            return Color.YELLOW;
        } else {
            return Color.RED;
        }
    }
}

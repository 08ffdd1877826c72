/*
 * Decides from a stream of GPS fixes whether the device is moving, using a four-state machine kept
 * in a lock-guarded holder. Each add call normalizes the bearing, lets the current state consume
 * the fix and possibly replace itself, then reports whether the resulting state is STARTED, the
 * only moving state. STOPPED goes to STARTING on motion. STARTING needs five further moving fixes
 * within 90 degrees of its first bearing to reach STARTED. STARTED drops to STOPPING when speed
 * falls, and STOPPING returns to STARTED on motion or to STOPPED after 120 s.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

public class GPSMotionDetectorSM {

    private static final Logger log = new Logger("GPSMotionDetectorSM");

    public GPSMotionDetectorSM() {
        // The field initializer has already put a StoppedState in the holder; this replaces it
        // with a fresh one and logs the change.
        setState(new StoppedState());
    }

    /**
     * Add new GPS data.
     *
     * @param speedMps            the current speed
     * @param bearingDeg          the current bearing
     * @param horizontalAccuracyM the current accuracy
     * @return true if moving
     */
    public boolean add(double speedMps, double bearingDeg, double horizontalAccuracyM) {
        // Holding the lock across update and the read of isMovingState means the returned flag
        // reflects the state left by this very fix, so a fix that reaches STARTED returns true at
        // once.
        synchronized(stateHolder) {
            double newBearing = normalizeBearing(bearingDeg);
            stateHolder.state.update(speedMps, newBearing, horizontalAccuracyM);
            return stateHolder.state.isMovingState();
        }
    }

    /**
     * Called from inside update while add already holds the same monitor; Java monitors are
     * reentrant, so this nested synchronized block does not block.
     */
    private boolean setState(@NonNull MotionState newState) {
        synchronized(stateHolder) {
            log.i("setState", stateHolder.state, "to", newState);
            stateHolder.state = newState;
            log.setPrefix(newState.toString());
            return true;
        }
    }

    private abstract class MotionState {

        /**
         * Whole seconds from the monotonic clock, taken when the state object is created, so every
         * transition restarts the count; integer division drops the fraction.
         */
        final long startTime = System.nanoTime() / 1000000000;

        long elapsedSeconds() {
            return (System.nanoTime() / 1000000000) - startTime;
        }

        /**
         * @param speedMps            the current speed
         * @param bearingDeg          the current bearing
         * @param horizontalAccuracyM the current accuracy
         */
        abstract void update(double speedMps, double bearingDeg, double horizontalAccuracyM);

        /**
         * @return true if this is a state where moving is detected
         */
        abstract boolean isMovingState();

        abstract public String toString();

    }

    private class StoppedState extends MotionState {

        public String toString() {
            return "STOPPED";
        }

        @Override
        void update(double speedMps, double bearingDeg, double horizontalAccuracyM) {
            if (isMoving(speedMps, horizontalAccuracyM)) {
                log.v("add moving", speedMps);
                setState(new StartingState(bearingDeg));
            } else {
                log.v("add not moving", speedMps);
            }
        }

        @Override
        boolean isMovingState() {
            return false;
        }

    }

    private class StartingState extends MotionState {

        public String toString() {
            return "STARTING";
        }

        final double startBearing;
        int count = 0;

        public StartingState(double startingBearing) {
            this.startBearing = startingBearing;
        }

        /**
         * The bearing check runs only on moving fixes. With startBearing 350, a fix at 20 gives
         * diff 30 and counts, while a fix at 200 gives diff 150 and restarts STARTING with 200 as
         * the new reference and count zero. The fifth accepted fix reaches STARTED.
         */
        @Override
        void update(double speedMps, double bearingDeg, double horizontalAccuracyM) {
            if (isMoving(speedMps, horizontalAccuracyM)) {
                double diff = angleDiff(bearingDeg, startBearing);

                if (diff > 90) {
                    log.v("add bearing NOK", startBearing, bearingDeg, diff, count);
                    setState(new StartingState(bearingDeg));
                } else {
                    count++;
                    if (count < 5) {
                        log.v("add bearing OK", startBearing, bearingDeg, diff, count);
                    } else {
                        log.v("add bearing OK", startBearing, bearingDeg, diff, count, "DONE");
                        setState(new StartedState());
                    }
                }
            } else {
                log.v("add no motion", speedMps);
                setState(new StoppedState());
            }
        }

        @Override
        boolean isMovingState() {
            return false;
        }

    }

    private class StartedState extends MotionState {

        public String toString() {
            return "STARTED";
        }

        @Override
        void update(double speedMps, double bearingDeg, double horizontalAccuracyM) {
            // Uses speed alone and ignores accuracy, so a fix at 1.0 m/s with 10 m accuracy keeps
            // STARTED even though isMoving would not let it enter motion.
            if (isMovingSpeed(speedMps)) {
                log.v("add moving", speedMps);
            } else {
                log.v("add not moving", speedMps);
                setState(new StoppingState());
            }
        }

        @Override
        boolean isMovingState() {
            return true;
        }

    }

    private class StoppingState extends MotionState {

        public String toString() {
            return "STOPPING";
        }

        /**
         * The 120 s timeout is checked only when a fix arrives and counts from entry into
         * STOPPING; without new fixes the machine stays here.
         */
        @Override
        void update(double speedMps, double bearingDeg, double horizontalAccuracyM) {
            if (isMoving(speedMps, horizontalAccuracyM)) {
                log.v("add moving", speedMps);
                setState(new StartedState());
            } else if (120 - elapsedSeconds() <= 0) {
                // back to STOPPED after 120 s without motion
                log.v("add not moving timout");
                setState(new StoppedState());
            } else {
                log.v("add not moving");
            }
        }

        @Override
        boolean isMovingState() {
            return false;
        }

    }

    private static boolean isMoving(double speedMps, double horizontalAccuracyM) {
        // For example, 1.5 m/s counts as moving at 3 m accuracy but not at 6 m accuracy, where the
        // threshold rises from 0.56 to 2.0 m/s.
        if (horizontalAccuracyM < 4) {
            // If the Horizontal Accuracy is SMALLER than +/- 4.0 m (accurate), just rely on Speed.
            return isMovingSpeed(speedMps);
        } else {
            // But if the Horizontal Accuracy is BIGGER than +/- 4.0 m (inaccurate), phone needs to move faster than 2 m/s
            return speedMps > 2.0;
        }
    }

    private static boolean isMovingSpeed(double speedMps) {
        return speedMps > 0.56;
    }

    private class StateHolder {

        @NonNull
        MotionState state = new StoppedState();

    }

    private final StateHolder stateHolder = new StateHolder();

    /**
     * Folds a bearing into 0..360 by whole turns, e.g. -30 becomes 330 and 725 becomes 5; exactly
     * 360 is left as 360.
     */
    private static double normalizeBearing(double bearingDeg) {
        while (bearingDeg > 360) {
            bearingDeg -= 360;
        }

        while (bearingDeg < 0) {
            bearingDeg += 360;
        }

        return bearingDeg;
    }

    /**
     * Takes the smaller of the two directed differences, giving 0..180: for 350 and 10 one side is
     * 340 and the other 20, so the result is 20.
     */
    private static double angleDiff(double firstBearingDeg, double secondBearingDeg) {
        return Math.min(normalizeBearing(firstBearingDeg - secondBearingDeg),
                        normalizeBearing(secondBearingDeg - firstBearingDeg));
    }

}

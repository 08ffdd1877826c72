/*
 * Holds only the BuiltInXMotionType enum, which names the exercises that have a built-in
 * X_COUNTING calibration; no calibration data is built in this class.
 */
package com.ralrevio.connector.conn.characteristics;

/**
 * Names the built-in activity calibrations.
 */
public class CalibrationDataFactory {

    /**
     * The exercises with a built-in X_COUNTING calibration.
     */
    public enum BuiltInXMotionType {
        /**
         * The constant order fixes ordinal() and the values() indices, so inserting or reordering
         * constants shifts them.
         */
        RunningInPlace,
        JumpingJacks,
        ForLunges,
        PushUps,
        PushUpsWithRotation,
        Squats,
        TricepsDips,
        MountainClimbers,
        Skipping,
        BoxSquat,
        WallPushUps,
        AbdominalCrunches,
        BentLegRaises,
        ChairStepUps,
        PlieSquats,
        DiamondPushUps,
        WidePushUps,
        OneLegDeadLifts,
        BearCrawls,
        Plank,
        BirdDog,
        SidePlank,
        WallSit,
    }
}

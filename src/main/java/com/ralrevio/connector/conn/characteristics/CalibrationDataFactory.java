package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.connector.capabilities.ActivityControl;

/**
 * Builds activity calibration data that the app can send through ActivityControl.
 */
public class CalibrationDataFactory {

    /**
     * The exercises with a built-in X_COUNTING calibration.
     */
    public enum BuiltInXMotionType {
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

    @NonNull
    public static ActivityControl.CalibrationData forBuiltInXMotionType(@NonNull BuiltInXMotionType type) {
        return CalibrationDataXCount.forMotionType(type);
    }
}

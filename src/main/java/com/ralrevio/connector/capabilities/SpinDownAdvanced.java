package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Trainer spindown calibration in steps: optional warm-up, a spin-up and spindown with the brake
 * off, the same with the brake on, then the brake factor computed from both is sent to the
 * trainer.
 */
public interface SpinDownAdvanced extends Capability {

    /** How long the warm-up lasts when a spindown is started with one. */
    TimePeriod WARM_UP_DURATION = TimePeriod.fromSeconds(600d);

    /** The wheel speed to reach before each spindown starts (chosen value: 20 mph). */
    Speed SPINUP_TARGET_SPEED = Speed.fromMilesPerHour(20);

    /**
     * The steps of a spindown, in the order they run.
     */
    enum State {
        READY,
        WARMING_UP,
        BRAKE_OFF_SPINUP,
        BRAKE_OFF_SPINDOWN,
        BRAKE_ON_SPINUP,
        BRAKE_ON_SPINDOWN,
        FINALIZING,
    }

    enum ErrorCode {
        START_WARMUP_REQUEST_FAILED,
        START_WARMUP_RSP_FAILED,
        START_WARMUP_RSP_TIMEOUT,
        START_BRAKE_OFF_REQUEST_FAILED,
        START_BRAKE_OFF_RSP_FAILED,
        START_BRAKE_OFF_RSP_TIMEOUT,
        BRAKE_OFF_SPINUP_TIMEOUT,
        BRAKE_OFF_SPINDOWN_TIMEOUT,
        START_BRAKE_ON_REQUEST_FAILED,
        START_BRAKE_ON_RSP_FAILED,
        START_BRAKE_ON_RSP_TIMEOUT,
        BRAKE_ON_SPINUP_TIMEOUT,
        BRAKE_ON_SPINDOWN_TIMEOUT,
        SET_BRAKE_STRENGTH_RSP_FAILED,
        SET_BRAKE_STRENGTH_RSP_TIMEOUT,
        KICKR_NOT_PROVIDING_DATA,
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        ABORTED,
    }

    interface SpinDownResult {

        /**
         * @return the spindown time in seconds
         */
        float getResultTime();

        float getResultTemp();

        int getResultOffset();

        String getFirmwareVersion();

        String getSerialNumber();
    }

    interface Listener {

        void onSpinDownStateChanged(State state);

        void onSpindownFailed(ErrorCode errorCode);

        void onBrakeOffSpindownComplete(SpinDownResult result);

        void onBrakeOnSpindownComplete(SpinDownResult result);

        void onBrakeFactorCalculated(double brakeFactor);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * @return false if a spindown is already running or the first request could not be sent
     */
    boolean startSpindown(boolean includeWarmup);

    boolean abortSpindown();

    boolean isSpindownInProgress();

    State getSpindownState();

    /**
     * @return the warm-up time left, or null outside the warm-up
     */
    TimePeriod getWarmupTimeRemaining();

    /**
     * @return the speed of the trainer's wheel, or null if not known
     */
    Speed getCurrentBikeSpeed();

    SpinDownResult getLastBrakeOffSpinDownResult();

    SpinDownResult getLastBrakeOnSpinDownResult();

    double getLastBrakeFactor();

    boolean resetBreakStrengthToDefault();
}

package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface SpinDown {

    /**
     * Reports when a spindown starts, and then either its result or the reason it failed.
     */
    interface Listener {

        void onSpindownFailed(@NonNull ErrorCode errorCode);

        void onSpindownStarted();

        void onSpindownComplete(@NonNull SpinDownResult spinDownResult);

    }

    interface SpinDownResult {

        /**
         * @return the Kickr firmware version
         */
        @Nullable
        String getFirmwareVersion();

        /**
         * @return the result in seconds
         */
        float getResultTime();

        /**
         * @return the serial number of the Kickr the calibration was performed on
         */
        @Nullable
        String getSerialNumber();

        /**
         * @return the kickr temperature at end of calibration
         */
        float getResultTemp();

        /**
         * @return the result within the MIN - MAX offset range
         */
        int getResultOffset();
    }

    enum ErrorCode {
        CONTINUED_SPEEDUP_DURING_SPINDOWN,
        BLUETOOTH_CONNECTIVITY_ERROR,
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    /**
     * Carries no null annotation, unlike the getters of SpinDownResult.
     */
    SpinDownResult getLastSpinDownResult(); // the result from the last spindown attempt

    boolean isSpindownInProgress();

    /**
     * true means the start command was sent; the outcome arrives through Listener.
     */
    boolean sendStartSpinDown();
}

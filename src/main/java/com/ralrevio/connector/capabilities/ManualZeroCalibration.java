package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Manual zero (offset) calibration of a power meter.
 */
public interface ManualZeroCalibration extends Capability {

    /**
     * A value the meter did not report is -1.
     */
    interface ManualZeroCalibrationResult {

        int getTorqueOffset();

        int getStrainTicks();

        int getTemperatureDegC();
    }

    interface Listener {

        void onManualZeroCalibrationResult(boolean success, @Nullable ManualZeroCalibrationResult result);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    boolean sendStartManualZeroCalibration();

    /**
     * @return the last successful result, or null if none
     */
    ManualZeroCalibrationResult getManualZeroCalibrationResult();
}

/*
 * Declares a muscle-oxygen capability whose Data pairs the saturated hemoglobin percent with the
 * optical measurement state. Listeners receive each new Data, and getSaturatedHemoglobinData polls
 * the latest.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Saturated hemoglobin percent measured by a muscle oxygen sensor.
 */
public interface SaturatedHemoglobin extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        OpticalMeasurementState getOpticalMeasurementState();

        double getSaturatedHemoglobinPercent();
    }

    interface Listener {

        void onSaturatedHemoglobinData(Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getSaturatedHemoglobinData();
}

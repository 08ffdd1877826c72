/*
 * Declares a capability whose Data pairs total hemoglobin concentration with the
 * OpticalMeasurementState of the reading; listeners receive each Data, and
 * getHemoglobinConcentrationData returns one on demand.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Total hemoglobin concentration measured by a muscle oxygen sensor.
 */
public interface HemoglobinConcentration extends Capability {

    interface Data extends Capability.Data {

        @NonNull
        OpticalMeasurementState getOpticalMeasurementState();

        /**
         * A primitive double cannot be null, so check the measurement state first.
         */
        double getTotalHemoglobinConcentration();
    }

    interface Listener {

        void onHemoglobinConcentrationData(Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getHemoglobinConcentrationData();
}

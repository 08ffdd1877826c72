package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.Capability;

/**
 * The measurements a fitness equipment reports. A measurement holds a value for each data type the
 * equipment sent.
 */
public interface FEMeasurement extends Capability {

    /**
     * Value types, in the order of the measurement's presence flags. Times are TimePeriod, heart
     * rate, level, movements and gear Integer, resistance, METs and floors Double, the others the
     * matching datatype (Speed, Rate, Distance, Energy, Power, Torque, Angle).
     */
    enum FEMeasurementDataType {
        ELAPSED_WORKOUT_TIME,
        REMAINING_WORKOUT_TIME,
        HEARTRATE_BPM,
        LEVEL_INTENSITY,
        RESISTANCE,
        SPEED,
        CADENCE,
        MOVEMENTS,
        HORIZONTAL_DISTANCE,
        VERTICAL_DISTANCE,
        VERTICAL_DISTANCE_NEGATIVE,
        ENERGY,
        ENERGY_RATE,
        METS,
        POWER,
        TORQUE,
        GEAR,
        GRADE,
        ANGLE,
        FLOOR_RATE,
        FLOORS,
    }

    interface Data extends Capability.Data {

        /**
         * @return the value of this type, or null if the measurement has none
         */
        @Nullable
        Object getValue(@NonNull FEMeasurementDataType type);

        boolean hasValue(@NonNull FEMeasurementDataType type);
    }

    interface Listener {

        void onFEMeasurementData(Data data);
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    Data getFEMeasurementData();
}

package com.ralrevio.connector.capabilities;

/**
 * State of an optical reading, such as a muscle oxygen measurement.
 */
public enum OpticalMeasurementState {
    VALID,
    AMBIENT_LIGHT_TOO_HIGH,
    INVALID,
}

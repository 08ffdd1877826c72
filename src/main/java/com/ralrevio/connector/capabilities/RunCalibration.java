package com.ralrevio.connector.capabilities;

/**
 * Calibration of a run sensor.
 */
public interface RunCalibration extends Capability {

    /**
     * Outcome of a run calibration.
     */
    enum Result {
    }
}

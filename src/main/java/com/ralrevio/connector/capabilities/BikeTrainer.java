package com.ralrevio.connector.capabilities;

/**
 * Trainer information read through the trainer's control point: accelerometer, calibration,
 * device info, capabilities and temperature. Each send call only issues the read; the answer
 * arrives through Listener and is kept for the getters.
 */
public interface BikeTrainer extends Capability {

    interface AccelerometerInfo {

        int getXAxis();

        int getYAxis();

        int getZAxis();
    }

    interface CalibrationInfo {

        /**
         * @return the raw strain gauge slope
         */
        int getSlope();

        double getStrainGaugeSlope();

        double getTemperatureSlope();

        int getDpot();
    }

    interface DeviceInfo {

        long getSerialNumber();

        int getAntId();
    }

    interface Listener {

        void onGetAccelerometerInfoResponse(boolean success, AccelerometerInfo accelerometerInfo);

        void onGetCalibrationInfoResponse(boolean success, CalibrationInfo calibrationInfo);

        void onGetDeviceCapabilitiesResponse(boolean success, int deviceCapabilities);

        void onGetDeviceInfoResponse(boolean success, DeviceInfo deviceInfo);

        void onGetTemperatureResponse(boolean success, int temperature);

        void onTestOpticalResponse(boolean success);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * The getters return null, or Integer.MIN_VALUE for an int, until a successful answer has
     * arrived.
     */
    AccelerometerInfo getAccelerometerInfo();

    CalibrationInfo getCalibrationInfo();

    int getDeviceCapabilities();

    DeviceInfo getDeviceInfo();

    int getFactoryCalibrateStrainTicks();

    int getTemperature();

    void sendGetAccelerometerInfo();

    void sendGetCalibrationInfo();

    void sendGetDeviceCapabilities();

    void sendGetDeviceInfo();

    void sendGetTemperature();
}

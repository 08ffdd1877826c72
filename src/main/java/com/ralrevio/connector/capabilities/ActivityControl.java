package com.ralrevio.connector.capabilities;

/**
 * Reads and sets the activity type of a device and the calibration it uses for an activity. Each
 * send call only reports whether the request was written; the outcome arrives through Listener.
 */
public interface ActivityControl extends Capability {

    /**
     * Calibration parameters of one activity type, sent to the device in numbered parts.
     */
    interface CalibrationData {

        ActivityType getActivityType();

        /**
         * @return the bytes of part n as sent to the device
         */
        byte[] getData(int n);

        /**
         * @return a string form from which the calibration can be rebuilt
         */
        String serialize();
    }

    interface Listener {

        void onGetActivityCalibration(boolean success, ActivityType activityType, CalibrationData calibrationData);

        void onGetActivityType(boolean success, ActivityType activityType);

        void onResetActivityCalibration(boolean success, ActivityType activityType);

        void onSetActivityCalibration(boolean success, ActivityType activityType);

        void onSetActivityType(boolean success, ActivityType requestedType, ActivityType actualType);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * @return the activity type last reported by the device, or null if none yet
     */
    ActivityType getActivityType();

    boolean sendGetActivityType();

    boolean sendSetActivityType(ActivityType type);

    boolean sendGetActivityCalibration(ActivityType type);

    boolean sendSetActivityCalibration(CalibrationData data);

    boolean sendResetActivityCalibration(ActivityType type);
}

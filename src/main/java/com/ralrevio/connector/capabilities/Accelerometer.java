package com.ralrevio.connector.capabilities;

/**
 * Accelerometer capability: the phone's acceleration along X, Y and Z, with or without gravity.
 */
public interface Accelerometer extends Capability {

    interface Data extends Capability.Data {

        /**
         * @param gravity true for the raw acceleration, false for the acceleration with gravity
         *                removed
         */
        float getAccelerationX(boolean gravity);

        float getAccelerationY(boolean gravity);

        float getAccelerationZ(boolean gravity);

        /**
         * @return the sensor event timestamp in nanoseconds
         */
        long getTimeNs();
    }

    interface Listener {

        void onAccelerometerData(Data data);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * @return the latest sample, or null before the first one
     */
    Data getAccelerometerData();
}

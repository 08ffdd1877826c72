/*
 * Reads the phone's built-in accelerometer and passes each sample to an AccelHelper. init() looks
 * up the default accelerometer, registers the helper with the base device, and subscribes an event
 * listener at the sample period from the connection parameters. disconnect() removes that
 * listener. Each event is split by a running low-pass filter into a gravity estimate and the
 * remaining acceleration. The raw vector, the gravity-removed vector and the event timestamp then
 * go to the helper. Capabilities the helper detects are forwarded to the device observer.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.AccelHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.AccelConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class AccelDevice extends BaseDevice implements CharacteristicHelper.Observer {

    private static final Logger LOG = new Logger("AccelDevice");

    public AccelDevice(Context appContext, AccelConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(appContext, connectionParams, observer);
        // The helper gets this device as its observer, so its capability callbacks arrive in
        // onNewCapabilityDetected below.
        accelHelper = new AccelHelper(this);
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @Override
    public void init() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            // if the device does not have a sensor manager (should not occur) throw an exception
            throw new AssertionError();
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            // A device with no accelerometer fails here, before the helper is registered or any
            // listener is added.
            throw new AssertionError();
        }
        registerHelper(accelHelper);
        AccelConnectionParams accelParams = (AccelConnectionParams) getConnectionParams();
        // SensorManager reads this argument as a sampling period in microseconds or as one of its
        // SENSOR_DELAY constants.
        sensorManager.registerListener(sensorListener, sensor, accelParams.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        LOG.i("disconnect");
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Removes the listener from every sensor it was registered for. The helper registration
        // made in init() is not undone here.
        sensorManager.unregisterListener(sensorListener);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {

        // Per-axis gravity estimate kept across events. It starts at zero, so early samples still
        // carry most of gravity in the user acceleration.
        final float[] gravity = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {

            // Each update keeps 80% of the old estimate and adds 20% of the new sample. With a
            // steady 9.81 on one axis, the estimate goes 1.962, 3.532, 4.787 and so on toward
            // 9.81.
            final float alpha = 0.8f;

            // Isolate the force of gravity with the low-pass filter.
            gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
            gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
            gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

            // A fresh array holds the raw values, so the helper never receives event.values
            // itself.
            float[] acceleration = new float[]{event.values[0], event.values[1], event.values[2]};

            // Remove the gravity contribution with the high-pass filter.
            float[] user_acceleration = new float[]{event.values[0] - gravity[0], event.values[1] - gravity[1], event.values[2] - gravity[2]};

            accelHelper.onAccelerometerChanged(acceleration, user_acceleration, event.timestamp);
        }

        /**
         * Called when the accuracy of a sensor has changed.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final AccelHelper accelHelper;

    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Always CONNECTED, whether or not init() has run, so isConnected() is always true.
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOG;
    }
}

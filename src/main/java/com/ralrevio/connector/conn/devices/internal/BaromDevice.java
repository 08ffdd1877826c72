/*
 * Reads the phone's built-in pressure sensor, logs each reading and hands it to a BaromHelper.
 * init() registers the helper, finds the default pressure sensor and subscribes a listener at the
 * configured sample period. disconnect() removes the listener and unregisters the data logger.
 * Each event's pressure and timestamp are written to the logger first and then passed to the
 * helper. Capabilities the helper detects are forwarded to the device observer.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.DataLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.BaromConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public class BaromDevice extends BaseDevice implements CharacteristicHelper.Observer {

    private static final Logger LOG = new Logger("BaromDevice");

    private final BaromHelper baromHelper;
    /**
     * Registered when the device is built, with one column per value written in onSensorChanged
     * (event time and pressure). disconnect() unregisters it.
     */
    private final DataLogger dataLogger = DataLogger.register("BaromDevice",
            "time", "hPa"
    );

    public BaromDevice(@NonNull Context context, @NonNull BaromConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        baromHelper = new BaromHelper(this);
    }

    @Override
    public void init() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            // if the device does not have a sensor manager (should not occur) throw an exception
            throw new AssertionError();
        }
        // The helper is registered before the sensor lookup, so on a device without a pressure
        // sensor the helper is already registered when the AssertionError is thrown.
        registerHelper(baromHelper);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (sensor == null) {
            throw new AssertionError();
        }
        BaromConnectionParams baromParams = (BaromConnectionParams) getConnectionParams();
        // Passed as SensorManager's sampling period: microseconds, or one of its SENSOR_DELAY
        // constants.
        sensorManager.registerListener(sensorListener, sensor, baromParams.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        LOG.i("disconnect");
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Sensor delivery is stopped before the logger that onSensorChanged writes to is
        // unregistered.
        sensorManager.unregisterListener(sensorListener);

        DataLogger.unregister(dataLogger);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // For TYPE_PRESSURE, Android reports air pressure in hPa in values[0]. event.timestamp
            // is in nanoseconds.
            float hPa = event.values[0];
            dataLogger.write(event.timestamp, hPa);
            baromHelper.onPressureChanged(hPa, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Always CONNECTED, independent of init() or disconnect(), so isConnected() always returns
        // true.
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @NonNull
    @Override
    protected Logger L() {
        return LOG;
    }
}

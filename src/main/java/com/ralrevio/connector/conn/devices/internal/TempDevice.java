/*
 * Exposes an Android platform sensor as a device. init looks up the default sensor of the type in
 * the connection params, registers a TempHelper and then a listener at the configured sample
 * period, and each reading's first value and timestamp go to that helper. disconnect unregisters
 * the listener, and the connection state is reported as CONNECTED at all times.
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
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.connections.params.TempConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

import java.util.Arrays;

public class TempDevice extends BaseDevice implements CharacteristicHelper.Observer {

    private static final Logger log = new Logger("TempDevice");
    
    private final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            log.v("onSensorChanged", Arrays.toString(event.values));
            
            // Only values[0] is used; event.timestamp is the platform's nanosecond timestamp and
            // is passed on unchanged.
            double temp = event.values[0];
            tempHelper.onTempChanged(temp, event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };
    
    private final TempHelper tempHelper = new TempHelper(this);

    public TempDevice(@NonNull  Context context, @NonNull TempConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
    }

    //
    // Implements Observer
    //

    @Override
    public boolean isConnected() {
        // Derived from getConnectionState, which is fixed at CONNECTED, so this is true even after
        // disconnect.
        return getConnectionState().isConnected();
    }

    @Override
    public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
        getObserver().onNewCapabilityDetected(this, capabilityType);
    }

    @Override
    public void init() {
        // A missing sensor service, or no default sensor of the configured type, fails init with
        // an AssertionError before anything is registered.
        SensorManager sensorService = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorService == null)
            throw new AssertionError();

        int sensorType = ((TempConnectionParams)getConnectionParams()).getTempSensorType();
        Sensor sensor = sensorService.getDefaultSensor(sensorType);
        if (sensor == null)
            throw new AssertionError();

        // The helper is registered before the listener so it is in place when the first reading
        // arrives; the sample period is passed to registerListener as its sampling rate argument.
        registerHelper(this.tempHelper);

        TempConnectionParams connParams = (TempConnectionParams)getConnectionParams();
        sensorService.registerListener(this.sensorListener, sensor, connParams.getSamplePeriod());
    }

    @Override
    public void disconnect() {
        log.i("disconnect");
        SensorManager sensorService = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Removes this listener from every sensor it was registered for, so no further readings
        // reach the helper.
        sensorService.unregisterListener(this.sensorListener);
    }
    
    @NonNull
    @Override
    protected Logger L() {
        return log;
    }

    @Override
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }
  
}

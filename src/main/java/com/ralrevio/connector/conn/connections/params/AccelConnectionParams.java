/*
 * Describes the device's built-in accelerometer as a connection. create returns params only when
 * the system SensorManager is available and reports a default accelerometer; otherwise it returns
 * null. The id and product type are fixed, so all instances share one identity. The expected
 * capabilities are a single Accelerometer entry.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an internal accelerometer connection.
 */
public class AccelConnectionParams extends InternalConnectionParams {

    /**
     * Fixed-size list shared by all instances and returned directly from getExpectedCapabilities.
     */
    private final static Collection<Capability.CapabilityType> ACCELEROMETER_CAPABILITIES = Arrays.asList(Capability.CapabilityType.Accelerometer);

    public AccelConnectionParams(int sensorSamplePeriodMs) {
        super(HardwareConnectorTypes.SensorType.ACCEL, "ACCELEROMETER", sensorSamplePeriodMs);
    }
    
    protected AccelConnectionParams(JSONObject obj) throws JSONException {
        super(obj);
    }

    /**
     * Checks availability before building, so callers must handle null on devices without an
     * accelerometer or without the sensor service.
     */
    @Nullable
    public static AccelConnectionParams create(@NonNull Context context) {

        SensorManager sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorMgr == null) {
            return null;
        }

        Sensor defSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (defSensor == null) {
            return null;
        }

        return new AccelConnectionParams(SensorManager.SENSOR_DELAY_NORMAL);

    }

    @NonNull
    @Override
    public String getId() {
        // A constant id, so a lookup by id can only find one accelerometer connection.
        return "INTERNAL_ACCELEROMETER";
    }

    @Override
    @NonNull
    public ProductType getProductType() {
        return ProductType.INTERNAL_ACCELEROMETER;
    }

    @Override
    @NonNull
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return ACCELEROMETER_CAPABILITIES;
    }

    /**
     * Adds no fields; the parent's JSON is returned unchanged.
     */
    @NonNull @Override
    protected JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    @Override
    public String toString() {
        return "AccelConnectionParams [" + super.toString() + "]";
    }
}

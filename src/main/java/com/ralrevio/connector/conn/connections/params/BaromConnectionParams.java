/*
 * Connection parameters for the device's built-in pressure sensor, built either from a sampling
 * interval through create or from saved JSON through ConnectionParams.fromJson.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BaromConnectionParams extends InternalConnectionParams {
    /**
     * A shared fixed list holding only PressureCapability. ConnectionParams.getCapabilities copies
     * it into a new set before adding stored capabilities, so this list is never changed.
     */
    private static final Collection<CapabilityType> expectedCapabilities = Arrays.asList(
            new CapabilityType[]{CapabilityType.PressureCapability});

    public BaromConnectionParams(int intervalMs) {
        super(SensorType.BAROM, "BAROMETER", intervalMs);
    }

    protected BaromConnectionParams(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }

    @Override
    @NonNull
    public String getId() {
        // A constant id means every barometer instance shares one CapabilityStore preferences
        // file, because that file name is built from getId.
        return "INTERNAL_BAROMETER";
    }

    @Override
    @NonNull
    public ProductType getProductType() {
        return ProductType.INTERNAL_BAROMETER;
    }

    @Override
    @NonNull
    protected Collection<CapabilityType> getExpectedCapabilities() {
        return expectedCapabilities;
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    /**
     * Returns null when the sensor service is unavailable or the device has no pressure sensor, so
     * callers must check the result before using it.
     */
    @Nullable
    public static BaromConnectionParams create(@NonNull Context context, int intervalMs) {
        SensorManager sensMgr = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        if (sensMgr != null) {
            Sensor barSensor = sensMgr.getDefaultSensor(Sensor.TYPE_PRESSURE);

            if (barSensor != null) {
                return new BaromConnectionParams(intervalMs);
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "BaromConnectionParams [" + super.toString() + "]";
    }

}

/*
 * Describes an on-device temperature sensor connection, identified by the Android sensor type
 * constant it wraps. The static factories ask SensorManager for a default sensor of the plain or
 * ambient temperature type. They return null when either the service or the sensor is absent, and
 * otherwise return parameters that use the normal sensor delay. toJson stores the sensor type
 * under "tempSensorType" for the JSON constructor to read back, and the sensor type also forms the
 * id.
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
 * Temperature specific implementation of {@link InternalConnectionParams}.
 */
public class TempConnectionParams extends InternalConnectionParams {

	private static final Collection<Capability.CapabilityType> temperatureCapabilities;
	
	static {
		// A single shared list is returned by getExpectedCapabilities; Arrays.asList makes it
		// fixed-size, so add or remove calls on it throw UnsupportedOperationException.
		temperatureCapabilities = Arrays.asList(Capability.CapabilityType.TemperatureCapability);
	}

	private final int tempSensorType;
	
	protected TempConnectionParams(JSONObject json) throws JSONException {
		super(json);
		
		this.tempSensorType = json.getInt("tempSensorType");
	}

	public TempConnectionParams(
			int tempSensorType, 
			int samplePeriod) {
		// samplePeriod is passed on to the superclass unchanged; both factories below pass
		// SensorManager.SENSOR_DELAY_NORMAL.
		super(HardwareConnectorTypes.SensorType.TEMP, "TEMPERATURE SENSOR", samplePeriod);
		this.tempSensorType = tempSensorType;
	}
	
	@Override
	@NonNull
	public String getId() {
		// The id is derived from the sensor type. For example, Sensor.TYPE_AMBIENT_TEMPERATURE
		// (13) gives "INTERNAL_TEMPERATURE_13", so any two params for the same sensor type share
		// an id.
		return "INTERNAL_TEMPERATURE_" + tempSensorType;
	}

	@Override
	@NonNull
	public ProductType getProductType() {
		return ProductType.INTERNAL_TEMPERATURE;
	}
	
	public int getTempSensorType() {
		return tempSensorType;
	}
	
	@Override
	public String toString() {
		return "TempConnectionParams [" + super.toString() + "]";
	}
	
	@Override
	@NonNull
	protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
		return temperatureCapabilities;
	}
	
	@Override
	@NonNull
	protected JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		json.put("tempSensorType", tempSensorType);
		return json;
	}
	
	//------------------------------------------------------------
	// STATIC
	//------------------------------------------------------------
	
	@Nullable
	public static TempConnectionParams create(@NonNull Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// Both a missing system service and a missing sensor lead to the null return below.
			Sensor temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
			if (temperatureSensor != null) {
				return new TempConnectionParams(Sensor.TYPE_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		return null;
	}
	
	/**
	 * Works like create, but for the ambient temperature sensor, and also returns null when that
	 * sensor or the service is absent.
	 */
	public static TempConnectionParams createAmbient(Context context) {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (temperatureSensor != null) {
				return new TempConnectionParams(Sensor.TYPE_AMBIENT_TEMPERATURE, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		return null;
	}
}

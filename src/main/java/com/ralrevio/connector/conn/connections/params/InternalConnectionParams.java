/*
 * Base for sensors inside the device: it fixes the network type to INTERNAL and adds a mutable
 * sample period that toJson writes and the JSON constructor reads back under "samplePeriod".
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorTypes;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InternalConnectionParams extends ConnectionParams {
	
	private int samplePeriod;
	
	/**
	 * Deserialized InternalConnectionParams.
	 *  
	 * @see InternalConnectionParams#toJson() 
	 */
	protected InternalConnectionParams(JSONObject json) throws JSONException {
		super(json);
		samplePeriod = json.getInt("samplePeriod");
	}

	InternalConnectionParams(@NonNull HardwareConnectorTypes.SensorType sensorType, String deviceName, int samplePeriod) {
		// Subclasses supply only the sensor type, name and period; the network type is always
		// INTERNAL.
		super(HardwareConnectorTypes.NetworkType.INTERNAL, sensorType, deviceName);
		this.samplePeriod = samplePeriod;
	}

	@Override
	@NonNull
	protected JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		json.put("samplePeriod", samplePeriod);
		return json;
	}
	
	@Override
	public int getAntId() {
		// Internal sensors have no ANT id, so ConnectionParamsSet.merge never joins them by ANT
		// id.
		return -1;
	}

	public int getSamplePeriod() {
		return samplePeriod;
	}

	public void setSamplePeriod(int samplePeriod) {
		this.samplePeriod = samplePeriod;
	}

	@Override
	public String toString() {
		return super.toString()+"samplePeriod="+samplePeriod;
	}

}

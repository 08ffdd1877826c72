/*
 * Describes the device's GPS as a connection target, holding four thresholds: minimum time,
 * distance, accuracy and satellite count. Its id is built from those four values, so two instances
 * with equal thresholds share an id. Instances come either from create, which returns null when
 * GPSStack reports GPS unsupported, or from the JSON constructor, which reads the keys toJson
 * writes on top of the base class fields.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class GPSConnectionParams extends ConnectionParams {

	/**
	 * Shared by all instances; lists only the Gps capability.
	 */
	private static final Collection<Capability.CapabilityType> expectedCapabilities = Arrays.asList(Capability.CapabilityType.Gps);

	private final long minTimeMs;
	private final float minDistanceMeters;
	private final float minAccuracyMeters;
	private final int minNumberOfSatellites;
	private final String gpsId;

	/**
	 * Deserialized GPSConnectionParams.
	 *  
	 * @see GPSConnectionParams#toJson() 
	 */
	public GPSConnectionParams(JSONObject json) throws JSONException {
		super(json);
		minTimeMs = json.getLong("minTimeMs");
		minDistanceMeters = (float) json.getDouble("minDistanceMeters");
		minAccuracyMeters = (float) json.getDouble("minAccuracyMeters");
		minNumberOfSatellites = json.getInt("minNumberOfSatellites");
		// Same format as the private constructor so a restored instance keeps its id; e.g. 1000
		// ms, 5f m, 10f m and 4 satellites give "GPS:1000:5.0:10.0:4".
		gpsId = "GPS:" + minTimeMs + ":" + minDistanceMeters + ":" + minAccuracyMeters + ":" + minNumberOfSatellites;
	}
	
	private GPSConnectionParams(long minTimeMs, float minDistanceMeters, float minAccuracyMeters, int minNumberOfSatellites) {
		// Network and sensor type are both GPS, and the device name is "GPS".
		super(HardwareConnectorTypes.NetworkType.GPS, HardwareConnectorTypes.SensorType.GPS, "GPS");
		this.minTimeMs = minTimeMs;
		this.minDistanceMeters = minDistanceMeters;
		this.minAccuracyMeters = minAccuracyMeters;
		this.minNumberOfSatellites = minNumberOfSatellites;
		this.gpsId = "GPS:"+minTimeMs+":"+minDistanceMeters+":"+minAccuracyMeters+":"+minNumberOfSatellites;
	}

	@Override
	@NonNull
	public String getId() {
		return gpsId;
	}

	@Override
	public int getAntId() {
		// -1 means no ANT id, so ConnectionParamsSet.merge never joins GPS params to a set by ANT
		// id.
		return -1;
	}

	public float getMinAccuracyMeters() {
		return minAccuracyMeters;
	}

	public float getMinDistanceMeters() {
		return minDistanceMeters;
	}

	public int getMinNumberOfSatellites() {
		return minNumberOfSatellites;
	}

	public long getMinTimeMs() {
		return minTimeMs;
	}

	@Override
	@NonNull
	public ProductType getProductType() {
		return ProductType.INTERNAL_GPS;
	}

	@Override
	public String toString() {
		return "GPSConnectionParams ["+super.toString()+" id="+gpsId+" minAccM="+minAccuracyMeters+" minDistM="+minDistanceMeters+" minSats="+minNumberOfSatellites+" minTimeMs="+minTimeMs+"]";
	}

	@Override
	@NonNull
	protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
		return expectedCapabilities;
	}

	@Override
	@NonNull
	protected JSONObject toJson() throws JSONException {
		JSONObject json = super.toJson();
		json.put("minTimeMs", minTimeMs);
		json.put("minDistanceMeters", minDistanceMeters);
		json.put("minAccuracyMeters", minAccuracyMeters);
		json.put("minNumberOfSatellites", minNumberOfSatellites);
		return json;
	}

	@Nullable
	public static GPSConnectionParams create(@NonNull Context context, long minTimeMs, float minDistanceMeters, float minAccuracyMeters, int minNumberOfSatellites) {
		// The hardware check runs on every call; no instance is built when GPS is unsupported.
		if (GPSStack.getHardwareState(context).isSupported()) {
			return new GPSConnectionParams(minTimeMs, minDistanceMeters, minAccuracyMeters, minNumberOfSatellites);
		} else {
			return null;
		}
	}

}

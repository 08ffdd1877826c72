/*
 * Adds an ANT connection kind to the shared connection params and handles its JSON form. toJson
 * writes the kind's key under "antConnectionTypeId". create reads that key back, builds the
 * matching concrete params, and runs the result through adjustForShimano before returning it.
 * equals and hashCode extend the parent's with the kind, so params of different kinds never match.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an ANT connection.
 */
public abstract class ANTConnectionParams extends ConnectionParams {
    
    /**
     * Each constant carries the string key that is stored in JSON.
     */
    public enum AntConnectionType {
        
        SENSOR("SENSOR"), 
        ;
        
        /**
         * Cached because values() returns a new array on every call, and fromKey scans it on each
         * lookup.
         */
        @NonNull
        public static final AntConnectionType[] VALUES = AntConnectionType.values();

        @NonNull
        private final String key;
        
        private AntConnectionType(@NonNull String key) {
            this.key = key;
        }
        
        @NonNull
        public String getKey() {
            return key;
        }

        /**
         * Exact, case-sensitive match on the key: "SENSOR" gives SENSOR, and any other string
         * gives null.
         */
        @Nullable
        public static AntConnectionType fromKey(@NonNull String key) {
            for (AntConnectionType e : VALUES) {
                if (e.getKey().equals(key))
                    return e;
            }
            return null;
        }
    }
    
    @NonNull
    private final AntConnectionType antConnectionType; 

    protected ANTConnectionParams(@NonNull HardwareConnectorTypes.NetworkType networkType, @NonNull HardwareConnectorTypes.SensorType sensorType, @NonNull String name, 
            @NonNull AntConnectionType antConnectionType) {
        super(networkType, sensorType, name);
        this.antConnectionType = antConnectionType;
    }
    
    /**
     * The kind is passed in by create, which has already read and checked it from the same JSON
     * object.
     */
    protected ANTConnectionParams(@NonNull AntConnectionType antConnectionType, @NonNull JSONObject obj) throws JSONException {
        super(obj);
        this.antConnectionType = antConnectionType;
    }

    @Override
    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("antConnectionTypeId", antConnectionType.getKey());
        return obj;
    }
    
    /**
     * An unknown kind key raises JSONException, so a stored entry of an unknown kind is rejected
     * instead of being built with the wrong class.
     */
    protected static ANTConnectionParams create(@NonNull JSONObject obj) throws JSONException {
        String antConnectionKey = obj.getString("antConnectionTypeId");
        if (antConnectionKey == null)
            throw new JSONException("Missing antConnectionTypeId");
        
        AntConnectionType antConnectionType = AntConnectionType.fromKey(antConnectionKey);
        if (antConnectionType == null)
            throw new JSONException("Invalid antConnectionTypeId " + antConnectionKey);

        // The default branch can only be reached if a constant is added without a matching case
        // here.
        switch (antConnectionType) {
        case SENSOR:
            return adjustForShimano(new ANTSensorConnectionParams(antConnectionType, obj));
        default:
            throw new AssertionError(antConnectionType.name());
        }
    }

    /**
     * Shimano Di2 params on the ANT network are rebuilt with a transmission type of 0.
     */
    @NonNull
    private static ANTConnectionParams adjustForShimano(@NonNull ANTSensorConnectionParams in) {
        // Returns the input instance unchanged unless both the product type and the network type
        // match. In that case it returns a new instance with the same device number, name and
        // sensor types.
        ANTConnectionParams out = in;
        
        if (in.getProductType() == ProductType.SHIMANO_DI2) {
            if (in.getNetworkType() == HardwareConnectorTypes.NetworkType.ANT) {
                int antId = in.getDeviceNumber();
                int antTransType = in.getTransmissionType();
                String name = in.getName();
                HardwareConnectorTypes.SensorType sensorType = in.getSensorType();
                ANTSensorType antSensorType = in.getAntSensorType();
                out = new ANTSensorConnectionParams(antId, 0, name, antSensorType, sensorType);
            }
        }
        
        return out;
    }

    @NonNull 
    public AntConnectionType getAntConnectionType() {
        return antConnectionType;
    }

    /**
     * Folds the kind into the parent's hash with the usual multiplier of 31, which keeps it
     * consistent with equals.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + antConnectionType.hashCode();
        return result;
    }

    /**
     * The parent's comparison runs first, then the exact runtime class, then the kind.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;
        ANTConnectionParams other = (ANTConnectionParams) o;
        if (antConnectionType != other.antConnectionType) return false;
        return true;
    }

}

/*
 * Identifies an ANT sensor by its ANT sensor type, device number and transmission type, and
 * round-trips them through JSON. Identity uses only the network type, sensor type and device
 * number: getId, equals and hashCode all leave out the transmission type. The transmission type
 * still takes part in the product type, where one value paired with the generic bike power type is
 * reported as a different product.
 */
package com.ralrevio.connector.conn.connections.params;

import android.support.annotation.NonNull;

import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an ANT+ Sensor connection.
 */
public class ANTSensorConnectionParams extends ANTConnectionParams {

    /**
     * BTLEConnectionParams.asANTConnectionParams uses this when the transmission type is not
     * known.
     */
    public static final int TRANSMISSION_TYPE_WILDCARD = 0;
    
    @NonNull
    private final ANTSensorType antSensorType;
    
    private final int deviceNumber;
    
    private final int transmissionType;
    
    public ANTSensorConnectionParams(int deviceNumber, int transmissionType, @NonNull String name,  
            @NonNull ANTSensorType antSensorType, @NonNull HardwareConnectorTypes.SensorType sensorType) {
        // The network type comes from the ANT sensor type, not from a separate argument.
        super(antSensorType.getNetworkType(), sensorType, name, AntConnectionType.SENSOR);
        this.antSensorType = antSensorType;
        this.deviceNumber = deviceNumber;
        this.transmissionType = transmissionType;
    }

    /**
     * Reads the keys that toJson writes. A missing or unknown sensor type key, or a missing
     * deviceNumber, raises JSONException.
     */
    protected ANTSensorConnectionParams(@NonNull AntConnectionType antConnectionType, @NonNull JSONObject obj) throws JSONException {
        super(antConnectionType, obj);
        
        String antSensorTypeKey = obj.getString("antSensorTypeSerialized");
        assert antSensorTypeKey != null;
        ANTSensorType antSensorType = ANTSensorType.fromKey(antSensorTypeKey);
        if (antSensorType == null)
            throw new JSONException("Invalid antSensorTypeKey " + antSensorTypeKey);
        this.antSensorType = antSensorType;
        
        this.deviceNumber = obj.getInt("deviceNumber");
        
        int transmissionType = 0;
        try {
            // transmissionType is optional and defaults to 0
            transmissionType = obj.getInt("transmissionType");
        } catch (JSONException ignore) {}
        this.transmissionType = transmissionType;
    }
    
    @NonNull @Override
    protected JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("antSensorTypeSerialized", antSensorType.getKey());
        obj.put("deviceNumber", deviceNumber);
        obj.put("transmissionType", transmissionType);
        return obj;
    }
    
    @NonNull @Override
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        return antSensorType.getRequiredCapabilityTypes();
    }

    @NonNull
    public ANTSensorType getAntSensorType() {
        return antSensorType;
    }

    @Override
    public int getAntId() {
        return getDeviceNumber();
    }
    
    public int getDeviceNumber() {
        return deviceNumber;
    }

    public int getTransmissionType() {
        return transmissionType;
    }

    /**
     * True only when the transmission type is 0xA5 and the sensor type's generic product is
     * GENERIC_BIKE_POWER.
     */
    private boolean isKickrBikePower() {
        return (transmissionType == 0xA5) && (antSensorType.getGenericProductType() == ProductType.GENERIC_BIKE_POWER);
    }

    @Override @NonNull
    public String getId() {
        // Built as network key, sensor type key and device number joined by dashes, so device
        // 12345 gives an id ending in "-12345". The transmission type is left out, which keeps it
        // in line with equals.
        return getNetworkType().getKey() + "-" + antSensorType.getKey() + "-" + getDeviceNumber();
    }

    @Override @NonNull
    public ProductType getProductType() {
        return isKickrBikePower() ? ProductType.WAHOO_KICKR : antSensorType.getGenericProductType();
    }

    /**
     * Transmission type is left out, as in equals. Params that differ only in transmission type
     * are therefore equal, and SensorConnectionSet hands back the existing connection for them.
     */
    @Override public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + antSensorType.hashCode();
        result = prime * result + deviceNumber;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;
        ANTSensorConnectionParams other = (ANTSensorConnectionParams) o;
        if (antSensorType != other.antSensorType) return false;
        if (deviceNumber != other.deviceNumber) return false;
        // transmissionType is not compared
        return true;
    }

    @Override
    public String toString() {
        return "ANTSensorConnectionParams" + " [" + super.toString() + 
                        " devNum=" + deviceNumber + 
                        " trans=" + transmissionType + 
                        "]";
    }

}

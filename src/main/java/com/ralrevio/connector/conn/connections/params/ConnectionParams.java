/*
 * Base class for the parameters of one sensor connection: its network type, sensor type and device
 * name, plus a live signal-strength reading. Subclasses supply the id, product type and expected
 * capabilities, and getCapabilities merges those expected capabilities with the ones
 * CapabilityStore has saved under the id. serialize writes the three core fields as JSON through
 * toJson, which subclasses extend. deserialize parses the text and hands it to fromJson, which
 * picks the concrete subclass from networkType and, for internal sensors, from sensorType. Name,
 * product type and signal data sit in one lock-guarded holder because more than one thread may
 * read them.
 */
package com.ralrevio.connector.conn.connections.params;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectionParams {

    /**
     * Zero marks a signal strength that has never been reported, and it is the starting value of
     * every instance.
     */
    public static final int RSSI_UNKNOWN = 0;

    @NonNull
    private static final Logger logger = new Logger("ConnectionParams");

    /**
     * Every access to these fields in this class holds the holder instance's lock, so setRssi
     * updates rssi and rssiTime together under one lock.
     */
    private static class ConnectionState {
        // mutable state that can be retrieved by more than 1 thread...
        @NonNull
        String name = "";

        @Nullable
        ProductType productType;

        int rssi = RSSI_UNKNOWN;

        /**
         * Starts at construction time, so before any setRssi call it reports when the object was
         * created, paired with RSSI_UNKNOWN.
         */
        @NonNull
        TimeInstant rssiTime = TimeInstant.now();
    }

    @NonNull
    private final ConnectionState state = new ConnectionState();

    @NonNull
    private final NetworkType networkType;

    @NonNull
    protected final SensorType mSensorType;

    /**
     * A null name is stored as the empty string with no product type. Otherwise the product type
     * is derived once from the name and never recomputed.
     */
    protected ConnectionParams(@NonNull NetworkType networkType, @NonNull SensorType sensorType, @Nullable String name) {
        this.networkType = networkType;
        this.mSensorType = sensorType;
        if (name != null) {
            state.name = name;
            state.productType = ProductType.fromName(state.name);
        } else {
            state.name = "";
            state.productType = null;
        }
    }

    /**
     * Reads the keys that toJson writes. A missing key makes getString throw JSONException. An
     * unknown enum name makes valueOf throw IllegalArgumentException, which is not a JSONException
     * and passes straight out of this constructor.
     */
    protected ConnectionParams(@NonNull JSONObject json) throws JSONException {
        String networkType = json.getString("networkType");
        assert networkType != null;
        this.networkType = Enum.valueOf(NetworkType.class, networkType);

        String sensorType = json.getString("sensorType");
        assert sensorType != null;
        this.mSensorType = Enum.valueOf(SensorType.class, sensorType);

        String name = json.getString("deviceName");
        assert name != null;
        state.name = name;
        state.productType = ProductType.fromName(state.name);
    }

    public abstract int getAntId();

    @NonNull
    public abstract String getId();

    @NonNull
    protected abstract Collection<CapabilityType> getExpectedCapabilities();

    @NonNull
    public abstract ProductType getProductType();

    /**
     * Compares only the concrete class, network type and sensor type; name, id and signal fields
     * play no part. Two instances of the same class and types are therefore equal here whatever
     * device they name.
     */
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ConnectionParams other = (ConnectionParams) obj;
        if (networkType != other.networkType) {
            return false;
        }
        if (mSensorType != other.mSensorType) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getName() + " " + mSensorType;
    }

    /**
     * Builds a fresh set on each call, adding the expected capabilities first and then every
     * capability stored for this id, so the caller may change it freely. Each call, and so each
     * hasCapability call, reads SharedPreferences again.
     */
    @NonNull
    public Collection<CapabilityType> getCapabilities(@NonNull Context context) {
        Set<CapabilityType> capabilities = new HashSet<CapabilityType>();
        capabilities.addAll(getExpectedCapabilities());
        CapabilityStore.populate(context, this, capabilities);
        return capabilities;
    }

    @NonNull
    public final String getName() {
        synchronized (state) {
            return state.name;
        }
    }

    @Nullable
    protected final ProductType getProductTypeFromName() {
        synchronized (state) {
            return state.productType;
        }
    }

    @NonNull
    public final NetworkType getNetworkType() {
        return networkType;
    }

    public final int getRssi() {
        synchronized (state) {
            return state.rssi;
        }
    }

    @NonNull
    public final TimeInstant getRssiTime() {
        synchronized (state) {
            return state.rssiTime;
        }
    }

    @NonNull
    public final SensorType getSensorType() {
        return mSensorType;
    }

    public final boolean hasCapability(@NonNull Context context, @NonNull CapabilityType capabilityType) {
        return getCapabilities(context).contains(capabilityType);
    }

    /**
     * Uses the same two fields as equals, so equal objects hash alike. The result is 961, plus 31
     * times the network type's hash, plus the sensor type's hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + networkType.hashCode();
        result = prime * result + mSensorType.hashCode();
        return result;
    }

    /**
     * Returns null instead of throwing when building the JSON fails, and logs the full JSON text
     * at info level on success.
     */
    @Nullable
    public final String serialize() {
        String params = null;

        try {
            params = this.toJson().toString();
            logger.i("serialize", params);
        } catch (JSONException e) {
            logger.es("serialize", e.getMessage());
        }

        return params;
    }

    /**
     * Returns whether the value changed, but refreshes the timestamp in every case. Example: from
     * 0, setRssi(-60) returns true; a second setRssi(-60) returns false yet still moves rssiTime
     * to now.
     */
    public final boolean setRssi(int rssi) {
        logger.v("setRssi", rssi);
        synchronized (state) {
            boolean changed = (state.rssi != rssi);
            state.rssi = rssi;
            state.rssiTime = TimeInstant.now();
            return changed;
        }
    }

    /**
     * Subclasses add their own keys by calling this and extending the returned object. The three
     * keys written here are exactly the ones the JSON constructor reads.
     */
    @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("networkType", getNetworkType().name());
        jsonObj.put("sensorType", getSensorType().name());
        jsonObj.put("deviceName", getName());
        return jsonObj;
    }

    /**
     * Malformed text yields null; failures inside fromJson are already caught there.
     */
    @Nullable
    public static ConnectionParams deserialize(String serialized) {
        ConnectionParams connParams = null;
        try {
            JSONObject jsonObj = new JSONObject(serialized);
            connParams = fromJson(jsonObj);
        } catch (JSONException e) {
            logger.es("deserialize", e.getMessage());
        }

        return connParams;
    }

    @Nullable
    static ConnectionParams fromJson(@NonNull JSONObject json) {
        ConnectionParams connParams = null;
        try {
            String type = json.getString("networkType");
            assert type != null;
            NetworkType networkType = Enum.valueOf(NetworkType.class, type);
            // ANT and ANT_SHIMANO both go through ANTConnectionParams.create. INTERNAL needs a
            // second dispatch on sensorType because several internal classes share that network
            // type.
            switch (networkType) {
                case ANT:
                    connParams = ANTConnectionParams.create(json);
                    break;
                case ANT_SHIMANO:
                    connParams = ANTConnectionParams.create(json);
                    break;
                case BTLE:
                    connParams = new BTLEConnectionParams(json);
                    break;
                case SIM:
                    connParams = new SIMConnectionParams(json);
                    break;
                case GPS:
                    connParams = new GPSConnectionParams(json);
                    break;
                case INTERNAL:
                    String sensorTypeName = json.getString("sensorType");
                    assert sensorTypeName != null;
                    SensorType sensorType = Enum.valueOf(SensorType.class, sensorTypeName);
                    switch (sensorType) {
                        case ACCEL:
                            connParams = new AccelConnectionParams(json);
                            break;
                        case BAROM:
                            connParams = new BaromConnectionParams(json);
                            break;
                        case TEMP:
                            connParams = new TempConnectionParams(json);
                            break;
                        // AssertionError is an Error rather than an Exception, so it escapes the
                        // catch below and reaches the caller instead of producing null.
                        default:
                            throw new AssertionError();
                    }
                    break;
                default:
                    Logger.assert_("Invalid networkType", networkType);
                    // This NullPointerException is caught just below, so an unhandled network type
                    // ends as a logged error and a null result.
                    throw new NullPointerException();
            }
        } catch (Exception e) {
            logger.es("deserialize", e.getMessage());
        }

        return connParams;
    }
}

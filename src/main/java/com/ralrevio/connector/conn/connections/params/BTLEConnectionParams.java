/*
 * Identifies a Bluetooth LE device through its BluetoothDevice and stores only the device address
 * in JSON. Reading JSON rebuilds the device from that address through the default adapter.
 * Advertising data can be set later and is guarded by its own lock. The product type is worked out
 * from the name first and falls back to the sensor type. getAntId reads an ANT id from the last
 * word of the name, and asANTConnectionParams uses that id to build equivalent ANT sensor params.
 */
package com.ralrevio.connector.conn.connections.params;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.stacks.btle.BTLEAdvData;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a BTLE connection.
 */
public class BTLEConnectionParams extends ConnectionParams {
    
    @NonNull
    private static final Logger LOG = new Logger("BTLEConnectionParams");

    @NonNull
    private final BluetoothDevice bluetoothDevice;
    
    /**
     * Lets the advertising data be replaced and read from different threads under one lock without
     * locking the params object itself.
     */
    private static class AdvDataHolder {
        @Nullable 
        BTLEAdvData advData;
    }
    
    @NonNull
    private final AdvDataHolder advDataHolder = new AdvDataHolder();
    
    /**
     * The name may be null; the second constructor passes the device's own reported name.
     */
    public BTLEConnectionParams(@Nullable String name, @NonNull BluetoothDevice bluetoothDevice, @NonNull HardwareConnectorTypes.SensorType sensorType) {
        super(HardwareConnectorTypes.NetworkType.BTLE, sensorType, name);
        this.bluetoothDevice = bluetoothDevice;
    }
    
    public BTLEConnectionParams(@NonNull BluetoothDevice bluetoothDevice, @NonNull HardwareConnectorTypes.SensorType sensorType) {
        this(bluetoothDevice.getName(), bluetoothDevice, sensorType);
    }
    
    /**
     * Only the address is stored, so the device is looked up again through the default Bluetooth
     * adapter.
     */
    protected BTLEConnectionParams(@NonNull JSONObject obj) throws JSONException {
        super(obj);
        String btAddress = obj.getString("bluetoothDevice");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        assert bluetoothAdapter != null;
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(btAddress);
        assert bluetoothDevice != null;
        this.bluetoothDevice = bluetoothDevice;
    }
    
    @NonNull
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
    
    /**
     * Null until setAdvData has been called.
     */
    @Nullable
    public BTLEAdvData getBTLEAdvData() { 
        synchronized (advDataHolder) {
            return advDataHolder.advData; 
        }
    }
    
    public void setAdvData(@NonNull BTLEAdvData advData) {
        LOG.i("setAdvData", advData);
        
        synchronized (advDataHolder) {
            advDataHolder.advData = advData;
        }
    }

    @NonNull @Override
    protected Collection<Capability.CapabilityType> getExpectedCapabilities() {
        // Capabilities depend on the resolved product type, so they change if the name maps to a
        // different product.
        return BTLEProductCapabilityLookup.getCapabilities(getProductType());
    }
    
    @NonNull @Override
    public String getId() {
        // Built from the hardware address, e.g. "BTLE-" followed by the device's address string.
        return "BTLE-" + bluetoothDevice.getAddress();
    }

    /**
     * Takes the last space-separated word of the name. For the STAGES_POWER product it is parsed
     * as decimal. Otherwise it is used only if it is exactly four hex digits, e.g. "1A2F" gives
     * 6703, while "12345" leaves -1. A decimal parse failure is logged and also leaves -1.
     */
    @Override
    public int getAntId() {
        int antId = -1;
        
        try {
            String[] parts = getName().split(" ");
            String antStr = parts[parts.length - 1];
    
            if (getProductType() == ProductType.STAGES_POWER) {
                antId = Integer.parseInt(antStr);
            } else if (antStr.matches("[0-9a-fA-F]{4}$")) {
                antId = Integer.parseInt(antStr, 16);
            }
        } catch (NumberFormatException e) {
            LOG.e("getAntId NumberFormatException", e);
            e.printStackTrace();
        }
        
        return antId;
    }
    
    @NonNull @Override
    public ProductType getProductType() {
        ProductType productType = getProductTypeFromName();
        // Uses the parent's sensor type only when the name gives no product type.
        return (productType == null) ? ProductType.fromSensorType(mSensorType) : productType;
    }

    /**
     * Adds the device's hash to the parent's, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + bluetoothDevice.hashCode();
        return result;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;
        if (getClass() != o.getClass()) return false;
        BTLEConnectionParams other = (BTLEConnectionParams) o;
        if (!bluetoothDevice.equals(other.bluetoothDevice)) return false;
        return true;
    }

    @Override @NonNull
    public String toString() {
        // If reading the address throws, "ERR" is shown in its place.
        String address;
        try {
            address = bluetoothDevice.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
            address = "ERR";
        }
        return "BTLEConnectionParams [" + super.toString() + " " + address + "]";
    }

    @Override @NonNull
    protected JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("bluetoothDevice", bluetoothDevice.getAddress());
        return obj;
    }

    /**
     * Returns null when getAntId gives -1 or the sensor type has no ANT sensor type. Otherwise the
     * new params use the wildcard transmission type and keep the name and sensor type.
     */
    @Nullable
    public ANTConnectionParams asANTConnectionParams() {
        ANTConnectionParams antConnectionParams = null;
        int antId = getAntId();
        
        if (antId != -1) {
            HardwareConnectorTypes.SensorType sensorType = getSensorType();
            ANTSensorType antSensorType = ANTSensorType.fromSensorType(sensorType);
            
            if (antSensorType != null) {
                antConnectionParams = new ANTSensorConnectionParams(antId, ANTSensorConnectionParams.TRANSMISSION_TYPE_WILDCARD, getName(), antSensorType, sensorType);
            }
        }
        
        return antConnectionParams;
    }
}

package com.ralrevio.connector.conn.connections;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;

/**
 * A user-facing sensor connection.
 */
public interface SensorConnection {

    /**
     * A {@link SensorConnection}'s Observer is notified of device connection state changes.
     */
    public interface Observer {

        /**
         * Indicates the {@link SensorConnection}'s device requests to disconnect its connection.
         */
        void onDeviceDisconnectRequested(SensorConnection clientConnection);

        /**
         * Indicates the {@link SensorConnection}'s device connection state has changed.
         */
        void onSensorConnectionStateChanged(SensorConnection clientConnection, HardwareConnectorEnums.SensorConnectionState newState);

        /**
         * Carries the device's current firmware version and the recommended one, both as strings.
         */
        void onFirmwareUpdateRequired(final SensorConnection clientConnection, final String currentVersion, final String recommendedVersion);

        /**
         * Lets a device start discovery through the owner of the connection; the result is never
         * null.
         */
        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes);

        /**
         * Pass the same listener that was given to startDiscovery.
         */
        void stopDiscovery(@NonNull DiscoveryListener discoveryListener);
    }

    /**
     * A {@link SensorConnection}'s Listener is notified of
     * changes of the connection state, of new capabilities and of errors.
     */
    public interface Listener {

        /**
         * Indicates the {@link SensorConnection}'s device connection state has changed
         */
        void onSensorConnectionStateChanged(SensorConnection connection, HardwareConnectorEnums.SensorConnectionState newState);

        /**
         * Indicates a new {@link Capability.CapabilityType} was detected on the
         * {@link SensorConnection}'s device.
         */
        void onNewCapabilityDetected(SensorConnection connection, Capability.CapabilityType capabilityType);

        /**
         * Indicates the {@link SensorConnection}'s device experienced an error.
         */
        void onSensorConnectionError(SensorConnection connection, HardwareConnectorEnums.SensorConnectionError error);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////

    public void addListener(Listener listener);

    /**
     * Removing a listener that was never added has no effect.
     */
    public void removeListener(Listener listener);

    /**
     * Asks the device to disconnect. State changes are reported later through Listener rather than
     * returned here.
     */
    public void disconnect();

    //////////////////////////////////////////////////////////////////////////////////
    // State
    //////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState();

    /**
     * True only in the CONNECTED state; every other state, including any in-between state, counts
     * as not connected.
     */
    public boolean isConnected();

    //////////////////////////////////////////////////////////////////////////////////
    // Info
    //////////////////////////////////////////////////////////////////////////////////
    public Context getContext();

    /**
     * @return the RSSI of the remote device
     */
    public int getRssi();

    /**
     * The product type comes from the device and is never null.
     */
    @NonNull
    public ProductType getProductType();

    @NonNull
    public String getDeviceName();

    @NonNull
    public ConnectionParams getConnectionParams();

    /**
     * Identifies the device through its connection params; it is never null.
     */
    @NonNull
    public String getId();

    @NonNull
    public HardwareConnectorTypes.NetworkType getNetworkType();

    /**
     * The underlying device that this connection wraps and exposes.
     */
    @NonNull
    public BaseDevice getDevice();

    //////////////////////////////////////////////////////////////////////////////////
    // Capabilities
    //////////////////////////////////////////////////////////////////////////////////
    @NonNull
    public Collection<Capability.CapabilityType> getExpectedCapabilities();

    /**
     * Capabilities seen on the device so far, as opposed to the expected set derived from the
     * connection params.
     */
    @NonNull
    public Collection<Capability.CapabilityType> getCurrentCapabilities();

    /**
     * Null when the device has not reported the given type.
     */
    @Nullable
    public Capability getCurrentCapability(Capability.CapabilityType type);

}

/*
 * Wraps a single HardwareConnector, created in onCreate and shut down in onDestroy, and passes its
 * events on to every registered Listener. Three library listeners (connector state, discovery and
 * sensor connection) each loop over mListeners and forward the event. Firmware-update and
 * connection-error callbacks are dropped. Same-process clients bind through LocalBinder to get
 * this instance, then call addListener, enableDiscovery and connectSensor. Those calls need
 * onCreate to have run, so that the connector exists.
 */
package com.minevia.journeyplanner.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralrevio.connector.HardwareConnector;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Owns the app's HardwareConnector while anything is bound to it, and hands its discovery,
 * connection, capability and connector-state events on to its listeners.
 */
public class HardwareConnectorService extends Service {

    /**
     * Events the service passes on. Every listener receives every event for every device and
     * sensor, with no filtering per listener.
     */
    public interface Listener {
        void onDeviceDiscovered(ConnectionParams connectionParams);

        void onDiscoveredDeviceLost(ConnectionParams connectionParams);

        void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams);

        void onSensorConnectionStateChanged(SensorConnection sensorConnection, HardwareConnectorEnums.SensorConnectionState sensorConnectionState);

        void onNewCapabilityDetected(SensorConnection sensorConnection, Capability.CapabilityType capabilityType);

        void onConnectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState);
    }

    /**
     * Hands the service object itself to a client in the same process, so calls are direct.
     * HardwareConnectorServiceConnection casts the binder to this class.
     */
    public class LocalBinder extends Binder {
        public HardwareConnectorService getService() {
            return HardwareConnectorService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Each forwarding loop iterates a snapshot, so a listener may add or remove itself during a
     * callback without breaking the loop. Adding the same listener twice keeps one entry, so its
     * events are not doubled.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    /**
     * Null until onCreate runs. Every method here except addListener and removeListener
     * dereferences it.
     */
    private HardwareConnector mHardwareConnector;

    private final HardwareConnector.Listener mHardwareConnectorListener = new HardwareConnector.Listener() {
        // Ignored: no Listener method carries firmware versions.
        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String recommendedVersion) {
        }

        @Override
        public void onHardwareConnectorStateChanged(HardwareConnectorTypes.NetworkType networkType, HardwareConnectorEnums.HardwareConnectorState hardwareState) {
            for (Listener listener : mListeners) {
                listener.onConnectorStateChanged(networkType, hardwareState);
            }
        }
    };

    private final DiscoveryListener mDiscoveryListener = new DiscoveryListener() {
        @Override
        public void onDeviceDiscovered(ConnectionParams connectionParams) {
            for (Listener listener : mListeners) {
                listener.onDeviceDiscovered(connectionParams);
            }
        }

        @Override
        public void onDiscoveredDeviceLost(ConnectionParams connectionParams) {
            for (Listener listener : mListeners) {
                listener.onDiscoveredDeviceLost(connectionParams);
            }
        }

        // Listeners learn which device changed, but the rssi value itself is not passed on.
        @Override
        public void onDiscoveredDeviceRssiChanged(ConnectionParams connectionParams, int rssi) {
            for (Listener listener : mListeners) {
                listener.onDiscoveredDeviceRssiChanged(connectionParams);
            }
        }
    };

    private final SensorConnection.Listener mSensorConnectionListener = new SensorConnection.Listener() {
        @Override
        public void onSensorConnectionStateChanged(SensorConnection connection, HardwareConnectorEnums.SensorConnectionState newState) {
            for (Listener listener : mListeners) {
                listener.onSensorConnectionStateChanged(connection, newState);
            }
        }

        @Override
        public void onNewCapabilityDetected(SensorConnection connection, Capability.CapabilityType capabilityType) {
            for (Listener listener : mListeners) {
                listener.onNewCapabilityDetected(connection, capabilityType);
            }
        }

        // Connection errors stop here; listeners see only state changes and new capabilities.
        @Override
        public void onSensorConnectionError(SensorConnection connection, HardwareConnectorEnums.SensorConnectionError error) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The state listener is attached at creation, so connector state changes are forwarded
        // from the start. The discovery and sensor listeners are attached only later, through
        // enableDiscovery and connectSensor.
        mHardwareConnector = new HardwareConnector(this, mHardwareConnectorListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The connector is shut down before the base class tears the service down.
        mHardwareConnector.shutdown();
        super.onDestroy();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Passes the same mDiscoveryListener object to both start and stop.
     */
    public void enableDiscovery(boolean enable) {
        if (enable) {
            mHardwareConnector.startDiscovery(mDiscoveryListener);
        } else {
            mHardwareConnector.stopDiscovery(mDiscoveryListener);
        }
    }

    /**
     * Every connection requested here reports to the shared mSensorConnectionListener, so its
     * events reach all listeners and not only the caller.
     */
    public SensorConnection connectSensor(ConnectionParams connectionParams) {
        return mHardwareConnector.requestSensorConnection(connectionParams, mSensorConnectionListener);
    }

    public Collection<SensorConnection> getSensorConnections() {
        return mHardwareConnector.getSensorConnections();
    }
}

/*
 * Keeps one SensorConnection per distinct ConnectionParams and tracks it from creation until it
 * starts disconnecting. requestSensorConnection looks for a connection whose params are equal to
 * the request and creates a SensorConnectionImplem only when none matches. Each created connection
 * reports back through the shared connectionObserver, which drops it from the set on disconnect
 * and passes firmware and discovery calls up to the owner's Observer. Every read or change of the
 * set is synchronized on store, and callers only ever get copies of the set. The logger prefix is
 * set to the current connection count after each add or remove.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SensorConnectionSet {
    
    public interface Observer {
        @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes);
        
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener);
        
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sc, @NonNull String currentVersion, @NonNull String recommendedVersion);
    }

    @NonNull
    private final Context context;
    
    @NonNull
    private final Logger logger;
    
    @NonNull
    private final Observer observer;
    
    /**
     * Holds the set and also serves as the lock for every access to it.
     */
    private static class ConnectionHolder {
        @NonNull
        final Set<SensorConnection> connections = new HashSet<SensorConnection>();
    }
    
    @NonNull
    private final ConnectionHolder store = new ConnectionHolder();

    /**
     * Passed to every connection this class creates, so each connection's callbacks end up here.
     */
    private final SensorConnection.Observer connectionObserver = new SensorConnection.Observer() {
        
        @Override
        public void onSensorConnectionStateChanged(SensorConnection sc, HardwareConnectorEnums.SensorConnectionState state) {
            logger.d("<< onSensorConnectionStateChanged", sc, state);
            // DISCONNECTING and DISCONNECTED both remove the connection, so a later request with
            // equal params no longer finds the one that is shutting down and builds a fresh one.
            switch (state) {
            case DISCONNECTED:
                removeSensorConnection(sc);
                break;
            case DISCONNECTING:
                removeSensorConnection(sc);
                break;
            default:
                break;
            }
        }

        @Override
        public void onDeviceDisconnectRequested(SensorConnection sc) {
            logger.d("<< onDeviceDisconnectRequested", sc);
            removeSensorConnection(sc);
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sc, String currentVersion, String recommendedVersion) {
            logger.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);
            observer.onFirmwareUpdateRequired(sc, currentVersion, recommendedVersion);
        }

        @Override @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes) {
            return observer.startDiscovery(discoveryListener, networkTypes);
        }

        @Override public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            observer.stopDiscovery(discoveryListener);
        }
    };

    public SensorConnectionSet(@NonNull Context context, @NonNull String name, @NonNull Observer observer) {
        this.context = context;
        this.observer = observer;
        this.logger = new Logger(name + "-SensorConnectionSet");
    }

    /**
     * A connection can be reported twice, for example DISCONNECTING followed by DISCONNECTED; the
     * first call removes it and updates the count, and the second only logs that it was already
     * gone.
     */
    private void removeSensorConnection(@NonNull SensorConnection sensorConnection) {
        logger.d("removeSensorConnection", sensorConnection);
        
        synchronized (store) {
            if (store.connections.remove(sensorConnection)) {
                logger.setPrefix(Integer.toString(store.connections.size()));
            } else {
                logger.i("removeSensorConnection SensorConnection already removed", sensorConnection);
            }
        }
    }

    /**
     * Matches by ConnectionParams.equals on a snapshot of the set, so what counts as the same
     * connection depends on each params class; ANT sensor params, for instance, ignore the
     * transmission type. Returns null when nothing matches.
     */
    @Nullable
    public SensorConnection getSensorConnection(ConnectionParams connectionParams) {
        for (SensorConnection sensorConnection : getSensorConnections()) {
            ConnectionParams sensorConnectionParams = sensorConnection.getConnectionParams();
            if (sensorConnectionParams.equals(connectionParams)) {
                return sensorConnection;
            }
        }
        return null;
    }
    
    /**
     * Same linear search as above, but compares the id strings that the connections report.
     */
    @Nullable
    public SensorConnection getSensorConnection(@NonNull String sensorConnectionId) {
        for (SensorConnection sensorConnection : getSensorConnections()) {
            assert sensorConnection != null;
            if (sensorConnection.getId().equals(sensorConnectionId)) {
                return sensorConnection;
            }
        }
        return null;
    }

    /**
     * The lookup and the add run inside one synchronized block, so two threads asking for equal
     * params at the same time get the same connection and never create two. The listener goes only
     * to a newly created connection; an existing one is returned as it is.
     */
    @NonNull
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams connectionParams, @Nullable SensorConnection.Listener listener) {
        logger.i("requestSensorConnection", connectionParams);

        synchronized (store) {
            
            SensorConnection sensorConnection = getSensorConnection(connectionParams);
            
            if (sensorConnection == null) {
                logger.i("requestSensorConnection not found, creating");
                sensorConnection = new SensorConnectionImplem(context, connectionParams, connectionObserver, listener);
                store.connections.add(sensorConnection);
                logger.setPrefix(store.connections.size() + "");
            } else {
                logger.i("requestSensorConnection already exists", sensorConnection);
            }
        
            return sensorConnection;
        }
    }

    /**
     * The set is copied and emptied under the lock, and disconnect is called on the copy after the
     * lock is released. Any removal callback that comes back from disconnect then finds nothing to
     * remove and only logs.
     */
    public void disconnectAll() {
        logger.d("disconnectAll");
        
        Collection<SensorConnection> sensorConnections;

        synchronized (store) {
            sensorConnections = new HashSet<SensorConnection>(store.connections);
            store.connections.clear();
        }
        
        for (SensorConnection sensorConnection : sensorConnections) {
            sensorConnection.disconnect();
        }

        logger.setPrefix("0");
    }

    /**
     * Returns a new set, so callers can iterate it while connections are being added or removed
     * elsewhere.
     */
    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        synchronized (store) {
            return new HashSet<SensorConnection>(store.connections);
        }
    }

}

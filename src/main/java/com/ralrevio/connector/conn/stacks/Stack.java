package com.ralrevio.connector.conn.stacks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.SensorConnectionSet;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Defines a single protocol/network stack.
 */
public abstract class Stack {

    /**
     * Stack-level observer. It also receives discovery callbacks because it extends
     * DiscoveryListener.
     */
    public interface Observer extends DiscoveryListener {

        /**
         * The stacks hardware state (enabled, disabled etc) has changed
         *
         * @param newState new state
         */
        void onHardwareStateChanged(@NonNull Stack aStack,
                                    @NonNull HardwareConnectorState newState);

        /**
         * The firmware of the connected device is out of date and needs to be updated.
         */
        void onFirmwareUpdateRequired(@NonNull Stack aStack,
                                      @NonNull SensorConnection aSensorConnection,
                                      @NonNull String currentFirmwareVersion,
                                      @NonNull String requiredFirmwareVersion);

        /**
         * Called when {@link SensorConnection}s need to start discovering.
         *
         * @return DiscoveryResult {@link DiscoveryResult}
         */
        @NonNull
        DiscoveryResult startDiscovery(@NonNull DiscoveryListener aListener,
                                       @NonNull NetworkType... networkType);

        /**
         * Called when {@link SensorConnection}s need to stop discovering.
         */
        void stopDiscovery(@NonNull DiscoveryListener aListener);
    }

    @NonNull
    protected final Context mContext;

    @NonNull
    protected final Observer mObserver;

    @NonNull
    private final SensorConnectionSet connectionSet;

    /**
     * Stores the observer before building the connection set.
     */
    public Stack(@NonNull Context aContext, @NonNull Observer aObserver) {
        mContext = aContext;
        mObserver = aObserver;
        // L() is abstract and is called here, before the subclass constructor body runs.
        // Implementations must return a logger that does not depend on subclass instance fields.
        final String tag = L().getTag();
        // connectionSetObserver is a field initializer, so it has already been assigned by the
        // time the constructor body runs. It is not null here even though it is declared further
        // down.
        connectionSet = new SensorConnectionSet(aContext, tag, connectionSetObserver);
    }

    /**
     * Create and return a {@link SensorConnection}.
     *
     * @return SensorConnection
     */
    @NonNull
    public SensorConnection requestSensorConnection(
            @NonNull ConnectionParams aConnectionParams,
            @Nullable SensorConnection.Listener listener) {
        L().i("requestSensorConnection", aConnectionParams);
        // Delegates to the connection set, which decides whether to create a connection or return
        // an existing one.
        return connectionSet.requestSensorConnection(aConnectionParams, listener);
    }

    /**
     * Disconnect all {@link SensorConnection}s.
     */
    public void disconnectAll() {
        L().d("disconnectAll");
        connectionSet.disconnectAll();
    }

    /**
     * Shut the stack down by disconnecting all {@link SensorConnection}s.
     */
    public void shutdown() {
        // In this class shutdown does exactly what disconnectAll does. Subclasses can override it
        // to release more.
        L().d("shutdown");
        connectionSet.disconnectAll();
    }

    /**
     * Returns null when the set has no connection for these params.
     */
    @Nullable
    public SensorConnection getSensorConnection(@NonNull ConnectionParams aConnectionParams) {
        return connectionSet.getSensorConnection(aConnectionParams);
    }

    @Nullable
    public SensorConnection getSensorConnection(@NonNull String sensorConnectionId) {
        return connectionSet.getSensorConnection(sensorConnectionId);
    }

    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        return connectionSet.getSensorConnections();
    }

    public abstract void getDiscoveredConnectionParams(
            @NonNull Set<ConnectionParams> aOut);

    /**
     * @return the {@link NetworkType} the stack supports.
     */
    @NonNull
    public abstract NetworkType getNetworkType();

    /**
     * @return the stacks current {@link HardwareConnectorState}
     */
    @NonNull
    public abstract HardwareConnectorState getHardwareState();

    /**
     * @return true if this stack is discovering
     */
    public abstract boolean isDiscovering();

    /**
     * Refresh the values used to determine if the discovery state is held
     *
     * @param needToStart       {@link NetworkType}s that need to be started
     * @param discoveryResults  Map of {@link NetworkType}s and their respective
     *                          {@link DiscoveryResultCode}s
     */
    public abstract void refreshDiscoveryState(
            @NonNull Set<NetworkType> needToStart,
            @NonNull Map<NetworkType, DiscoveryResultCode> discoveryResults);

    /**
     * @return true if the hardware is enabled
     */
    public abstract boolean isEnabled();

    /**
     * @return the Logger for this stack.
     */
    @NonNull
    protected abstract Logger L();

    @NonNull
    protected Context getContext() {
        return mContext;
    }

    /**
     * Adapts connection-set callbacks to this stack's observer. Firmware updates gain Stack.this
     * so the observer can tell which stack raised them. Discovery calls pass through unchanged,
     * along with their result.
     */
    @NonNull
    private final SensorConnectionSet.Observer connectionSetObserver = new SensorConnectionSet.Observer() {

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection aSensorConnection,
                                             @NonNull String currentFirmwareVersion,
                                             @NonNull String requiredFirmwareVersion) {
            L().d("<< onFirmwareUpdateRequired", requiredFirmwareVersion);
            mObserver.onFirmwareUpdateRequired(Stack.this, aSensorConnection, currentFirmwareVersion,
                    requiredFirmwareVersion);
        }

        @Override
        @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener aListener,
                                              @NonNull NetworkType... networkType) {
            return mObserver.startDiscovery(aListener, networkType);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener aListener) {
            mObserver.stopDiscovery(aListener);
        }
    };
}

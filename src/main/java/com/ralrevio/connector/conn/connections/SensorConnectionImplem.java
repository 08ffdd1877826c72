/*
 * Backs one user-facing sensor connection with a device that BaseDeviceFactory builds from the
 * connection params. The device reports back through deviceObserver, which detects real state
 * changes against a cached copy. It posts state, error and capability events to listeners on the
 * main thread, and forwards state, firmware and discovery calls to the connection's observer. The
 * info and capability getters delegate to the device or to the device's connection params.
 * disconnect tells the device first and then the observer.
 */
package com.ralrevio.connector.conn.connections;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.connections.params.CapabilityStore;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.BaseDeviceFactory;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SensorConnectionImplem implements SensorConnection {

    @NonNull
    private final Logger log;

    /**
     * Every listener callback is posted through this main-thread handler. Observer calls stay on
     * the thread that invoked the device callback.
     */
    @NonNull
    private final Handler mainHandler = Handler.main("SensorConnectionImplem");

    @NonNull
    private final Context context;

    @NonNull
    private final Observer observer;

    @NonNull
    private final BaseDevice device;

    @NonNull
    private final BaseDevice.Observer deviceObserver = new BaseDevice.Observer() {

        @Override
        public void onDeviceConnectionStateChanged(BaseDevice sourceDevice, final HardwareConnectorEnums.SensorConnectionState newState) {
            // Example: with DISCONNECTED cached, a report of CONNECTING returns true and notifies;
            // a second CONNECTING returns false and sends nothing. A first DISCONNECTED report
            // after construction also changes nothing.
            final boolean changed = setConnectionState(newState);
            if (changed) {
                // Copied now because a change to a disconnected state clears the live set below,
                // before the posted runnable gets to run.
                final Array<Listener> snapshot = new Array<Listener>(listeners.iterator());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (Listener listener : snapshot) {
                            listener.onSensorConnectionStateChanged(SensorConnectionImplem.this,
                                    newState);
                        }
                    }
                });

                // The observer hears of the change at once on this thread, usually before the
                // listeners, whose calls wait on the main handler.
                observer.onSensorConnectionStateChanged(SensorConnectionImplem.this, newState);
            }

            // Runs only when the state actually changed. All listeners are dropped, including one
            // given to the constructor, so callers must add them again to follow a later
            // connection.
            if (changed && newState.isDisconnected()) {
                listeners.clear();
            }
        }

        @Override
        public void onDeviceError(BaseDevice sourceDevice, final HardwareConnectorEnums.SensorConnectionError error) {
            log.w("<< onDeviceError", error);
            // A snapshot is taken, like the state snapshot above, so a disconnect clearing the
            // listeners in the meantime does not drop the error.
            final Array<Listener> snapshot = new Array<Listener>(listeners.iterator());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : snapshot) {
                        listener.onSensorConnectionError(SensorConnectionImplem.this, error);
                    }
                }
            });

            // Sent to analytics for every error, whether or not any listener is registered.
            GoogleAnalytics.deviceError(getContext(), device.getProductType(), error);
        }

        @Override
        public void onFirmwareUpdateRequired(BaseDevice sourceDevice, final String currentVersion, final String recommendedVersion) {
            log.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);

            // Only the observer is told; listeners get no firmware callback.
            observer.onFirmwareUpdateRequired(SensorConnectionImplem.this, currentVersion, recommendedVersion);
        }

        @Override
        public void onNewCapabilityDetected(BaseDevice sourceDevice, final Capability.CapabilityType capabilityType) {
            log.d("<< onNewCapabilityDetected", capabilityType);

            ConnectionParams connectionParams = getConnectionParams();

            // A type outside the params' expected set is recorded in CapabilityStore against these
            // params. Listeners are told about the capability either way.
            Collection<Capability.CapabilityType> expectedCapabilityTypes = connectionParams.getCapabilities(context);

            if (!expectedCapabilityTypes.contains(capabilityType)) {
                log.i("onNewCapabilityDetected adding dynamic CapabilityType", capabilityType);
                CapabilityStore.register(context, connectionParams, capabilityType);
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterates the live set when the runnable runs, not a snapshot, so listeners
                    // removed or cleared by then are skipped.
                    for (Listener listener : listeners) {
                        listener.onNewCapabilityDetected(SensorConnectionImplem.this, capabilityType);
                    }
                }
            });
        }

        @Override
        @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes) {
            // Discovery requests from the device pass straight to the connection's observer, and
            // so does stopping discovery below.
            return observer.startDiscovery(discoveryListener, networkTypes);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {
            observer.stopDiscovery(discoveryListener);
        }

        // The compare and the update happen under one lock, so two concurrent reports of the same
        // state yield only one true.
        private boolean setConnectionState(HardwareConnectorEnums.SensorConnectionState newState) {
            synchronized (stateHolder) {
                if (stateHolder.state != newState) {
                    log.d("setConnectionState from", stateHolder.state, "to", newState);
                    stateHolder.state = newState;
                    return true;
                } else {
                    return false;
                }
            }
        }
    };

    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Used only to detect changes; the state starts as DISCONNECTED.
     */
    private static class StateHolder {
        HardwareConnectorEnums.SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
    }

    @NonNull
    private final StateHolder stateHolder = new StateHolder();

    public SensorConnectionImplem(@NonNull Context context,
                                  @NonNull ConnectionParams connectionParams,
                                  Observer observer,
                                  @Nullable Listener listener) {
        log = new Logger("SensorConnectionImplem " + connectionParams.getName());

        this.context = context;
        this.observer = observer;
        // Added before the device is created, so this listener can see state changes fired during
        // init.
        if (listener != null) {
            addListener(listener);
        }

        log.v("<<Construct>> Creating device", connectionParams);

        // The device reports through deviceObserver, and init is called last, after every field
        // its callbacks may reach has been set.
        device = BaseDeviceFactory.create(context, connectionParams, deviceObserver);
        device.init();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void disconnect() {
        log.i("disconnect");
        // Any state change that results arrives separately through deviceObserver.
        device.disconnect();
        observer.onDeviceDisconnectRequested(this);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // State
    //////////////////////////////////////////////////////////////////////////////////


    @NonNull
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Reads the device's own state, not the cached copy, so it can briefly differ from what
        // listeners were last told.
        return device.getConnectionState();
    }

    @Override
    public boolean isConnected() {
        return device.getConnectionState() == HardwareConnectorEnums.SensorConnectionState.CONNECTED;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Info
    //////////////////////////////////////////////////////////////////////////////////
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public int getRssi() {
        return device.getRssi();
    }

    @NonNull
    @Override
    public ProductType getProductType() {
        return device.getProductType();
    }

    @NonNull
    @Override
    public String getDeviceName() {
        // Name, id and network type come from the device's params, not from the constructor
        // argument itself.
        return getConnectionParams().getName();
    }

    @NonNull
    @Override
    public ConnectionParams getConnectionParams() {
        return device.getConnectionParams();
    }

    @NonNull
    @Override
    public String getId() {
        return getConnectionParams().getId();
    }

    @NonNull
    @Override
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return getConnectionParams().getNetworkType();
    }

    @NonNull
    @Override
    public BaseDevice getDevice() {
        return device;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // Capabilities
    //////////////////////////////////////////////////////////////////////////////////
    @NonNull
    @Override
    public Collection<Capability.CapabilityType> getExpectedCapabilities() {
        // Expected types come from the params and can differ from getCurrentCapabilities, which
        // asks the device for what it currently has.
        return getConnectionParams().getCapabilities(context);
    }

    @NonNull
    @Override
    public Collection<Capability.CapabilityType> getCurrentCapabilities() {
        return device.getCurrentCapabilities();
    }

    @Nullable
    @Override
    public Capability getCurrentCapability(Capability.CapabilityType type) {
        return device.getCurrentCapability(type);
    }

    @Override
    public String toString() {
        // Goes through getDeviceName, and so through the device's params.
        return "SensorConnection [name=" + getDeviceName() + "]";
    }
}

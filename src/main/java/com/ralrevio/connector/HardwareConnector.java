/*
 * Builds one Stack per network type when constructed and acts as the single front door for
 * discovery, sensor connections, hardware state and shutdown. Callers register discovery interest
 * as (listener, network type) pairs in discoveryRequests. refreshDiscoveryStates hands the union
 * of requested types to every stack and drops any type a stack reports as failed. All stacks
 * report back through the one stackObserver. It fans discovery events out to the requests whose
 * type matches, and posts hardware-state and firmware events to the Listener through the handler.
 * contextHolder.context being non-null marks the connector as live: shutdown clears it and empties
 * the stack map, after which discovery calls return early and lookups find no stack.
 */
package com.ralrevio.connector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.android.AppEnv;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums.HardwareConnectorState;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.devices.btle.BTLECmdQueue;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.conn.stacks.ant.ANTStack;
import com.ralrevio.connector.conn.stacks.btle.BTLEStack;
import com.ralrevio.connector.conn.stacks.internal.GPSStack;
import com.ralrevio.connector.conn.stacks.internal.InternalStack;
import com.ralrevio.connector.conn.stacks.internal.SIMStack;
import com.ralrevio.connector.conn.stacks.internal.StubStack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.ant.ANTChecker;
import com.ralrevio.connector.util.ant.AppInstallStatus;
import com.ralrevio.connector.util.btle.BTLEChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The public interface to the hardware connector.
 * <p>
 * The {@link #HardwareConnector(Context, Listener)} constructor creates a {@link Stack} for each network type.
 * <p>
 * The application context is held until {@link #shutdown()} is called.
 */

public class HardwareConnector {

    /**
     * Doubles as the lock for the initialized flag, which is held in context. The constructor sets
     * context and shutdown nulls it. isInitialized, getApiVersion and shutdown read or change it
     * only while synchronized on this holder.
     */
    private static class ContextHolder {
        @Nullable
        Context context = null;
    }

    /**
     * Both callbacks are queued with handler.post from stackObserver rather than called straight
     * from a stack's callback.
     */
    public interface Listener {
        void onFirmwareUpdateRequired(SensorConnection sm, String currentVersion, String recommendedVersion);

        void onHardwareConnectorStateChanged(NetworkType networkType, HardwareConnectorState hardwareState);
    }

    /**
     * One registration of a listener for one network type; a listener discovering three types
     * holds three requests. equals and hashCode use only the listener and the type. Adding the
     * same pair again to the set keeps the existing entry and its discoveredIds.
     */
    private static class DiscoveryRequest {

        @NonNull
        final HardwareConnectorTypes.NetworkType networkType;

        @NonNull
        final DiscoveryListener listener;

        /**
         * Ids already reported to this request's listener through onDeviceDiscovered. The RSSI
         * callback uses it to decide whether a discovered event must be sent first. Nothing here
         * removes an id when the device is lost.
         */
        final CopyOnWriteArraySet<String> discoveredIds = new CopyOnWriteArraySet<>();

        private DiscoveryRequest(@NonNull DiscoveryListener listener, @NonNull HardwareConnectorTypes.NetworkType networkType) {
            this.listener = listener;
            this.networkType = networkType;
        }

        @Override
        public String toString() {
            return "DiscoveryRequest [" + networkType + " " + listener + "]";
        }

        /**
         * discoveredIds is left out on purpose, so two requests for the same listener and type
         * compare equal whatever they have seen.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            DiscoveryRequest that = (DiscoveryRequest) obj;
            if (!this.listener.equals(that.listener))
                return false;
            if (this.networkType != that.networkType)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal requests hash alike in the
            // CopyOnWriteArraySet.
            return listener.hashCode() * 31 + networkType.hashCode();
        }
    }

    @NonNull
    private static final Logger logger = new Logger("HardwareConnector");

    /**
     * A copy-on-write set lets the observer callbacks iterate over a snapshot while start and stop
     * calls add or remove requests. It also lets the stop methods collect matches before removing
     * them.
     */
    @NonNull
    private final CopyOnWriteArraySet<DiscoveryRequest> discoveryRequests = new CopyOnWriteArraySet<>();

    @NonNull
    private final Handler handler = new Handler("HardwareConnector");

    /**
     * The single observer passed to every stack. Discovery events are delivered at once to
     * matching requests, while hardware-state and firmware events are forwarded through the
     * handler.
     */
    @NonNull
    private final Stack.Observer stackObserver = new Stack.Observer() {

        @Override
        public void onDeviceDiscovered(@NonNull final ConnectionParams connectionParams) {
            logger.i("<< onDeviceDiscovered", connectionParams, discoveryRequests.size(), "clients");
            // Matching uses the network type carried by the ConnectionParams, not the stack that
            // reported it. The ANT stack serves both ANT and ANT_SHIMANO, so that type is what
            // separates the two.
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.networkType == connectionParams.getNetworkType()) {
                    discoveryRequest.listener.onDeviceDiscovered(connectionParams);
                    // Recording the id here stops the RSSI path from sending a second discovered
                    // event for the same device to this request.
                    discoveryRequest.discoveredIds.add(connectionParams.getId());
                }
            }
        }

        @Override
        public void onDiscoveredDeviceLost(@NonNull final ConnectionParams connectionParams) {
            logger.i("<< onDiscoveredDeviceLost", connectionParams, discoveryRequests.size(), "clients");
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.networkType == connectionParams.getNetworkType()) {
                    discoveryRequest.listener.onDiscoveredDeviceLost(connectionParams);
                }
            }
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams, int rssi) {
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.networkType == connectionParams.getNetworkType()) {
                    String id = connectionParams.getId();
                    // Set.add returns true only when the id was absent. For example, a listener
                    // that starts discovery after a stack already knows a device first hears of it
                    // through an RSSI change: it gets onDeviceDiscovered, then the RSSI. Later
                    // RSSI changes for that id skip the discovered event.
                    boolean newDevice = discoveryRequest.discoveredIds.add(id);
                    if (newDevice) {
                        discoveryRequest.listener.onDeviceDiscovered(connectionParams);
                    }
                    discoveryRequest.listener.onDiscoveredDeviceRssiChanged(connectionParams, rssi);
                }
            }
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull Stack stack, @NonNull final SensorConnection sm,
                                             @NonNull final String currentVersion, @NonNull final String recommendedVersion) {
            logger.d("<< onFirmwareUpdateRequired", currentVersion, recommendedVersion);
            // The listener runs later from the handler's queue, so the observer returns to the
            // stack without waiting on the application.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFirmwareUpdateRequired(sm, currentVersion, recommendedVersion);
                }
            });
        }

        // Lets a stack register discovery through the connector. Such a request is tracked in
        // discoveryRequests and refreshed exactly like a client's.
        @Override
        @NonNull
        public DiscoveryResult startDiscovery(@NonNull DiscoveryListener listener, @NonNull HardwareConnectorTypes.NetworkType... networkTypes) {
            return HardwareConnector.this.startDiscovery(listener, networkTypes);
        }

        @Override
        public void stopDiscovery(@NonNull DiscoveryListener listener) {
            HardwareConnector.this.stopDiscovery(listener);
        }

        @Override
        public void onHardwareStateChanged(@NonNull Stack stack, @NonNull final HardwareConnectorState hardwareState) {
            final NetworkType networkType = stack.getNetworkType();
            // Only NOT_ENABLED and NOT_SUPPORTED change state: every request for that type, from
            // any listener, is dropped. Other states are just logged. Either way the state is
            // posted to the Listener below.
            switch (hardwareState) {
                case HARDWARE_READY:
                    logger.i("<< onHardwareStateChanged", networkType, hardwareState);
                    break;
                case HARDWARE_NOT_ENABLED:
                case HARDWARE_NOT_SUPPORTED:
                    logger.e("<< onHardwareStateChanged", networkType, hardwareState, "clearing clients with stopDiscovery");
                    // Returns without effect once the connector is shut down, but the state change
                    // is still posted to the Listener.
                    HardwareConnector.this.stopDiscovery(networkType); // clear the discovery request
                    break;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHardwareConnectorStateChanged(networkType, hardwareState);
                }
            });
        }
    };

    /**
     * Keyed by network type, with ANT and ANT_SHIMANO mapped to the same ANTStack instance. Loops
     * over values() therefore visit that stack twice, except getSensorConnections, which collapses
     * the values into a set first. shutdown empties the map.
     */
    @NonNull
    private final Map<NetworkType, Stack> stacksByNetworkType = new HashMap<>();

    @NonNull
    private final ContextHolder contextHolder = new ContextHolder();

    /**
     * Receives hardware-state and firmware callbacks. It is set once in the constructor and never
     * replaced.
     */
    @NonNull
    private final Listener listener;

    /**
     * Construct a HardwareConnector.
     * 
     * @param context
     *            The Android Context - its application context is used.
     * @param listener
     *            The HardwareConnector listener interface
     */
    public HardwareConnector(@NonNull Context context, @NonNull Listener listener) {

        // Start the BTLE command queue.
        BTLECmdQueue.start();

        // Only the application context is kept, so the connector does not hold on to whatever
        // component constructed it.
        final Context appContext = context.getApplicationContext();

        assert appContext != null;

        // From here isInitialized reports true; it stays true until shutdown.
        contextHolder.context = appContext;

        logger.i("construct SDK:          ", Build.VERSION.SDK_INT);
        logger.i("construct MANUFACTURER: ", Build.MANUFACTURER);
        logger.i("construct MODEL:        ", Build.MODEL);
        logger.i("construct API           ", getVersion());
        logger.i("construct APP:          ", appContext.getPackageName());

        // Package details are only logged. A missing package is logged and construction carries
        // on.
        try {
            PackageManager packageManager = appContext.getPackageManager();

            assert packageManager != null;

            final PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);

            assert packageInfo != null;

            logger.i("construct APP.VER.NAME: ", packageInfo.versionName);
            logger.i("construct APP.VER.CODE: ", packageInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            logger.e("construct NameNotFoundException", e.getMessage());
            e.printStackTrace();
        }

        // Only logs missing permissions and never throws. Construction goes ahead even when
        // Bluetooth or other permissions are absent.
        checkPermissions(appContext);

        this.listener = listener;

        // Create the stack implementations

        final BTLEChecker.BTLEStatus btleStatus = BTLEChecker.checkStatus(appContext);
        logger.i("construct BTLE Status", btleStatus);

        logger.i("construct ANT+ Status", ANTChecker.checkStatus(appContext));

        logger.v("construct ANT Library", "4.14.0");
        logger.v("construct ANT+ Library", "3.6.0");

        for (AppInstallStatus appInstallStatus : ANTChecker.getRequiredServicesStatus(appContext)) {
            logger.i("construct Required:", appInstallStatus.getName(appContext), appInstallStatus.getStoreId(),
                    appInstallStatus.getVersion(appContext));
        }

        for (AppInstallStatus appInstallStatus : ANTChecker.getAddOnServicesStatus(appContext)) {
            logger.i("construct Optional Add-on:", appInstallStatus.getName(appContext), appInstallStatus.getStoreId(),
                    appInstallStatus.getVersion(appContext));
        }

        // When BTLE is unsupported a StubStack takes its place, so the BTLE key always has a stack
        // and lookups for it never see null while the connector is live.
        if (btleStatus.isSupported()) {
            final Stack stack = new BTLEStack(appContext, stackObserver);
            stacksByNetworkType.put(NetworkType.BTLE, stack);
        } else {
            logger.e("construct creating StubStack for BTLE");
            final Stack stack = new StubStack(appContext, NetworkType.BTLE, stackObserver);
            stacksByNetworkType.put(NetworkType.BTLE, stack);
        }

        // One ANT stack serves both ANT keys, so discovery, connections and shutdown for ANT and
        // ANT_SHIMANO go to the same object.
        final Stack ant = new ANTStack(appContext, stackObserver);
        stacksByNetworkType.put(NetworkType.ANT, ant);
        stacksByNetworkType.put(NetworkType.ANT_SHIMANO, ant);

        // GPS follows the same rule as BTLE: a StubStack fills the slot when GPS hardware is not
        // supported.
        if (GPSStack.getHardwareState(appContext).isSupported()) {
            final Stack stack = new GPSStack(appContext, stackObserver);
            stacksByNetworkType.put(NetworkType.GPS, stack);
        } else {
            logger.e("construct creating StubStack for GPS");
            final Stack stack = new StubStack(appContext, NetworkType.GPS, stackObserver);
            stacksByNetworkType.put(NetworkType.GPS, stack);
        }

        final Stack internal = new InternalStack(appContext, stackObserver);
        stacksByNetworkType.put(NetworkType.INTERNAL, internal);

        final Stack sim = new SIMStack(appContext, stackObserver);
        stacksByNetworkType.put(NetworkType.SIM, sim);

        // Posted rather than run inline, so each stack's starting hardware state reaches the
        // Listener only after the constructor has returned. It goes through the observer, so a
        // stack that starts NOT_ENABLED or NOT_SUPPORTED also has its discovery requests cleared.
        // The network type reported comes from stack.getNetworkType(), and the shared ANT stack is
        // visited once per key.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Stack stack : stacksByNetworkType.values()) {
                    stackObserver.onHardwareStateChanged(stack, stack.getHardwareState());
                }
            }
        });
    }

    /**
     * Asks every stack to disconnect all of its sensors. After shutdown it only logs an error.
     */
    public void disconnectAllSensors() {

        if (!isInitialized()) {
            logger.e("disconnectAllSensors HardwareConnector is shutdown");
            return;
        }

        logger.i("disconnectAllSensors");

        for (Stack stack : stacksByNetworkType.values()) {
            stack.disconnectAll();
        }
    }

    /**
     * Reads the versionName of the host application's package, not the fixed string returned by
     * getVersion. Returns null after shutdown or when the package is not found. The lock stops
     * shutdown from nulling the context between the check and its use.
     */
    @Nullable
    public String getApiVersion() {
        String rv = null;
        try {
            synchronized (contextHolder) {
                if (contextHolder.context == null) {
                    return rv;
                }

                PackageManager packageManager = contextHolder.context.getPackageManager();

                assert packageManager != null;

                PackageInfo packageInfo = packageManager.getPackageInfo(contextHolder.context.getPackageName(), 0);

                assert packageInfo != null;

                rv = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("getApiVersion NameNotFoundException", e);
            e.printStackTrace();
        }
        return rv;
    }

    /**
     * Adds to the caller's set without clearing it first, so entries already in it are kept. Each
     * stack appends its own discovered parameters.
     */
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> discoveredConnectionParams) {
        for (Stack stack : stacksByNetworkType.values()) {
            stack.getDiscoveredConnectionParams(discoveredConnectionParams);
        }
    }

    /**
     * Gathers into a fresh HashSet, so parameters that compare equal, including any reported twice
     * by the stack under both ANT keys, appear once.
     */
    @NonNull
    public Collection<ConnectionParams> getDiscoveredConnectionParams() {
        final Set<ConnectionParams> rv = new HashSet<>();
        for (Stack stack : stacksByNetworkType.values()) {
            stack.getDiscoveredConnectionParams(rv);
        }
        return rv;
    }

    /**
     * Never returns null. A type with no stack, which covers every type after shutdown, reports
     * HARDWARE_NOT_SUPPORTED.
     */
    @NonNull
    public HardwareConnectorState getHardwareConnectorState(@NonNull NetworkType networkType) {

        final Stack stack = stacksByNetworkType.get(networkType);

        HardwareConnectorState rv = null;

        if (stack != null) {
            rv = stack.getHardwareState();

        } else {
            logger.e("getHardwareConnectorState no stack", networkType);

            rv = HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
        }

        return rv;
    }

    /**
     * Return the {@link SensorConnection} for the provided {@link ConnectionParams}.
     * 
     * @param cp
     *            The {@link ConnectionParams}.
     * @return the sensor connection from the stack of the network type of cp, or null if there is no such stack.
     */
    @Nullable
    public SensorConnection getSensorConnection(@NonNull ConnectionParams cp) {

        // The stack is picked by the parameters' network type. After shutdown the map is empty and
        // the result is null.
        final NetworkType networkType = cp.getNetworkType();
        final Stack stack = stacksByNetworkType.get(networkType);

        SensorConnection rv = null;

        if (stack == null) {
            logger.e("getSensorConnection no stack", networkType);
        } else {
            rv = stack.getSensorConnection(cp);
        }

        return rv;
    }

    /**
     * Return the first {@link SensorConnection} with the provided connectionId found in any stack.
     * 
     * @param connectionId
     *            The connectionId of the SensorConnection to return.
     * @return null if no stack has a {@link SensorConnection} with that connectionId.
     */
    @Nullable
    public SensorConnection getSensorConnection(@NonNull String connectionId) {

        // Stacks are searched in HashMap iteration order, which is unspecified. If two stacks held
        // the same connection id, either one might win.
        SensorConnection rv = null;

        for (Stack stack : stacksByNetworkType.values()) {
            SensorConnection sensorConnection = stack.getSensorConnection(connectionId);
            if (sensorConnection != null) {
                rv = sensorConnection;
                break;
            }
        }

        return rv;
    }

    @NonNull
    public Collection<SensorConnection> getSensorConnections() {

        final Collection<SensorConnection> rv = new ArrayList<>();

        // Collapsing the map values into a set stops the instance registered under both ANT keys
        // from adding its connections twice.
        for (Stack stack : new HashSet<>(stacksByNetworkType.values())) {
            rv.addAll(stack.getSensorConnections());
        }

        return rv;
    }

    /**
     * True while any request is still registered. refreshDiscoveryStates removes types a stack
     * failed to start, so the remaining requests are only those not reported as failed.
     */
    public boolean isDiscovering() {
        return !discoveryRequests.isEmpty();
    }

    /**
     * Matches on listener equality only, across all network types.
     */
    public boolean isDiscovering(@NonNull DiscoveryListener discoveryListener) {
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            if (discoveryRequest.listener.equals(discoveryListener)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if any listener is registered for this type.
     */
    public boolean isDiscovering(@NonNull NetworkType networkType) {
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            if (discoveryRequest.networkType.equals(networkType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as the DiscoveryRequest.equals fields, done by scanning the set.
     */
    public boolean isDiscovering(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType networkType) {
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            if (discoveryRequest.listener.equals(discoveryListener) && (discoveryRequest.networkType == networkType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads under the same lock shutdown uses, so a caller sees either the live state or the
     * shut-down one, never a half-cleared one.
     */
    public boolean isInitialized() {
        synchronized (contextHolder) {
            return contextHolder.context != null;
        }
    }

    /**
     * Request a {@link SensorConnection} using provided {@link ConnectionParams} from the stack of its network type.
     * 
     * @param cp
     *            The ConnectionParams used to acquire the SensorConnection.
     * @param sensorConnectionListener
     *            Optional listener for the SensorConnection.
     * @return the SensorConnection.
     * @throws IllegalStateException
     *             if there is no stack for the network type of cp.
     */
    @NonNull
    public SensorConnection requestSensorConnection(@NonNull final ConnectionParams cp,
            @Nullable SensorConnection.Listener sensorConnectionListener) {
        logger.i("requestSensorConnection", cp);

        final NetworkType networkType = cp.getNetworkType();

        // While live every constructed type has a stack. A miss is reported as a shutdown because
        // shutdown is what empties the map.
        final Stack stack = stacksByNetworkType.get(networkType);

        if (stack == null) {
            throw new IllegalStateException("HardwareConnector is shutdown");
        }

        SensorConnection rv = stack.requestSensorConnection(cp, sensorConnectionListener);

        return rv;
    }

    /**
     * A second call only logs a warning. Stacks are shut down and the map is cleared while the
     * lock is held, so isInitialized cannot report true once stacks are gone. The BTLE queue is
     * stopped after the lock is released.
     */
    public void shutdown() {
        synchronized (contextHolder) {
            if (contextHolder.context == null) {
                logger.w("shutdown already shutdown");
                return;
            }

            logger.i("shutdown");

            for (Stack stack : stacksByNetworkType.values()) {
                stack.shutdown();
            }

            stacksByNetworkType.clear();

            contextHolder.context = null;
        }

        BTLECmdQueue.stop();
    }

    /**
     * Start discovery of all network types.
     * <p>
     * 
     * @param discoveryListener
     *            The discovery listener to be notified.
     * @return The DiscoveryResult
     * @see #stopDiscovery(DiscoveryListener)
     */
    @NonNull
    public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener) {
        // Requests every value in NetworkType.VALUES; the feature-flag filtering in the overload
        // below still applies.
        return startDiscovery(discoveryListener, NetworkType.VALUES);
    }

    /**
     * Start discovery of specified networkTypes.
     * <p>
     * 
     * @param discoveryListener
     *            The discovery listener to be notified.
     * @param networkTypes
     *            The desired networkTypes.
     * @return The DiscoveryResult - possibly with Errors.
     * @see #stopDiscovery(DiscoveryListener, NetworkType...)
     */
    @NonNull
    public DiscoveryResult startDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType... networkTypes) {

        // An empty type list returns an empty DiscoveryResult without registering anything or
        // refreshing the stacks.
        if (networkTypes.length == 0) {
            logger.e("startDiscovery no networkTypes", discoveryListener);
            return new DiscoveryResult();
        }

        if (!isInitialized()) {
            logger.e("startDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
            return new DiscoveryResult();
        }

        logger.i("startDiscovery", discoveryListener, Arrays.toString(networkTypes));

        // Feature flags can skip types without error. For example, startDiscovery(l, BTLE, SIM)
        // with the SIM stack not enabled registers only (l, BTLE). SIM then does not appear among
        // the required types.
        for (NetworkType networkType : networkTypes) {
            if (networkType.isSim() && !Features.isEnabled(Features.Type.ENABLE_SIM_STACK)) {
                logger.i("startDiscovery SIM stack disabled");
                continue;
            }

            if (networkType.isAnt() && Features.isEnabled(Features.Type.DISABLE_ANT_STACK)) {
                logger.i("startDiscovery ANT stack disabled", networkType);
                continue;
            }

            if (networkType.isAntShimano() && !Features.isEnabled(Features.Type.ENABLE_SHIMANO)) {
                logger.i("startDiscovery SHIMANO disabled", networkType);
                continue;
            }

            if (networkType.isBtle() && Features.isEnabled(Features.Type.DISABLE_BTLE_STACK)) {
                logger.i("startDiscovery BTLE stack disabled");
                continue;
            }

            // Add the discoveryListener and networkType to the request set

            discoveryRequests.add(new DiscoveryRequest(discoveryListener, networkType));
        }

        // The returned result covers every type still requested by any listener, not only the
        // types passed in this call.
        return refreshDiscoveryStates();
    }

    /**
     * Removes requests of the given types for every listener. Matches are collected first and
     * removed afterwards.
     */
    public void stopDiscovery(@NonNull NetworkType... networkTypes) {

        if (!isInitialized()) {
            logger.e("stopDiscovery HardwareConnector is shutdown", ToString.obj(networkTypes));
            return;
        }

        logger.i("stopDiscovery", ToString.obj(networkTypes));

        List<DiscoveryRequest> toRemove = new ArrayList<>();
        for (NetworkType networkType : networkTypes) {
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.networkType == networkType) {
                    toRemove.add(discoveryRequest);
                }
            }
        }

        for (DiscoveryRequest discoveryRequest : toRemove) {
            logger.i("stopDiscovery removing discovery client", discoveryRequest);
            discoveryRequests.remove(discoveryRequest);
        }

        refreshDiscoveryStates();
    }

    /**
     * Rebuilds the set of required types from all requests and hands it to every stack, which
     * fills in a result code per type. Any type with a failing code is dropped through
     * stopDiscovery, which refreshes again. For example, with requests for BTLE and ANT and ANT
     * failing, all ANT requests are removed and the stacks are refreshed with only BTLE. The ANT
     * failure code is still in the result returned here.
     */
    @NonNull
    private DiscoveryResult refreshDiscoveryStates() {

        Set<NetworkType> requiredNetworkTypes = new HashSet<>();

        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            logger.d("refreshDiscoveryStates", discoveryRequest);
            requiredNetworkTypes.add(discoveryRequest.networkType);
        }

        Map<NetworkType, DiscoveryResultCode> discoveryResultCodes = new HashMap<>();

        // Every stack is called, even when the required set is empty or lacks its type, so each
        // stack sees the current full set of required types.
        for (Stack stack : stacksByNetworkType.values()) {
            stack.refreshDiscoveryState(requiredNetworkTypes, discoveryResultCodes);
        }

        for (Map.Entry<NetworkType, DiscoveryResultCode> entry : discoveryResultCodes.entrySet()) {
            assert entry != null;
            final NetworkType networkType = entry.getKey();
            final DiscoveryResultCode resultCode = entry.getValue();
            assert networkType != null;
            assert resultCode != null;
            if (!resultCode.success()) {
                logger.e("refreshDiscoveryStates", networkType, resultCode, "clearing clients with stopDiscovery");
                // Re-enters refreshDiscoveryStates through stopDiscovery. Its inner result is
                // discarded, and this loop keeps iterating over its own local map.
                stopDiscovery(networkType);
            }
        }

        return new DiscoveryResult(discoveryResultCodes);
    }

    /**
     * Removes only the pairs of this listener and the given types; the listener's requests for
     * other types remain. Passing no types removes nothing but still refreshes the stacks.
     */
    public void stopDiscovery(@NonNull DiscoveryListener discoveryListener, @NonNull NetworkType... networkTypes) {

        if (!isInitialized()) {
            logger.e("stopDiscovery HardwareConnector is shutdown", discoveryListener, Arrays.toString(networkTypes));
            return;
        }

        logger.i("stopDiscovery", discoveryListener, Arrays.toString(networkTypes));

        List<DiscoveryRequest> toRemove = new ArrayList<>();
        for (NetworkType networkType : networkTypes) {
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.listener.equals(discoveryListener) && (discoveryRequest.networkType == networkType)) {
                    toRemove.add(discoveryRequest);
                }
            }
        }

        for (DiscoveryRequest discoveryRequest : toRemove) {
            discoveryRequests.remove(discoveryRequest);
        }

        refreshDiscoveryStates();
    }

    /**
     * Drops every request from every listener, then refreshes so each stack receives an empty
     * required set.
     */
    public void stopDiscovery() {

        if (!isInitialized()) {
            logger.e("stopDiscovery HardwareConnector is shutdown");
            return;
        }

        logger.i("stopDiscovery");
        discoveryRequests.clear();
        refreshDiscoveryStates();
    }

    /**
     * Removes every request of this listener whatever its type, leaving other listeners' requests
     * untouched.
     */
    public void stopDiscovery(@NonNull DiscoveryListener discoveryListener) {

        if (!isInitialized()) {
            logger.e("stopDiscovery HardwareConnector is shutdown", discoveryListener);
            return;
        }

        logger.i("stopDiscovery", discoveryListener);

        List<DiscoveryRequest> toRemove = new ArrayList<>();
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            if (discoveryRequest.listener.equals(discoveryListener)) {
                toRemove.add(discoveryRequest);
            }
        }

        for (DiscoveryRequest discoveryRequest : toRemove) {
            discoveryRequests.remove(discoveryRequest);
        }

        refreshDiscoveryStates();
    }

    /**
     * Only logs each permission as present or missing; nothing is requested or enforced. On API
     * level M and above, ACCESS_FINE_LOCATION is not in the checked list, while on older levels it
     * is.
     */
    private static void checkPermissions(@NonNull Context appContext) {

        String[] permissionsToCheck = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionsToCheck = new String[] {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.WAKE_LOCK,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE
            };
        } else {
            permissionsToCheck = new String[] {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.WAKE_LOCK,
                    Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }

        for (String permission : permissionsToCheck) {
            boolean hasPermission = AppEnv.hasPermission(appContext, permission);

            if (hasPermission) {
                logger.v("checkPermissions", permission, "OK");
            } else {
                logger.e("checkPermissions WARNING missing permission", permission, "some features may not work correctly!");
            }
        }
    }

    /**
     * A fixed string, logged as the API version during construction. It does not depend on the
     * host package, unlike getApiVersion.
     */
    @NonNull
    public String getVersion() {
        return "1.7.1.5";
    }
}

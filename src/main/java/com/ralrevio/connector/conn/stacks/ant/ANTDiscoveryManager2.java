/*
 * Runs ANT sensor discovery over the ANT+ and Shimano networks, scanning only one at a time and
 * taking turns between them, and reports found, RSSI-changed and lost sensors to subclass
 * callbacks. Both channel managers push results into one listener, which records each sensor in a
 * keyed map and feeds a discoveredCp event into the current state. A one-second poller drops
 * silent sensors and drives the timed transitions. State and map access happen under the store
 * monitor, and each transition goes through setState so the old state's exit runs before the new
 * state's entry. Callers choose networks with refreshDiscoveryState and stop with shutdown.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorTypes.NetworkType;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult.DiscoveryResultCode;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 * Handles discovery on both networks.
 * 
 * Policy.
 * 
 * 1. Never have more than 1 network alive at a time.
 * 2. ANT Service must be bound.
 */
public abstract class ANTDiscoveryManager2 {

    /**
     * Events passed to the current DiscoveryState by dispatchEvent; each concrete state's
     * handleEvent has a case for all five.
     */
    private static enum ManagerEvent {
        networks_changed,   // Event that the wanted networks might have changed
        poll,               // 1 second timer
        state_entry,        // state.handleEvent(state_entry) called when entering state
        state_exit,         // state.handleEvent(state_exit) called when leaving state
        discoveredCp,       // a Connection Param was discovered
    }

    /**
     * Kinds of report that notifyCallback maps, one each, onto the three abstract on... methods.
     */
    private static enum DiscoveryCallback {
        DISCOVERED,
        RSSI_CHANGED,
        LOST,
    }

    /**
     * Holds the current state and the discovered sensors together; the instance is also the
     * monitor that guards both and every event dispatch.
     */
    private class DiscoveryStore {

        @NonNull    // This should never be null - enforced in setState()
        DiscoveryState state;

        @NonNull
        final Map<String, ANTSensorConnectionParams> paramsByKey;

        /**
         * Starts in ReadyState by direct assignment, so no state_entry runs and the poller is
         * neither restarted nor stopped until the first setState.
         */
        public DiscoveryStore() {
            super();
            this.paramsByKey = new HashMap<String, ANTSensorConnectionParams>();
            this.state = new ReadyState();
        }
    }

    @NonNull
    private final Logger logger = new Logger("ANTDiscoveryManager2");

    @NonNull
    private final Context context; // needed for the ANT status check

    @NonNull
    private final DiscoveryStore store = new DiscoveryStore();

    @NonNull
    private final Handler handler = new Handler("ANTDiscoveryManager2");

    /**
     * Both channel managers are built with the same channelListener, so results from either
     * network land in the same paramsByKey map.
     */
    @NonNull
    private final ANTChannelManagerDiscovery antPlusManager;

    @NonNull
    private final ANTChannelManagerDiscovery shimanoManager;

    /**
     * The networks the caller currently wants; every state reads it to decide what to scan next.
     */
    @NonNull
    final CopyOnWriteArraySet<ANTNetworkType> activeNetworks = new CopyOnWriteArraySet<ANTNetworkType>();

    /**
     * Receives results from both channel managers; onDeviceFound and onRssiFound differ only in
     * whether handleResult gets an RSSI.
     */
    @NonNull
    private final ANTChannelManagerDiscovery.ChannelResultListener channelListener = new ANTChannelManagerDiscovery.ChannelResultListener() {

        @Override
        public void onDeviceFound(@NonNull ANTSensorType antSensorType,
                             int deviceNumber,
                             int transType,
                             boolean usedDefaultRequestNetworFrequency) {
            // With no RSSI, a repeat find of a known sensor changes nothing in the map but still
            // dispatches discoveredCp for the active turn.
            handleResult(antSensorType, deviceNumber, transType, null);
        }

        @Override
        public void onRssiFound(@NonNull ANTSensorType antSensorType,
                                 int deviceNumber,
                                 int transType,
                                 int rssi) {
            handleResult(antSensorType, deviceNumber, transType, rssi);
        }

        @NonNull
        @Override
        public Context getContext() {
            return context;
        }

        void handleResult(@NonNull ANTSensorType antSensorType,
                          int deviceNumber,
                          int transType,
                          @Nullable Integer rssi) {
            // Sensor types with no SensorType mapping are dropped before the store is touched, so
            // they never reach the map or callbacks.
            final SensorType sensorType = antSensorType.getSensorType();

            if (sensorType == null) {
                logger.w("handleResult unsupported antSensorType", antSensorType);
                return;
            }

            // The key leaves out transType, so one sensor type and device number seen with two
            // transmission types share one entry that keeps the first transType.
            final String key = makeKey(antSensorType, deviceNumber);

            synchronized (store) {
                ANTSensorConnectionParams params = store.paramsByKey.get(key);

                if (params != null) {
                    // Already discovered

                    if (rssi != null) {
                        // RSSI_CHANGED is posted only when setRssi reports a change to the fixed
                        // value, which keeps steady readings from flooding callbacks.
                        if (params.setRssi(ANTService.fixRssi(rssi))) {
                            notifyCallback(DiscoveryCallback.RSSI_CHANGED, params);
                        }
                    }
                } else {
                    // New ANT SENSOR has been discovered

                    params = new ANTSensorConnectionParams(
                            deviceNumber, transType, key, antSensorType, sensorType);

                    if (rssi != null) {
                        params.setRssi(ANTService.fixRssi(rssi));
                    }

                    logger.i("handleResult new", params);

                    // The entry is stored before DISCOVERED is posted, so a callback that calls
                    // getDiscoveredConnectionParams already sees the new sensor.
                    store.paramsByKey.put(key, params);

                    notifyCallback(DiscoveryCallback.DISCOVERED, params);
                }

                // Dispatched for new and known sensors alike; a polling state collects these ids
                // to count how many distinct sensors it saw during its turn.
                dispatchEvent(ManagerEvent.discoveredCp, params.getId());
            }
        }
    };

    /**
     * Ticks every 1000 ms while the current state's isPolling is true; setState restarts or stops
     * it on each transition.
     */
    private final Poller poller = new Poller(1000, "ANTDiscoveryManager2") {

        @Override
        protected void onPoll() {
            synchronized (store) {
                // Clean up stale entries
                for (Iterator<Entry<String, ANTSensorConnectionParams>> it = store.paramsByKey
                        .entrySet().iterator(); it.hasNext();) {
                    Entry<String, ANTSensorConnectionParams> entry = it.next();
                    assert entry != null;

                    ANTSensorConnectionParams params = entry.getValue();
                    assert params != null;

                    // A sensor whose RSSI time is 20000 ms old or more is removed through the
                    // iterator and reported LOST; for example, a sensor last heard 25 s ago goes
                    // on this tick.
                    if (params.getRssiTime().getAgeMs() >= 20000) {
                        logger.w("onPoll lost", params);
                        it.remove();
                        notifyCallback(DiscoveryCallback.LOST, params);
                    }
                }

                // Logs the whole discovered list only when the poll count in seconds is a multiple
                // of 10.
                if (poller.getPollCountSec() % 10 == 0) {
                    for (ANTSensorConnectionParams cp : store.paramsByKey.values()) {
                        logger.d("onPoll DISC", cp);
                    }
                }
            }

            // Dispatched after the cleanup block releases the lock; dispatchEvent takes the same
            // monitor again.
            dispatchEvent(ManagerEvent.poll, poller.getPollCountSec());
        }
    };

    /**
     * The three callbacks run on the handler thread through notifyCallback, outside the store
     * lock.
     */
    protected abstract void onDeviceDiscovered(@NonNull ConnectionParams connectionParams);

    protected abstract void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams params,
                                                          int rssi);

    protected abstract void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams);

    ANTDiscoveryManager2(@NonNull Context context) {
        super();

        this.context = context;
        this.antPlusManager = ANTChannelManagerDiscovery.createAntPlus(channelListener);
        this.shimanoManager = ANTChannelManagerDiscovery.createShimano(channelListener);
    }

    /**
     * Adds the connection params of all currently discovered devices to the given set.
     * 
     * @param cps set that receives the ConnectionParams of discovered devices.
     */
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> cps) {
        // Copies under the lock so the set never sees a map half-changed by handleResult or
        // onPoll.
        synchronized (store) {
            cps.addAll(store.paramsByKey.values());
        }
    }

    /**
     * Check if discovery is already active.
     * 
     * @return boolean: weather discovery is currently active.
     */
    public boolean isDiscovering() {
        // Reports whether any network is wanted, not whether a scan is running, so it stays true
        // while waiting for the service to bind or during a recovery gap.
        return !activeNetworks.isEmpty();
    }

    /**
     * Start discovery for the for the given network types.
     * 
     * 1. Guarantee that networks are running.
     * 
     * 2. Guarantee that failed networks are reported.
     * 
     * @param networkTypes set indicating those networks for which we want discovery.
     */
    public void refreshDiscoveryState(@NonNull Set<NetworkType> networkTypes,
                                      @NonNull Map<NetworkType, DiscoveryResultCode> results) {
        // Support is checked once per call; when unsupported, each ANT network asked for gets
        // HARDWARE_NOT_SUPPORTED and none is made active.
        final boolean antSupported = ANTChecker.checkStatus(context).isSupported();

        // activeNetworks is rebuilt from scratch under the store lock. It is a
        // CopyOnWriteArraySet because isNetworkWanted and isDiscovering read it without locking.
        synchronized (store) {
            activeNetworks.clear();

            // Network types with no ANT equivalent are skipped and left out of results entirely.
            for (NetworkType networkType : networkTypes) {
                final ANTNetworkType antNetworkType = ANTNetworkType.fromNetworkType(networkType);

                if (antNetworkType != null) {
                    if (antSupported) {
                        activeNetworks.add(antNetworkType);
                        results.put(networkType, DiscoveryResultCode.SUCCESS);
                    } else {
                        results.put(networkType, DiscoveryResultCode.HARDWARE_NOT_SUPPORTED);
                    }
                }
            }
        }

        String description = describeNetworks(activeNetworks);
        logger.i("refreshDiscoveryState ", description);

        // Lets the current state react; from Ready this starts ANT+ first when it is wanted, and
        // from a polling state it may hand over or go Ready at once.
        dispatchEvent(ManagerEvent.networks_changed);

        // Example: both networks asked for with support gives SUCCESS twice, but if the service is
        // unbound Ready moves to WaitForBind, so both are rewritten to HARDWARE_NOT_ENABLED here.
        if (activeNetworks.size() > 0) {
            synchronized (store) {
                // Both failure states are checked after networks_changed has been dispatched, so
                // they catch a startNetwork that just found the service unbound or failed to scan.
                // RecoveringState is also the 2 s gap between networks, so only the 10 s
                // recovery after a failed start is reported here.
                if ((store.state instanceof WaitForBindState) ||
                        ((store.state instanceof RecoveringState) &&
                                ((RecoveringState) store.state).pollThresholdSec == 10)) {
                    logger.e("refreshDiscoveryState start discovery failed");

                    for (NetworkType networkType : networkTypes) {
                        final ANTNetworkType antNetworkType = ANTNetworkType.fromNetworkType(
                                networkType);
                        if (antNetworkType != null) {
                            results.put(networkType, DiscoveryResultCode.HARDWARE_NOT_ENABLED);
                        }
                    }
                    // Clearing and dispatching again sends RecoveringState to Ready;
                    // WaitForBindState ignores it and keeps polling until bound, after which Ready
                    // finds nothing wanted.
                    activeNetworks.clear();
                    dispatchEvent(ManagerEvent.networks_changed);
                }
            }
        }
    }

    /**
     * With nothing wanted, Ready and WaitForBind ignore the event, while Recovering and polling
     * states go to Ready, whose entry empties the map and stops both scans.
     */
    public void shutdown() {
        logger.i("shutdown");
        activeNetworks.clear();
        dispatchEvent(ManagerEvent.networks_changed);
    }

    /**
     * Reads the set without the store lock, which the copy-on-write set allows.
     */
    boolean isNetworkWanted(@NonNull ANTNetworkType networkType) {
        return activeNetworks.contains(networkType);
    }

    /**
     * Returns the opposite network only when it is wanted, so null means there is nothing to hand
     * the turn to.
     */
    @Nullable
    private ANTNetworkType getOtherNetwork(@NonNull ANTNetworkType networkType) {
        switch (networkType) {
            case ANT_PLUS:
                return isNetworkWanted(ANTNetworkType.SHIMANO) ? ANTNetworkType.SHIMANO : null;
            case SHIMANO:
                return isNetworkWanted(ANTNetworkType.ANT_PLUS) ? ANTNetworkType.ANT_PLUS : null;
        }
        return null;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    //
    // State Transitions
    //
    // /////////////////////////////////////////////////////////////////////////////////////////////
    
    private boolean dispatchEvent(@NonNull ManagerEvent event,
                                  @NonNull Object... data) {
        // The monitor is reentrant, so a handler may call setState or dispatchEvent again while
        // this call is still inside the lock.
        synchronized (store) {
            return store.state.handleEvent(event, data);
        }
    }

    /**
     * Posting defers subclass code to the handler thread; RSSI_CHANGED reads params.getRssi() when
     * the task runs, so it passes the value current at that moment.
     */
    private void notifyCallback(@NonNull final DiscoveryCallback callback,
                                @NonNull final ANTSensorConnectionParams params) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                switch (callback) {
                    case DISCOVERED:
                        onDeviceDiscovered(params);
                        break;
                    case RSSI_CHANGED:
                        onDiscoveredDeviceRssiChanged(params, params.getRssi());
                        break;
                    case LOST:
                        onDiscoveredDeviceLost(params);
                        break;
                }
            }
        });
    }

    /**
     * Order matters: exit runs while store.state is still the old state (polling states tune
     * sensitivity there), then the swap, then the poller, then entry on the new state.
     */
    private boolean setState(@NonNull DiscoveryState state) {
        synchronized (store) {
            store.state.handleEvent(ManagerEvent.state_exit);
            logger.i("setState", store.state, "to", state);
            store.state = state;
            logger.setPrefix(state.toString());

            if (state.isPolling()) {
                // Each polling state starts its timing from this restart; the thresholds in
                // Recovering, WaitForBind and the polling states are compared against the poller's
                // count after it.
                poller.restart();
            } else {
                poller.stop();
            }

            store.state.handleEvent(ManagerEvent.state_entry);

            return true;
        }
    }

    /**
     * Joins the sensor type's key and the device number with a colon, so device 1234 becomes the
     * type key followed by ":1234".
     */
    @NonNull
    private static String makeKey(@NonNull ANTSensorType antSensorType,
                                  int deviceNumber) {
        return antSensorType.getKey() + ":" + deviceNumber;
    }

    /**
     * Appends each network's string plus a space, trims the trailing space and closes the bracket,
     * giving "[A B]" for two networks and "[]" for none.
     */
    @NonNull
    private static String describeNetworks(@NonNull CopyOnWriteArraySet<ANTNetworkType> networks) {
        String str = "[";
        for (ANTNetworkType networkType : networks) {
            str += networkType + " ";
        }
        return str.trim() + "]";
    }

    //
    // State definitions
    //

    private abstract class DiscoveryState {

        @NonNull
        public abstract String toString();

        abstract boolean isPolling();

        /**
         * Handlers return true when the event was handled or deliberately ignored and false when
         * it was unexpected; dispatchEvent passes that value back.
         */
        abstract boolean handleEvent(@NonNull ManagerEvent event,
                                     @NonNull Object... extra);

        boolean ignoreEvent(@NonNull ManagerEvent event) {
            logger.v("handleEvent ignore", event);
            return true;
        }

        boolean unexpectedEvent(@NonNull ManagerEvent event) {
            logger.i("handleEvent unexpected", event);
            return false;
        }

        /**
         * A new ReadyState instance is made on each call, so per-state data never carries over.
         */
        boolean setReadyState() {
            return setState(new ReadyState());
        }

        /**
         * Puts a 2 s RecoveringState gap with both scans stopped before the given network starts.
         */
        void recoverNetwork(@NonNull ANTNetworkType networkType) {
            switch (networkType) {
                case ANT_PLUS:
                    setState(new RecoveringState(2, ANTNetworkType.ANT_PLUS));
                    break;
                case SHIMANO:
                    setState(new RecoveringState(2, ANTNetworkType.SHIMANO));
                    break;
                default:
                    Logger.assert_("Unexpected network type", networkType);
                    break;
            }
        }

        /**
         * Starts the specified network.
         */
        boolean startNetwork(@NonNull ANTNetworkType networkType) {
            // An unbound service sends the machine to WaitForBind before any scan is tried; a
            // failed startScan leads to a 10 s recovery, the case refreshDiscoveryState reports as
            // HARDWARE_NOT_ENABLED.
            if (!ANTService.isBound()) {
                // Wait for ANT Service to bind
                logger.w("gotoNetworkNow", networkType, "ANTService not bound");
                return setState(new WaitForBindState());
            }

            switch (networkType) {
                case ANT_PLUS:
                    logger.i(">> DISC start AntPlus");
                    if (antPlusManager.startScan()) {
                        setState(new AntPlusState());
                    } else {
                        logger.e("gotoAntPlus start AntPlus FAILED");
                        setState(new RecoveringState(10, ANTNetworkType.ANT_PLUS));
                    }
                    break;
                case SHIMANO:
                    logger.i(">> DISC start Shim");
                    if (shimanoManager.startScan()) {
                        setState(new ShimanoState());
                    } else {
                        logger.e("gotoShim start Shim FAILED");
                        setState(new RecoveringState(10, ANTNetworkType.SHIMANO));
                    }
                    break;
                default:
                    Logger.assert_("Unexpected network type", networkType);
                    break;
            }

            return true;
        }
    }

    /**
     * Idle state with the poller stopped; it leaves only when networks_changed finds a wanted
     * network.
     */
    private class ReadyState extends DiscoveryState {

        @NonNull
        public String toString() {
            return "Ready";
        }

        boolean isPolling() {
            return false;
        }

        boolean handleEvent(@NonNull ManagerEvent event,
                            @NonNull Object... extra) {

            switch (event) {
                case state_entry:
                    // Entering Ready drops every discovered sensor and stops both channel
                    // managers, so later results start from an empty map.
                    logger.i("handleEvent", event, "cleaning up");
                    store.paramsByKey.clear();
                    antPlusManager.stopScan();
                    shimanoManager.stopScan();
                    return true;
                case poll:
                    return unexpectedEvent(event);
                case discoveredCp:
                    return unexpectedEvent(event);
                case networks_changed:
                    // ANT+ is started first whenever it is wanted; Shimano gets its turn once the
                    // ANT+ turn hands over.
                    if (isNetworkWanted(ANTNetworkType.ANT_PLUS)) {
                        logger.i("handleEvent", event, "ant wanted");
                        return startNetwork(ANTNetworkType.ANT_PLUS);
                    } else if (isNetworkWanted(ANTNetworkType.SHIMANO)) {
                        logger.i("handleEvent", event, "shim wanted");
                        return startNetwork(ANTNetworkType.SHIMANO);
                    } else {
                        return ignoreEvent(event);
                    }
                case state_exit:
                    return ignoreEvent(event);
            }

            Logger.assert_("Unhandled event " + event + "in state", this);
            return false;
        }
    }

    /**
     * The recovering state manages switching from one network to another.
     */
    private class RecoveringState extends DiscoveryState {

        /**
         * Seconds to wait after entry before starting a network: 2 as the gap between turns, 10
         * after a failed start.
         */
        final int pollThresholdSec;

        @Nullable
        final ANTNetworkType networkType;

        private RecoveringState(int pollThresholdSec,
                                @Nullable ANTNetworkType networkType) {
            super();
            this.pollThresholdSec = pollThresholdSec;
            this.networkType = networkType;
        }

        @NonNull
        public String toString() {
            return "Recovering";
        }

        boolean isPolling() {
            return true;
        }

        boolean handleEvent(@NonNull ManagerEvent event,
                            @NonNull Object... extra) {

            switch (event) {
                case state_entry:
                    logger.i("handleEvent", event, "cleaning up");
                    antPlusManager.stopScan();
                    shimanoManager.stopScan();
                    return true;
                case poll:
                    // Example: RecoveringState(2, SHIMANO) returns true on each poll until the
                    // count reaches 2, then calls startNetwork(SHIMANO).
                    if (poller.getPollCountSec() >= pollThresholdSec) {
                        // With no stored network, ANT+ is preferred, then Shimano, and Ready when
                        // neither is wanted.
                        if (networkType != null) {
                            logger.i("handleEvent", event, "networkType specified", networkType);
                            return startNetwork(networkType);
                        } else if (isNetworkWanted(ANTNetworkType.ANT_PLUS)) {
                            logger.i("handleEvent", event, "networkType not specified - ant wanted");
                            return startNetwork(ANTNetworkType.ANT_PLUS);
                        } else if (isNetworkWanted(ANTNetworkType.SHIMANO)) {
                            logger.i("handleEvent", event, "networkType not specified - shim wanted");
                            return startNetwork(ANTNetworkType.SHIMANO);
                        } else {
                            logger.i("handleEvent", event, "networkType not specified - nothing wanted");
                            return setReadyState();
                        }
                    } else {
                        return true;
                    }
                case networks_changed:
                    // While any network is still wanted the timer runs out; if the stored network
                    // is no longer wanted, the polling state it enters hands over or goes Ready on
                    // its next event.
                    if (activeNetworks.isEmpty()) {
                        logger.i("handleEvent", event, "no networks got to ready");
                        return setReadyState();
                    } else {
                        return ignoreEvent(event);
                    }
                case discoveredCp:
                    return unexpectedEvent(event);
                case state_exit:
                    return ignoreEvent(event);
            }

            Logger.assert_("Unhandled event " + event + "in state", this);
            return false;
        }
    }

    /**
     * WaitForBindState should only be entered when our network is wanted and ANTService is not bound.
     */
    private class WaitForBindState extends DiscoveryState {

        @NonNull
        public String toString() {
            return "WaitForBind";
        }

        boolean isPolling() {
            return true;
        }

        /**
         * Waits with the poller running until the ANT service binds; networks_changed is ignored
         * because the wanted set is read afresh once bound.
         */
        boolean handleEvent(@NonNull ManagerEvent event,
                            @NonNull Object... extra) {

            switch (event) {
                case poll:
                    // Moving to Ready and then dispatching networks_changed lets Ready pick the
                    // wanted network anew; this dispatch nests inside the current poll dispatch.
                    if (ANTService.isBound()) {
                        setReadyState();
                        dispatchEvent(ManagerEvent.networks_changed);
                    } else {
                        // Repeats the warning only on poll counts that are multiples of 5, so an
                        // unbound service logs every 5 s.
                        if (poller.getPollCountSec() % 5 == 0) {
                            logger.w("handleEvent", event, "still", this);
                        }
                    }
                    return true;
                case discoveredCp:
                    return unexpectedEvent(event);
                case state_entry:
                case state_exit:
                case networks_changed:
                    return ignoreEvent(event);
            }

            Logger.assert_("Unhandled event " + event + "in state", this);
            return false;
        }
    }

    /**
     * The discovery state asks the channel manager to scan for new devices.
     */
    private abstract class PollingState extends DiscoveryState {

        /**
         * Ids of sensors reported during this turn; a new set is made for each turn because each
         * turn is a new state instance.
         */
        @NonNull
        final Set<String> discoveredKeys = new HashSet<String>();

        protected abstract long getPollThresholdSec();

        @NonNull
        protected abstract ANTNetworkType getNetworkType();

        @NonNull
        abstract ANTChannelManagerDiscovery getChannelManager();

        boolean isPolling() {
            return true;
        }

        boolean handleEvent(@NonNull ManagerEvent event,
                            @NonNull Object... extra) {

            switch (event) {
                case poll:
                case networks_changed:
                    // Turn length comes from the subclass: 10 s for ANT+, 4 s for Shimano;
                    // networks_changed runs through the same table, so a change in the wanted set
                    // takes effect at once.
                    boolean longEnough = poller.getPollCountSec() >= getPollThresholdSec();
                    ANTNetworkType networkType = getNetworkType();
                    boolean ourNetworkWanted = isNetworkWanted(networkType);
                    ANTNetworkType otherNetworkType = getOtherNetwork(networkType);
                    boolean otherNetworkExists = otherNetworkType != null;

                    logger.v("handleEvent", event,
                            "longEnough=" + longEnough,
                            "thisWanted=" + ourNetworkWanted,
                            "otherNetworkType=" + otherNetworkType);

                    // With both networks wanted the cycle is ANT+ 10 s, gap 2 s, Shimano 4 s, gap
                    // 2 s, repeating every 18 s; with one network wanted it restarts itself after
                    // a 2 s gap.
                    if (longEnough && otherNetworkExists && ourNetworkWanted) {
                        // Give the other network a turn
                        recoverNetwork(otherNetworkType);
                    } else if (longEnough && otherNetworkExists && !ourNetworkWanted) {
                        // Start recovering other network and that network should be wanted
                        recoverNetwork(otherNetworkType);
                    } else if (longEnough && !otherNetworkExists && ourNetworkWanted) {
                        // We should restart ourselves
                        recoverNetwork(networkType);
                    } else if (longEnough && !otherNetworkExists && !ourNetworkWanted) {
                        // Nothing else to do - just wait
                        setReadyState();
                    } else if (!longEnough && ourNetworkWanted) {
                        // Not scanned long enough yet - keep scanning
                    } else if (!longEnough && !otherNetworkExists && !ourNetworkWanted) {
                        // Nothing else to do - just wait
                        setReadyState();
                    } else if (!longEnough && otherNetworkExists && !ourNetworkWanted) {
                        // Start recovering other network
                        recoverNetwork(otherNetworkType);
                    } else {
                        Logger.assert_("Unexpected state combination",
                                longEnough,
                                ourNetworkWanted,
                                otherNetworkExists);
                    }
                    return true;
                case discoveredCp:
                    // The id arrives as the first extra from handleResult; a sensor reported many
                    // times counts once.
                    discoveredKeys.add((String) extra[0]);
                    return true;
                case state_entry:
                    return true;
                case state_exit:
                    // Fewer than 10 distinct sensors in the turn raises this network's sensitivity
                    // and 10 or more lowers it; for example, 3 sensors seen on ANT+ calls
                    // increaseSensitivity on antPlusManager.
                    int cpCount = discoveredKeys.size();
                    if (cpCount < 10) {
                        int increaseSensitivity = getChannelManager().increaseSensitivity();
                        logger.i("handleEvent", event, "cpCount", cpCount,
                                "increaseSensitivity",
                                increaseSensitivity);
                    } else {
                        int decreaseSensitivity = getChannelManager().decreaseSensitivity();
                        logger.i("handleEvent", event, "cpCount", cpCount,
                                "decreaseSensitivity",
                                decreaseSensitivity);
                    }
                    return true;
            }

            Logger.assert_("Unhandled event " + event + "in state", this);
            return false;
        }
    }

    /**
     * The ANT+ turn: scans with antPlusManager for 10 s before handing over or restarting.
     */
    private class AntPlusState extends PollingState {

        @NonNull
        public String toString() {
            return "AntPlus";
        }

        protected long getPollThresholdSec() {
            return 10;
        }

        @NonNull
        protected ANTNetworkType getNetworkType() {
            return ANTNetworkType.ANT_PLUS;
        }

        @NonNull
        ANTChannelManagerDiscovery getChannelManager() {
            return antPlusManager;
        }
    }

    /**
     * The Shimano turn: scans with shimanoManager for 4 s before handing over or restarting.
     */
    private class ShimanoState extends PollingState {

        @NonNull
        public String toString() {
            return "Shimano";
        }

        protected long getPollThresholdSec() {
            return 4;
        }

        @NonNull
        protected ANTNetworkType getNetworkType() {
            return ANTNetworkType.SHIMANO;
        }

        @NonNull
        ANTChannelManagerDiscovery getChannelManager() {
            return shimanoManager;
        }

    }

}

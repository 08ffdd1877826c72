/*
 * Runs the connection lifecycle of one ANT+ sensor as a state machine that moves from Ready
 * through Discovering and Requesting to Connected, with Recovering for retries and Disconnected as
 * the end. Events come from the discovery listener, a periodic poller, packet processing and
 * plugin callbacks, and each is handed to the current state under the stateHolder lock. Subclasses
 * supply requestAccess, and its result comes back through onRequestAccessResult, which posts it to
 * the main handler. Connection-state changes are posted on the same handler, going to registered
 * characteristic helpers first and then to the observer.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.batt.BatteryStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract base for ANT+ devices whose connection is driven by the private states below; all state
 * reads and writes go through stateHolder, and transitions only go through setState so that the
 * outgoing state gets state_exit and the poller and observers stay in step.
 */
@SuppressWarnings("WeakerAccess")
public abstract class ANTDevice extends BaseDevice {

    /**
     * Current state and the lock for every transition; a new device starts in ReadyState, which
     * reports CONNECTING.
     */
    @NonNull
    private final StateHolder stateHolder = new StateHolder();

    /**
     * Writes each RSSI reading into the connection params; it is registered against the pcc that
     * opens ConnectedState.
     */
    @NonNull
    private final ANTReceiverRssi rssiReceiver;

    /**
     * Feeds device-info packets into processPacket, which also marks packet activity for the
     * Connected timeout.
     */
    @NonNull
    private final ANTReceiverDeviceInfo deviceInfoReceiver;

    /**
     * Feeds battery state packets into processPacket, the same path as other packets.
     */
    @NonNull
    private final AntBatteryTracker batteryReceiver;

    /**
     * Main-thread handler named after this class; plugin callbacks and connection-state
     * notifications are posted here instead of running on the thread that produced them.
     */
    @NonNull
    private final Handler handler;

    /**
     * Lets characteristic helpers query this device; isConnected is true only while ConnectedState
     * has every pcc tracking, since only then does getConnectionState report CONNECTED.
     */
    @NonNull
    private final CharacteristicHelper.Observer helperObserver = new CharacteristicHelper.Observer() {

        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return ANTDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        @NonNull
        public ProductType getProductType() {
            return ANTDevice.this.getProductType();
        }

        @Override
        public boolean isConnected() {
            return getConnectionState() == HardwareConnectorEnums.SensorConnectionState.CONNECTED;
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            ANTDevice.this.getObserver().onNewCapabilityDetected(ANTDevice.this, capabilityType);
        }

    };

    /**
     * Protected for subclasses to give to the plugin; it maps plugin device states onto the two
     * pcc events and ignores every other state.
     */
    @NonNull
    protected final AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {

        @Override
        public void onDeviceStateChange(@Nullable final DeviceState deviceState) {
            // A null state carries nothing to act on, so it is logged and dropped instead of being
            // posted.
            if (deviceState == null) {
                L().e("<< PCC onDeviceStateChange deviceState null");
                return;
            }

            L().i("<< PCC onDeviceStateChange", deviceState);

            L().i(">> HANDLER onDeviceStateChange", deviceState);
            // deviceState is captured as final and handled later on the handler, so the machine
            // may have moved on by then; each state decides what the event means, for example
            // Recovering ignores pcc_closed_dead.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    L().i("<< HANDLER onDeviceStateChange", deviceState);

                    switch (deviceState) {
                        case TRACKING:
                        case SEARCHING:
                            sendEvent(Event.pcc_searching_tracking);
                            break;
                        case DEAD:
                        case CLOSED:
                            sendEvent(Event.pcc_closed_dead);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Turns discovery callbacks into the discovered event; an RSSI change counts as a fresh
     * sighting, and a lost device is ignored.
     */
    @NonNull
    private final DiscoveryListener discoveryListener = new DiscoveryListener() {

        @Override
        public void onDeviceDiscovered(@NonNull ConnectionParams connectionParams) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceRssiChanged(@NonNull ConnectionParams connectionParams,
                int rssi) {
            handleDiscoveryResult(connectionParams);
        }

        @Override
        public void onDiscoveredDeviceLost(@NonNull ConnectionParams connectionParams) {
        }

        // Matches on device number alone; a sighting of any other ANT device number is dropped
        // without logging.
        private void handleDiscoveryResult(@NonNull ConnectionParams connectionParams) {
            if (connectionParams instanceof ANTSensorConnectionParams) {
                ANTSensorConnectionParams discoveredAntConnectionParams = (ANTSensorConnectionParams) connectionParams;
                // Safe cast because the constructor only accepts ANTSensorConnectionParams.
                ANTSensorConnectionParams cp = (ANTSensorConnectionParams) getConnectionParams();

                // Example: with our device number 12345, a sighting of 12345 sends discovered, and
                // a sighting of 54321 sends nothing.
                if (discoveredAntConnectionParams.getDeviceNumber() == cp.getDeviceNumber()) {
                    L().i("<< DISCOVERER onDeviceDiscovered", connectionParams);
                    sendEvent(Event.discovered);
                }

            } else {
                L().e("handleDiscoveryResult unexpected class",
                        connectionParams.getClass().getSimpleName());
            }
        }

        // Gives log lines about this listener the device's connection params instead of an
        // anonymous class name.
        @Override
        public String toString() {
            return getConnectionParams().toString();
        }
    };

    /**
     * Each tick sends poll with the poller's count; setState restarts it on every move into a
     * state whose shouldPoll is true and stops it otherwise.
     */
    @NonNull
    @SuppressWarnings("UnnecessaryThis")
    private final Poller poller = new Poller(1000, "ANTDevice") {
        @Override
        protected void onPoll() {
            // this is the Poller here; the states read args[0] with a long cast, so the count has
            // to arrive as a Long or the cast throws.
            sendEvent(Event.poll, this.getPollCountSec());
        }
    };

    /**
     * Numbers each posted connection-state notification so the post and run log lines of one
     * change can be paired.
     */
    @NonNull
    private final AtomicInteger connectionStateSeq = new AtomicInteger(0);

    /**
     * Only builds the parts here; nothing runs until init sends connect.
     */
    protected ANTDevice(@NonNull Context context, @NonNull ANTSensorConnectionParams cp,
            @NonNull Observer observer) {
        super(context, cp, observer);
        this.handler = Handler.main(ANTDevice.class.getSimpleName());
        ANTSensorType type = cp.getAntSensorType();
        // The three receivers are anonymous subclasses that log through this device's logger and
        // route what they receive back into this device.
        this.rssiReceiver = new ANTReceiverRssi() {

            @Override
            @NonNull
            protected Logger L() {
                return ANTDevice.this.L();
            }

            @Override
            protected void onRssi(int rssi) {
                getConnectionParams().setRssi(rssi);
            }
        };
        this.deviceInfoReceiver = new ANTReceiverDeviceInfo(type) {

            @Override
            @NonNull
            protected Logger L() {
                return ANTDevice.this.L();
            }

            @Override
            protected void processPacket(@NonNull Packet packet) {
                ANTDevice.this.processPacket(packet);
            }
        };
        this.batteryReceiver = new AntBatteryTracker(type) {

            @Override
            @NonNull
            protected Logger getLogger() {
                return ANTDevice.this.L();
            }

            @Override
            protected void onBatteryStatePacket(@NonNull BatteryStatePacket packet) {
                ANTDevice.this.processPacket(packet);
            }
        };
    }

    /**
     * From Discovering, Requesting, Connected or Recovering this leads to Disconnected; in Ready
     * or Disconnected it is logged as unexpected and the state stays.
     */
    @Override
    public void disconnect() {
        L().i("disconnect");
        sendEvent(Event.disconnect);
    }

    @NonNull
    public ANTSensorConnectionParams getANTSensorConnectionParams() {
        return (ANTSensorConnectionParams) getConnectionParams();
    }

    /**
     * Reads under the same lock as transitions; in ConnectedState this also takes the pccsByClass
     * lock, always in that order.
     */
    @Override
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        synchronized (stateHolder) {
            return stateHolder.state.connectionState();
        }
    }

    public final int getDeviceNumber() {
        return getANTSensorConnectionParams().getDeviceNumber();
    }

    /**
     * Helpers are registered before connect is sent so that any notification raised by the first
     * transitions already reaches them.
     */
    @Override
    public void init() {
        L().i("init");

        ANTSensorConnectionParams connectionParams = getANTSensorConnectionParams();

        registerHelper(new DeviceInfo_Helper(getContext(), connectionParams.getId(), helperObserver));
        registerHelper(new Batt_Helper(helperObserver));

        // In Ready this starts discovery and moves to Discovering, or to Recovering if discovery
        // could not start; both report CONNECTING, the same as Ready, so no notification is sent.
        sendEvent(Event.connect);
    }

    @NonNull
    protected CharacteristicHelper.Observer getHelperObserver() {
        return helperObserver;
    }

    /**
     * Only whether antPluginPcc is null decides the event; resultCode and deviceState are not
     * read.
     */
    protected final void onRequestAccessResult(
            @Nullable final AntPluginPcc antPluginPcc, @NonNull RequestAccessResult resultCode,
            @Nullable final DeviceState deviceState) {
        // Posted so that the event meets the state machine on the handler thread, whatever thread
        // the plugin calls back on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (antPluginPcc != null) {
                    sendEvent(Event.request_result_ok, antPluginPcc);
                } else {
                    sendEvent(Event.request_result_failed);
                }
            }
        });
    }

    /**
     * Called from DiscoveringState while the stateHolder lock is held, so implementations run
     * under that lock.
     */
    protected abstract void requestAccess(@NonNull Context context);

    /**
     * After the base class handles the packet, packet_processed refreshes the Connected timeout;
     * every other state logs it as unexpected.
     */
    @Override
    protected void processPacket(@NonNull Packet packet) {
        super.processPacket(packet);
        sendEvent(Event.packet_processed);
    }

    /**
     * A state of the machine. handleEvent is always called with the stateHolder lock held, and it
     * returns true when the event is handled or deliberately ignored.
     */
    private abstract class StateBase {

        @NonNull
        abstract HardwareConnectorEnums.SensorConnectionState connectionState();

        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... args);

        abstract boolean shouldPoll();

        /**
         * For events that can legitimately arrive late in a state, such as a pcc closing after it
         * was already released.
         */
        boolean ignoreEvent(Event event) {
            L().i("handleEvent ignore", event);
            return true; // event handled
        }

        /**
         * Logs and reports the event as not handled; sendEvent discards the result, so the state
         * does not change.
         */
        boolean unexpectedEvent(Event event) {
            L().e("handleEvent unexpected", event);
            return false; // event NOT handled since unexpected
        }

        @NonNull
        @Override
        public abstract String toString();

        /**
         * Starts discovery through the observer for this device's network type and reports whether
         * that network type's result was a success; Ready and Recovering use it.
         */
        @SuppressWarnings("WeakerAccess")
        boolean startDiscovery() {
            L().i(">> DISCOVERER startDiscovery");
            Observer observer = getObserver();
            HardwareConnectorTypes.NetworkType networkType = getConnectionParams().getNetworkType();
            return observer.startDiscovery(discoveryListener, networkType).getResult(networkType).success();
        }
    }

    /**
     * state_exit is internal: setState sends it to the outgoing state just before replacing it.
     */
    private enum Event {
        poll,
        request_result_ok, request_result_failed,
        disconnect,
        pcc_closed_dead,
        pcc_searching_tracking,
        packet_processed,
        discovered,
        state_exit,
        connect;
    }

    // only touched while holding this holder's lock
    private class StateHolder {
        /**
         * Replaced only by setState.
         */
        @NonNull
        StateBase state = new ReadyState();
    }

    /**
     * Runs the handler on the caller's thread, whether poller, handler or discovery callback; the
     * lock is reentrant, so a handler that calls setState, which sends state_exit, re-enters it
     * without blocking.
     */
    private void sendEvent(@NonNull Event event, @NonNull Object... args) {
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(event, args);
        }
    }

    /**
     * Order matters: the old state receives state_exit while it is still current, so Discovering
     * can stop discovery, and its connection state is read before the swap. Always returns true,
     * which lets handlers return it directly.
     */
    private boolean setState(@NonNull StateBase newState) {
        synchronized (stateHolder) {
            sendEvent(Event.state_exit);

            HardwareConnectorEnums.SensorConnectionState oldConnectionState = stateHolder.state.connectionState();
            HardwareConnectorEnums.SensorConnectionState newConnectionState = newState.connectionState();

            L().i("setState", stateHolder.state, "to", newState);

            stateHolder.state = newState;
            L().setPrefix(newState.toString());

            if (newState.shouldPoll()) {
                poller.restart();
            } else {
                poller.stop();
            }

            // Example: Requesting to Connected with a pcc that is not yet tracking is CONNECTING
            // to CONNECTING, so nothing is sent; Connected to Recovering after CONNECTED sends
            // CONNECTING.
            if (oldConnectionState != newConnectionState) {
                notifyConnectionStateChanged(newConnectionState);
            }
        }
        return true;
    }

    // devices should notify observer of device connection state changes on the main thread
    private void notifyConnectionStateChanged(@NonNull final HardwareConnectorEnums.SensorConnectionState connectionState) {
        // Taken before posting, so the numbers follow the order of the calls.
        final int seq = connectionStateSeq.getAndIncrement();

        L().d(">> HANDLER notifySensorConnectionStateChanged", connectionState, "#" + seq);
        // connectionState is captured when posted, so each run delivers the value of its own
        // change, in posting order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                L().d("<< HANDLER notifySensorConnectionStateChanged", connectionState,
                        "#" + seq);

                // Main thread (handler)

                for (CharacteristicHelper helper : mHelpers.values()) {
                    helper.onDeviceConnectionStateChanged(connectionState);
                }

                ANTDevice.this.getObserver().onDeviceConnectionStateChanged(ANTDevice.this,
                        connectionState);
            }
        });
    }

    /**
     * End state: no event leads out of it, so reconnecting needs something other than this
     * machine.
     */
    private class DisconnectedState extends StateBase {

        @NonNull
        @Override
        HardwareConnectorEnums.SensorConnectionState connectionState() {
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // A request that finishes after a disconnect still gets its pcc released.
                case request_result_ok: {
                    L().i("handleEvent", event);
                    // args[0] is the pcc posted by onRequestAccessResult.
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    releasePcc(antPluginPcc);
                    return true;
                }
                case state_exit:
                    return true;
                case pcc_closed_dead:
                    return ignoreEvent(event);
                case packet_processed:
                case poll:
                case connect:
                case discovered:
                case pcc_searching_tracking:
                case disconnect:
                case request_result_failed:
                    return unexpectedEvent(event);
            }
            // Reached only if Event gains a constant this switch does not list.
            throw new AssertionError(event.name());
        }

        @Override
        boolean shouldPoll() {
            return false;
        }

        @Override
        @NonNull
        public String toString() {
            return "Disconnected";
        }
    }

    /**
     * Initial state, waiting for init; connect is the only event that moves it on.
     */
    private class ReadyState extends StateBase {

        @NonNull
        @Override
        HardwareConnectorEnums.SensorConnectionState connectionState() {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case connect:
                    L().i("handleEvent", event, "go to discovering");
                    if (startDiscovery()) {
                        return setState(new DiscoveringState());
                    } else {
                        L().e("handleEvent", event, "startDiscovery FAILED");
                        return setState(new RecoveringState());
                    }
                // A pcc arriving before any request was made is released so that it is not held.
                case request_result_ok: {
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    L().e("handleEvent", event, "unexpected", pccName(antPluginPcc));
                    releasePcc(antPluginPcc);
                    return false;
                }
                case disconnect:
                case poll:
                case discovered:
                case packet_processed:
                case request_result_failed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                    return unexpectedEvent(event);
                case state_exit:
                    return true;
            }
            throw new AssertionError(event.name());
        }

        @Override
        boolean shouldPoll() {
            return false;
        }

        @Override
        @NonNull
        public String toString() {
            return "Ready";
        }
    }

    /**
     * Waits for the discovery listener to report our device number, with discovery running.
     */
    private class DiscoveringState extends StateBase {

        @NonNull
        @Override
        HardwareConnectorEnums.SensorConnectionState connectionState() {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case discovered: {
                    L().i("handleEvent", event);
                    L().i(">> PCC requestAccess");
                    // Called before the switch to Requesting; the result comes back through
                    // handler.post and needs the stateHolder lock held here, so it is handled only
                    // once Requesting is in place.
                    requestAccess(getContext());
                    setState(new RequestingState());
                    return true;
                }
                case poll: {
                    long pollCount = (long) args[0];
                    // Logs every fifth tick, for example at counts 5, 10 and 15.
                    if (pollCount % 5 == 0) {
                        L().v("handleEvent still", this);
                    }
                    return true;
                }
                case disconnect:
                    L().i("handleEvent", event);
                    return setState(new DisconnectedState());
                // Runs on every exit, whether to Requesting or to Disconnected, so discovery never
                // outlives this state.
                case state_exit:
                    L().i("handleEvent", event, "stop discovery");
                    getObserver().stopDiscovery(discoveryListener);
                    return true;
                case connect:
                case request_result_ok:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case request_result_failed:
                    return unexpectedEvent(event);
            }
            throw new AssertionError(event.name());
        }

        @Override
        boolean shouldPoll() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "Discovering";
        }
    }

    /**
     * Waits for onRequestAccessResult after requestAccess, with a poll-count timeout.
     */
    private class RequestingState extends StateBase {

        @NonNull
        @Override
        HardwareConnectorEnums.SensorConnectionState connectionState() {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case request_result_ok: {
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    L().i("handleEvent", event, pccName(antPluginPcc));
                    return setState(new ConnectedState(antPluginPcc));
                }
                case request_result_failed:
                    L().e("handleEvent", event);
                    return setState(new RecoveringState());
                case poll: {
                    long pollCount = (long) args[0];
                    // Example: at count 61 it gives up and goes to Recovering; at 60 or below it
                    // only logs every fifth tick.
                    if (pollCount > 60) {
                        L().e("handleEvent", event, "timeout");
                        setState(new RecoveringState());
                    } else if (pollCount % 5 == 0) {
                        L().i("handleEvent", event, "still", this.toString());
                    }
                    return true;
                }
                case disconnect:
                    L().i("handleEvent", event);
                    setState(new DisconnectedState());
                    return true;
                case pcc_closed_dead:
                case pcc_searching_tracking:
                    return unexpectedEvent(event);
                case packet_processed:
                case connect:
                case discovered:
                    return unexpectedEvent(event);
                case state_exit:
                    return true;
            }
            throw new AssertionError(event.name());
        }

        @Override
        boolean shouldPoll() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "Requesting";
        }
    }

    /**
     * One acquired pcc; tracking starts false, so a new entry holds ConnectedState at CONNECTING
     * until a refresh sees TRACKING.
     */
    private static class PccEntry {

        boolean tracking = false;

        @NonNull
        final AntPluginPcc pcc;

        PccEntry(@NonNull AntPluginPcc pcc) {
            this.pcc = pcc;
        }
    }

    /**
     * Holds one pcc per pcc class; a later result of the same class replaces and releases the
     * older one. The receivers are registered only on the pcc passed to the constructor.
     */
    private class ConnectedState extends StateBase {

        /**
         * Reads take the lock as well, and the stateHolder lock is always taken first.
         */
        @NonNull // ALWAYS lock pccsByClass while modifying this
        final Map<Class<? extends AntPluginPcc>, PccEntry> pccsByClass = new HashMap<>();

        /**
         * Starts at entry, so the packet timeout also covers a connection that never delivers a
         * packet.
         */
        long lastPacketTimeMs = TimePeriod.upTimeMs();

        public ConnectedState(@NonNull AntPluginPcc pcc) {
            this.pccsByClass.put(pcc.getClass(), new PccEntry(pcc));

            rssiReceiver.registerForRssiUpdates(pcc);
            deviceInfoReceiver.registerForDeviceInfoUpdates(pcc);
            batteryReceiver.registerForBatteryUpdates(pcc);
        }

        @NonNull
        @Override
        HardwareConnectorEnums.SensorConnectionState connectionState() {
            // CONNECTED only when every entry is tracking; one searching entry makes it
            // CONNECTING. The map is never empty, since the constructor adds one entry and no code
            // here removes any.
            synchronized (pccsByClass) {
                for (PccEntry entry : pccsByClass.values()) {
                    if (!entry.tracking) {
                        return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
                    }
                }
                return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
            }
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                // One dead or closed pcc tears down all of them before retrying.
                case pcc_closed_dead: {
                    L().e("handleEvent", event);
                    releaseAllPccs();
                    setState(new RecoveringState());
                    return true;
                }
                case pcc_searching_tracking:
                    L().i("handleEvent", event);
                    // Reads each pcc's current state instead of the one that raised the event, so
                    // every entry is brought up to date.
                    refreshTrackingStates();
                    return true;
                case request_result_ok: {
                    synchronized (pccsByClass) {
                        AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                        assert antPluginPcc != null;
                        // The new entry starts untracked, so the refresh below may move the state
                        // back to CONNECTING until it tracks.
                        PccEntry replaced = pccsByClass.put(antPluginPcc.getClass(),
                                new PccEntry(antPluginPcc));
                        if (replaced == null) {
                            L().i("handleEvent", event, "adding", pccName(antPluginPcc));
                        } else {
                            L().w("handleEvent", event, "replacing existing", pccName(antPluginPcc));
                            releasePcc(replaced.pcc);
                        }
                        refreshTrackingStates();
                        return true;
                    }
                }
                case disconnect: {
                    L().i("handleEvent", event);
                    releaseAllPccs();
                    return setState(new DisconnectedState());
                }
                case packet_processed:
                    lastPacketTimeMs = TimePeriod.upTimeMs();
                    return true;
                case poll:
                    // Example: with the last packet at 10000 ms of uptime, the first poll after
                    // 70000 ms releases everything and goes to Recovering; earlier polls just
                    // refresh tracking.
                    if (TimePeriod.upTimeHasElapsed(lastPacketTimeMs, 60000)) {
                        L().i("handleEvent packet timeout");
                        releaseAllPccs();
                        setState(new RecoveringState());
                    } else {
                        refreshTrackingStates();
                    }
                    return true;
                case connect:
                case discovered:
                    return unexpectedEvent(event);
                // A failed extra request leaves the pccs already held untouched.
                case request_result_failed:
                    return ignoreEvent(event);
                case state_exit:
                    return true;
            }
            throw new AssertionError(event.name());
        }

        @Override
        boolean shouldPoll() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "Connected";
        }

        /**
         * Releases but does not clear the map; every caller then leaves this state through
         * setState.
         */
        void releaseAllPccs() {
            L().i("releaseAccessAllPccs");
            synchronized (pccsByClass) {
                for (PccEntry pccEntry : pccsByClass.values()) {
                    releasePcc(pccEntry.pcc);
                }
            }
        }

        void refreshTrackingStates() {
            synchronized (pccsByClass) {
                // Taken before updating the flags, so a change can be detected and notified here,
                // not only through setState.
                final HardwareConnectorEnums.SensorConnectionState oldConnectionState = connectionState();

                for (PccEntry entry : pccsByClass.values()) {
                    DeviceState deviceState = entry.pcc.getCurrentDeviceState();
                    // A pcc with no state keeps its previous flag.
                    if (deviceState == null) {
                        L().e("refreshTrackingStates getCurrentDeviceState returned null",
                                pccName(entry.pcc));
                        continue;
                    }

                    switch (deviceState) {
                        case TRACKING:
                            entry.tracking = true;
                            break;
                        case SEARCHING:
                            entry.tracking = false;
                            break;
                        case DEAD:
                        case CLOSED:
                        case UNRECOGNIZED:
                            L().e("refreshTrackingStates", pccName(entry.pcc), deviceState);
                            entry.tracking = false;
                            break;
                        default:
                            break;
                    }
                }

                final HardwareConnectorEnums.SensorConnectionState connectionState = connectionState();
                // Example: A tracking and B searching is CONNECTING; once B reports TRACKING it
                // becomes CONNECTED and the observer is notified.
                if (oldConnectionState != connectionState) {
                    L().i("refreshTrackingStates", oldConnectionState, "to", connectionState);
                    notifyConnectionStateChanged(connectionState);
                }
            }
        }
    }

    /**
     * Waits a few polls with nothing acquired, then restarts discovery; entered with any pccs
     * already released.
     */
    private class RecoveringState extends StateBase {

        @NonNull
        @Override
        HardwareConnectorEnums.SensorConnectionState connectionState() {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTING;
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... args) {
            switch (event) {
                case poll: {
                    long pollCount = (long) args[0];
                    // Counts 1 to 4 just wait; at 5 it retries, and if discovery fails a fresh
                    // RecoveringState restarts the poller and the wait.
                    if (pollCount >= 5) {
                        L().i("handleEvent", event, "timeout, go to discovering");
                        if (startDiscovery()) {
                            return setState(new DiscoveringState());
                        } else {
                            L().e("handleEvent", event, "startDiscovery FAILED");
                            return setState(new RecoveringState());
                        }
                    }
                    return true;
                }
                case request_result_ok: {
                    AntPluginPcc antPluginPcc = (AntPluginPcc) args[0];
                    assert antPluginPcc != null;
                    L().e("handleEvent", event, "unexpected", pccName(antPluginPcc));
                    releasePcc(antPluginPcc);
                    return false;
                }
                case disconnect:
                    L().i("handleEvent", event);
                    return setState(new DisconnectedState());
                // The pccs were released before entering, so their closing is expected.
                case pcc_closed_dead:
                    return ignoreEvent(event);
                case request_result_failed:
                case pcc_searching_tracking:
                case packet_processed:
                case connect:
                case discovered:
                    return unexpectedEvent(event);
                case state_exit:
                    return true;
            }
            throw new AssertionError(event.name());
        }

        @Override
        boolean shouldPoll() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "Recovering";
        }
    }

    // NOT synchronized
    private void releasePcc(@NonNull final AntPluginPcc pcc) {
        // releaseAccess runs on the AsyncTask thread pool, so callers holding stateHolder or
        // pccsByClass do not wait on it; the elapsed time is logged.
        L().i(">> AsyncTask executeOnExecutor in releaseAccess", pccName(pcc));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                L().i("<< AsyncTask doInBackground in releaseAccess");
                long now = TimePeriod.upTimeMs();
                L().i(">> PCC releaseAccess", pccName(pcc));
                pcc.releaseAccess();
                L().v("releaseAccess took", TimePeriod.upTimeMs() - now, "ms");
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Class simple name for logs, or "null".
     */
    @NonNull
    private static String pccName(@Nullable AntPluginPcc pcc) {
        return pcc != null ? pcc.getClass().getSimpleName() : "null";
    }
}

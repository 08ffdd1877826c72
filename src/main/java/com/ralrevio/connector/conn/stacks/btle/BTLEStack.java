/*
 * Runs Bluetooth LE discovery and reports adapter state changes for the BTLE network type. A
 * Bluetooth state listener reports every adapter change to the observer and, when the adapter is
 * disabling, stops discovery and interrupts connected BTLE devices. refreshDiscoveryState starts
 * or stops discovery. While discovery runs, scanner and display-scanner results go through
 * onDiscoveryResult into a shared set of discovered connection params, and a periodic poller
 * pauses and resumes the scan and drops devices not seen for 20 seconds. All discovery state is
 * guarded by the discoveryState lock, and listener callbacks are posted to a main handler so they
 * run outside that lock.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.intents.BluetoothIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.conn.connections.SensorConnection;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.stacks.Stack;
import com.ralrevio.connector.listeners.discovery.DiscoveryListener;
import com.ralrevio.connector.listeners.discovery.DiscoveryResult;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.btle.BTLEChecker;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BTLEStack extends Stack {

    @NonNull
    private final static Logger LOG = new Logger("BTLEStack");

    @NonNull
    private final BTLEStackScanner.Parent scannerParent = new BTLEStackScanner.Parent() {

        @Override
        public void onDiscoveryResult(@NonNull String deviceName, @NonNull BluetoothDevice bluetoothDevice, int rssi,
                @NonNull HardwareConnectorTypes.SensorType sensorType, @Nullable BTLEAdvData advData) {
            BTLEStack.this.onDiscoveryResult(deviceName, bluetoothDevice, rssi, sensorType, advData);
        }

        @Override
        @NonNull
        public Context getContext() {
            return mContext;
        }
    };

    @NonNull
    private final RunPoller discoveryPoller = RunPoller.main(1000, "BTLEStack.Discovery", new Runnable() {

        @Override
        public void run() {

            synchronized (discoveryState) {

                // stopDiscoveryInternal clears the helper under the lock before it stops this
                // poller, so a tick can still arrive in that gap and must bail out here.
                if (discoveryState.discoveryHelper == null) {
                    LOG.e("onDiscoveryPoll unexpected poll while NOT discovering");
                    return;
                }

                // Scanning pauses on poll 18 and resumes on poll 20
                final long pollCount = discoveryPoller.getPollCount();
                // After the restart at 20 the count is reset, so the pause-and-resume cycle
                // repeats for as long as discovery runs.
                if (pollCount == 18) {
                    LOG.i("onDiscoveryPoll discovery sleeping");
                    scanner.stopDiscovery();
                } else if (pollCount == 20) {
                    final DiscoveryResult.DiscoveryResultCode discoveryResultCode = scanner.startDiscovery();
                    LOG.ie(discoveryResultCode.success(), "onDiscoveryPoll startDiscovery", discoveryResultCode);
                    discoveryPoller.resetPollCount();

                }

                // An explicit iterator is used so expired entries can be removed while the set is
                // being traversed.
                final Iterator<BTLEConnectionParams> iter = discoveryState.discoveredParams.iterator();
                while (iter.hasNext()) {
                    final BTLEConnectionParams connectionParams = iter.next();
                    assert connectionParams != null;
                    final TimeInstant lastSeen = connectionParams.getRssiTime();
                    // Params with no RSSI timestamp are never expired by this loop.
                    if (lastSeen != null) {
                        // Example: a device last heard 19 seconds ago stays; one last heard 20
                        // seconds ago is removed and reported lost.
                        if (lastSeen.getAge().asSeconds() >= 20) {
                            LOG.w("onDiscoveryPoll discovered device lost", connectionParams);
                            // RSSI is zeroed before the lost notification is posted, so a listener
                            // reading this shared params object sees 0.
                            connectionParams.setRssi(0);
                            iter.remove();
                            discoveryState.discoveryHelper.notifyDeviceLost(connectionParams);
                        }
                    }
                }
            }
        }
    });

    /**
     * Serves as the lock for everything inside it; the poller, scan callbacks, start, stop and the
     * getters all synchronize on it.
     */
    @NonNull
    private final DiscoveryState discoveryState = new DiscoveryState();

    @NonNull
    private final BluetoothIntentListener btleStateListener = new BluetoothIntentListener() {

        @Override
        protected void onBtleStateChanged(@NonNull BtleState newState, @NonNull BtleState prevState) {
            LOG.i("onBtleStateChanged from", prevState, "to", newState);

            // Only DISABLING needs action: discovery is stopped and BTLE devices are interrupted
            // while the adapter goes down. Every transition, including this one, is then reported
            // with the freshly computed hardware state.
            switch (newState) {
                case DISABLING:
                    stopDiscoveryInternal();
                    interuptAll("BTLEStack BluetoothAdapter.DISABLING");
                    break;
                default:
                    break;
            }

            mObserver.onHardwareStateChanged(BTLEStack.this, getHardwareState());
        }
    };

    @NonNull
    private final BTLEStackScanner scanner;

    @NonNull
    private final DisplayScanner btleScanListener;

    public BTLEStack(@NonNull Context context, @NonNull Observer observer) {
        super(context, observer);
        IntentFilter btleIntentFilter = new IntentFilter();
        final String action = BluetoothAdapter.ACTION_STATE_CHANGED;
        btleIntentFilter.addAction(action);
        // Stopped again in shutdown.
        btleStateListener.start(context);
        btleScanListener = new DisplayScanner() {
            @Override
            protected void onDeviceFound(@android.support.annotation.NonNull String deviceName, @android.support.annotation.NonNull BluetoothDevice bluetoothDevice) {
                // Display devices carry no real signal strength, so they are reported with a fixed
                // RSSI of -100 and no advertising data.
                BTLEStack.this.onDiscoveryResult(deviceName, bluetoothDevice, -100, HardwareConnectorTypes.SensorType.DISPLAY, null);
            }
        };
        scanner = BTLEStackScanner.create(scannerParent);
    }

    /**
     * Returns the outcome for the BTLE entry of refreshDiscoveryState; only the HARDWARE_READY
     * path actually starts scanning.
     */
    @NonNull
    private DiscoveryResult.DiscoveryResultCode startDiscoveryInternal() {

        final HardwareConnectorEnums.HardwareConnectorState hardwareState = getHardwareState();
        LOG.ie(hardwareState.ready(), "startDiscovery", hardwareState);

        final DiscoveryResult.DiscoveryResultCode rc;
        switch (hardwareState) {

            case HARDWARE_READY:
                synchronized (discoveryState) {
                    // A live helper means a session is already running, so the scanner is not
                    // started twice.
                    if (discoveryState.discoveryHelper != null) {
                        LOG.w("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
                        return DiscoveryResult.DiscoveryResultCode.DISCOVERY_ALREADY_IN_PROGRESS;
                    }
                }

                rc = scanner.startDiscovery();

                if (rc.success()) {
                    LOG.i("startDiscoveryInternal OK");

                    synchronized (discoveryState) {
                        // Each new session starts with an empty discovered set, but reportedParams
                        // is kept, so analytics fire at most once per distinct params across
                        // sessions.
                        discoveryState.discoveredParams.clear();
                        discoveryState.discoveryHelper = new DiscoveryNotifier(mObserver);

                        // Already-connected sensors are reported as discovered so listeners see
                        // them even when they are not advertising; their params are cast on the
                        // assumption that this stack only holds BTLE connections.
                        for (SensorConnection sensorConnection : getSensorConnections()) {
                            if (sensorConnection.isConnected()) {
                                final ConnectionParams params = sensorConnection.getConnectionParams();
                                discoveryState.discoveryHelper.notifyDeviceDiscovered(params);
                                discoveryState.discoveredParams.add((BTLEConnectionParams) params);
                            }
                        }
                    }
                    // With single-scan enabled the poller never runs, so the scan is never paused
                    // and devices are never expired as lost.
                    if (!Features.isEnabled(Features.Type.BTLE_SINGLE_SCAN)) {
                        discoveryPoller.start();
                    }

                    btleScanListener.start(mContext);

                } else {
                    LOG.e("startDiscoveryInternal FAILED");
                }

                break;
            case HARDWARE_NOT_ENABLED:
                rc = DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_ENABLED;
                break;

            case HARDWARE_NOT_SUPPORTED:
                rc = DiscoveryResult.DiscoveryResultCode.HARDWARE_NOT_SUPPORTED;
                break;

            default:
                throw new AssertionError("startDiscoveryInternal unexpected enum constant " + hardwareState);
        }

        return rc;
    }

    /**
     * Called from the scanner and the display scanner. A device already known is matched by
     * Bluetooth address, ignoring case, and only gets an RSSI update; an unknown device gets new
     * params and a discovery notification.
     */
    protected void onDiscoveryResult(@NonNull String deviceName, @NonNull BluetoothDevice bluetoothDevice, int rssi,
            @NonNull HardwareConnectorTypes.SensorType sensorType, @Nullable BTLEAdvData advData) {

        synchronized (discoveryState) {

            if (discoveryState.discoveryHelper != null) {

                BTLEConnectionParams foundBTLEParams = null;

                for (final BTLEConnectionParams discoveredParams : discoveryState.discoveredParams) {
                    if (bluetoothDevice.getAddress().equalsIgnoreCase(discoveredParams.getBluetoothDevice()
                            .getAddress())) {
                        foundBTLEParams = discoveredParams;
                        break;
                    }
                }

                if (foundBTLEParams != null) {
                    LOG.v("onDiscoveryResult device already found", foundBTLEParams);

                    foundBTLEParams.setRssi(rssi);
                    // Null advertising data, as sent by the display scanner, leaves any previously
                    // stored data in place.
                    if (advData != null) {
                        foundBTLEParams.setAdvData(advData);
                    }
                    discoveryState.discoveryHelper.notifyRssiChanged(foundBTLEParams);

                } else {

                    BTLEConnectionParams connectionParams =
                            new BTLEConnectionParams(deviceName, bluetoothDevice, sensorType);
                    connectionParams.setRssi(rssi);
                    if (advData != null) {
                        connectionParams.setAdvData(advData);
                    }
                    LOG.i("onDiscoveryResult new device found", connectionParams);

                    discoveryState.discoveredParams.add(connectionParams);
                    discoveryState.discoveryHelper.notifyDeviceDiscovered(connectionParams);

                    // Membership depends on BTLEConnectionParams equality, which lets one
                    // analytics event per device survive stop and restart of discovery.
                    if (!discoveryState.reportedParams.contains(connectionParams)) {
                        final ProductType productType = connectionParams.getProductType();
                        GoogleAnalytics.discoveredDevice(mContext, productType);
                        discoveryState.reportedParams.add(connectionParams);
                    }
                }
            } else {
                // Results that arrive after stop, or before start, are dropped.
                LOG.e("onDiscoveryResult not discovering");
            }
        }
    }

    /**
     * Safe to call repeatedly: the scanner is stopped only if a session was active, but the poller
     * and display scanner are stopped every time.
     */
    private void stopDiscoveryInternal() {

        LOG.i("stopDiscovery");

        boolean wasDiscovering;
        synchronized (discoveryState) {
            wasDiscovering = discoveryState.discoveryHelper != null;
            discoveryState.discoveryHelper = null;
        }

        if (wasDiscovering) {
            scanner.stopDiscovery();
        } else {
            LOG.w("stopDiscovery already stopped");
        }

        discoveryPoller.stop();
        btleScanListener.stop();
    }

    @Override
    public void shutdown() {
        LOG.i("shutdown");

        super.shutdown();

        btleStateListener.stop();
    }

    @Override
    public boolean isEnabled() {
        return getHardwareState().ready();
    }

    @Override
    @NonNull
    public HardwareConnectorTypes.NetworkType getNetworkType() {
        return HardwareConnectorTypes.NetworkType.BTLE;
    }

    @Override
    @NonNull
    public HardwareConnectorEnums.HardwareConnectorState getHardwareState() {
        // Recomputed on every call rather than cached, so callers always get the adapter's current
        // status.
        final BTLEChecker.BTLEStatus btleStatus = BTLEChecker.checkStatus(mContext);
        switch (btleStatus) {
            case BTLE_ENABLED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_READY;
            case BTLE_NOT_ENABLED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_ENABLED;
            case BTLE_NOT_SUPPORTED:
            case BT_NOT_SUPPORTED:
                return HardwareConnectorEnums.HardwareConnectorState.HARDWARE_NOT_SUPPORTED;
            default:
                throw new AssertionError("Unexpected enum constant " + btleStatus);
        }
    }

    @Override
    @NonNull
    protected Logger L() {
        return LOG;
    }

    @Override
    public boolean isDiscovering() {

        synchronized (discoveryState) {
            // A non-null helper is the single flag for an active discovery session.
            return discoveryState.discoveryHelper != null;
        }
    }

    @Override
    public void getDiscoveredConnectionParams(@NonNull Set<ConnectionParams> discoveredParams) {

        synchronized (discoveryState) {
            // Adds to the caller's set, so entries the caller already holds are kept.
            discoveredParams.addAll(discoveryState.discoveredParams);
        }
    }

    private static class DiscoveryState {
        @Nullable
        DiscoveryNotifier discoveryHelper;

        @NonNull
        final Set<BTLEConnectionParams> discoveredParams = new HashSet<BTLEConnectionParams>();

        @NonNull
        final Set<BTLEConnectionParams> reportedParams = new HashSet<BTLEConnectionParams>();
    }

    /**
     * Posts each event to a main handler, so listener callbacks run later and outside the
     * discoveryState lock.
     */
    private class DiscoveryNotifier {

        @NonNull
        private final DiscoveryListener listener;

        @NonNull
        private final Handler handler;

        public DiscoveryNotifier(@NonNull DiscoveryListener listener) {
            this.listener = listener;
            handler = Handler.main("DiscoveryHelper");
        }

        public void notifyDeviceDiscovered(final ConnectionParams params) {

            if (params == null) {
                throw new IllegalArgumentException();
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onDeviceDiscovered(params);
                }
            });
        }

        public void notifyRssiChanged(@NonNull final BTLEConnectionParams params) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    // RSSI is read when the runnable runs, not when it is posted, so the listener
                    // may see a newer value than the one that triggered the post.
                    listener.onDiscoveredDeviceRssiChanged(params, params.getRssi());
                }
            });
        }

        public void notifyDeviceLost(@NonNull final ConnectionParams params) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onDiscoveredDeviceLost(params);
                }
            });
        }
    }

    /**
     * Interrupts the devices of all BTLE sensor connections.
     */
    public void interuptAll(@NonNull String txt) {

        LOG.i("interuptAll", txt);

        final Collection<SensorConnection> sensorConnections = getSensorConnections();

        for (SensorConnection sensorConnection : sensorConnections) {
            final BaseDevice baseDevice = sensorConnection.getDevice();
            // Connections whose device is not a BTLEDevice are skipped.
            if (baseDevice instanceof BTLEDevice) {
                BTLEDevice btleDevice = (BTLEDevice) baseDevice;
                btleDevice.interupt(false, txt);
            }
        }
    }

    @Override
    public void refreshDiscoveryState(@NonNull Set<HardwareConnectorTypes.NetworkType> interested,
            @NonNull Map<HardwareConnectorTypes.NetworkType, DiscoveryResult.DiscoveryResultCode> results) {

        // A result is recorded only when BTLE is requested; when it is not, discovery is stopped
        // and no BTLE entry is added to the results map.
        if (interested.contains(HardwareConnectorTypes.NetworkType.BTLE)) {
            DiscoveryResult.DiscoveryResultCode discoveryResultCode = startDiscoveryInternal();
            results.put(HardwareConnectorTypes.NetworkType.BTLE, discoveryResultCode);

        } else {
            stopDiscoveryInternal();
        }
    }

}

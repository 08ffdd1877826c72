/*
 * Connects one Bluetooth LE peripheral, turns its characteristic data into packets and sets up
 * helper objects for the characteristics it exposes. A single BTLEGattSM does the GATT work. This
 * class reaches it through the queue methods, and it reacts to its callbacks through the
 * gattObserver field. When characteristics are discovered, notifications or indications are
 * queued, and each helper is either enabled again or created and registered. Each helper is built
 * with the shared HelperObserver, which lets it call back into this device. A ClientLock records
 * which client, if any, holds exclusive mode, where notifications are switched off for all
 * characteristics except a chosen set.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.conn.characteristics.ActivityControl_Helper;
import com.ralrevio.connector.conn.characteristics.ActivityDownload_Helper;
import com.ralrevio.connector.conn.characteristics.BaromHelper;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPS_Helper;
import com.ralrevio.connector.conn.characteristics.CPMCPW_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.Conn_Helper;
import com.ralrevio.connector.conn.characteristics.DT_Helper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.DeviceInfo_Helper;
import com.ralrevio.connector.conn.characteristics.FCP_HelperManager;
import com.ralrevio.connector.conn.characteristics.FD_Helper;
import com.ralrevio.connector.conn.characteristics.GenericCadenceHelper;
import com.ralrevio.connector.conn.characteristics.GenericGradeHelper;
import com.ralrevio.connector.conn.characteristics.GenericPowerHelper;
import com.ralrevio.connector.conn.characteristics.GenericSpeedHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.MAM_Helper;
import com.ralrevio.connector.conn.characteristics.RFLKT_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.characteristics.RunCalib_Helper;
import com.ralrevio.connector.conn.characteristics.SpinDownAdvancedHelper;
import com.ralrevio.connector.conn.characteristics.TempHelper;
import com.ralrevio.connector.conn.characteristics.WCCP_Helper;
import com.ralrevio.connector.conn.characteristics.XMotion_Helper;
import com.ralrevio.connector.conn.characteristics.bolt.BCfgHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BFitHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BNotifHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BSensorHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BShareHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWifiHelper;
import com.ralrevio.connector.conn.characteristics.bolt.BWorkoutHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEMeasurementHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEProgramNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FESensorInputHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEStateNameHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FETypeHelper;
import com.ralrevio.connector.conn.characteristics.fitequip.FEUserDataControlPointHelper;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BTLEDevice extends BaseDevice {

    /**
     * Each instance has its own logger, tagged with the connection name in the constructor, so log
     * lines from several devices can be told apart.
     */
    @NonNull
    private final Logger log;

    /**
     * One observer is shared by every helper this device creates. It is the path by which helpers
     * reach back to the device, the GATT state machine and the outer observer.
     */
    @NonNull
    private final HelperObserver helperObserver = new HelperObserver();

    /**
     * Serves as the monitor and as the holder of the exclusive-mode owner. A null clientId means
     * no client holds exclusive mode.
     */
    private final ClientLock clientLock = new ClientLock();

    private final BTLEConnectionParams btleConnectionParams;

    /**
     * Every connection, queue and RSSI operation goes through this state machine. It is created
     * once in the constructor and never replaced.
     */
    @NonNull
    private final BTLEGattSM gattStateMachine;

    /**
     * Returns whatever requestRssi reports for queuing an RSSI read. HelperObserver.sendGetRssi is
     * the only caller in this class.
     */
    private boolean isGattReady() {
        return gattStateMachine.requestRssi();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Constructor
    // ///////////////////////////////////////////////////////////////////////

    public BTLEDevice(@NonNull Context context, @NonNull BTLEConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        // The base class stores the context, the params and the observer. getContext,
        // getConnectionParams and getObserver below rely on this.
        super(context, connectionParams, observer);

        String name = connectionParams.getName();

        // The tag is built from the name, so a null name gives the text "BTLEDevice-null" rather
        // than an exception.
        this.log = new Logger("BTLEDevice-" + name);
        this.btleConnectionParams = connectionParams;

        BluetoothDevice device = connectionParams.getBluetoothDevice();
        // gattObserver is a field initializer. Java runs it after super() returns and before this
        // constructor body, so the reference passed here is already non-null.
        this.gattStateMachine = new BTLEGattSM(context, device, name, gattObserver);

        // Only one product type asks the state machine to request an MTU. Every other product type
        // keeps the state machine's default.
        if (connectionParams.getProductType() == ProductType.WAHOO_BOLT) {
            gattStateMachine.setRequestMtu(true);
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Implementation
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public void disconnect() {
        // Set when a pending action needs time on the link before disconnecting, either cancelling
        // a firmware upgrade or sending a shutdown. Both actions can set it, but a single delayed
        // disconnect is posted either way.
        boolean delayDisconnect = false;

        FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
        // A firmware helper may not exist, for example before discovery or on a device without a
        // firmware control point. The null check makes the upgrade branch optional.
        if (fcpHelper != null && fcpHelper.isFirmwareUpgradeInProgress()) {
            log.w("disconnect firware upgrade in progress, cancel and delay disconnect");

            fcpHelper.cancelFirmwareUpgrade();

            delayDisconnect = true;
        }

        // Queued RFLKT updates are dropped whether or not the disconnect is delayed, so none are
        // sent during the delay.
        RFLKT_Helper rfLktHelper = (RFLKT_Helper) getCharacteristicHelper(RFLKT_Helper.class);
        if (rfLktHelper != null) {
            rfLktHelper.clearUpdateQueue();
        }

        // The shutdown command is sent only for this one product type and only if a WCCP helper
        // was registered during discovery.
        if (getProductType() == ProductType.TIMEX_M054) {
            WCCP_Helper wccpHelper = (WCCP_Helper) getCharacteristicHelper(WCCP_Helper.class);

            if (wccpHelper != null) {
                log.w("disconnect device is timex, send shutdown and delay disconnect");
                wccpHelper.sendShutdown();

                delayDisconnect = true;
            }
        }

        log.i("disconnect delayDisconnect=", delayDisconnect);

        if (delayDisconnect) {
            log.i("disconnect delaying disconnect");

            // The delay is 10000 ms, which is 10 seconds. During that time the link stays up, so
            // the queued cancel or shutdown writes can still go out before
            // gattStateMachine.disconnect runs on the main handler.
            Handler.main("BTLEDevice-delayDisconnect").postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.i("disconnect delay complete");
                    gattStateMachine.disconnect();
                }
            }, 10000L);
        } else {
            // The immediate path, used when neither a firmware upgrade nor a shutdown was pending.
            log.i("disconnect");
            gattStateMachine.disconnect();
        }
    }

    @Override
    @NonNull
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Same value as getSensorConnectionState. Both read the state machine directly, so no copy
        // of the state is kept here.
        return gattStateMachine.getSensorConnectionState();
    }

    @Nullable
    public FirmwareChecker2 getFirmwareChecker() {
        // Returns null when no firmware helper is registered. Callers must handle that case.
        FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
        return fcpHelper != null ? fcpHelper.getFirmwareChecker() : null;
    }

    /**
     * A class-keyed lookup. It returns null until the FIRMWARE_CONTROL_POINT case in
     * onCharacteristicsDiscovered has registered the helper.
     */
    public FCP_HelperManager getFirmwareControlPointHelper() {
        return (FCP_HelperManager) getCharacteristicHelper(FCP_HelperManager.class);
    }

    /**
     * The value comes from the state machine. For the product type that requests an MTU, it may
     * change once the MTU exchange completes.
     */
    public int getMaxPacketSize() {
        return gattStateMachine.getMaxPacketSize();
    }

    public HardwareConnectorEnums.SensorConnectionState getSensorConnectionState() {
        return gattStateMachine.getSensorConnectionState();
    }

    @Override
    public void init() {
        log.i("init");

        // Connecting is asynchronous. Results arrive later through the gattObserver callbacks, not
        // as a return value here.
        gattStateMachine.connect();
        {
            // Conn_Helper is registered before any discovery runs. The discovery pass skips it
            // when disabling helpers, so it stays active for the whole connection.
            Conn_Helper helper = new Conn_Helper(helperObserver);
            registerHelper(helper);

            helper.registerCapability();
        }
    }

    /**
     * Forwarded unchanged. HelperObserver.interupt routes helper requests here, so helpers and
     * outside callers share this one path.
     */
    public void interupt(boolean cleanDiscovery, @NonNull String reason) {
        log.i("interupt cleanDiscovery=" + cleanDiscovery, reason);

        gattStateMachine.interupt(cleanDiscovery, reason);
    }

    public boolean isConnected() {
        return gattStateMachine.isConnected();
    }

    /**
     * Each queue method hands the request to the state machine and returns its result at once. The
     * result tells whether the command was queued, not whether the peripheral acted on it.
     */
    @NonNull
    public BTLEQueueResult queueRead(BTLECharacteristic.Type charType) {
        return gattStateMachine.queueRead(charType);
    }

    @NonNull
    public BTLEQueueResult queueSetNotif(BTLECharacteristic.Type charType, boolean enableNotifIndic) {
        // true maps to NOTIF and false to DISABLE. This method never asks for INDIC, unlike the
        // discovery pass, which uses INDIC for types that require indications.
        return gattStateMachine.queueSetNotif(charType, enableNotifIndic ? BTLECommandSetNotifType.NOTIF : BTLECommandSetNotifType.DISABLE);
    }

    @NonNull
    public BTLEQueueResult queueWrite(BTLECharacteristic.Type charType, byte[] data, Packet.Type packetType, int blockOffset) {
        return gattStateMachine.queueWrite(charType, data, packetType, blockOffset);
    }

    /**
     * Leaves exclusive mode and restores the notifications required for the product type.
     */
    public boolean releaseExclusiveMode(String clientId) {
        // Only the lock check and the clearing happen under the monitor. The notification changes
        // below are queued after the lock is released.
        synchronized (clientLock) {
            // Fails when nobody holds the lock or another client holds it. Example: with the lock
            // held by "a", a release by "b" reports an analytics error, returns false and leaves
            // "a" as owner.
            if (clientLock.clientId == null || !clientLock.clientId.equals(clientId)) {
                GoogleAnalytics.error(getContext(), "BTLEGatt", "releaseExclusiveMode", "Invalid client: existing", clientLock.clientId, ", requesting", clientId);
                return false;
            }
            log.i("releaseExclusiveMode", clientId);
            clientLock.clientId = null;
        }

        // Restores the notification set for this device's product type, using the same
        // requiresNotification rule as discovery. Types that need indications are not switched
        // back to INDIC here.
        ProductType productType = getBtleConnectionParams().getProductType();
        Set<BTLECharacteristic.Type> allCharacteristics = gattStateMachine.getAll();

        // First disable the ones not required for this product type...
        for (BTLECharacteristic.Type charType : allCharacteristics) {
            // Disables are queued before enables. This makes the peripheral drop unwanted streams
            // first, and the state machine runs the commands in the order they were queued.
            if (!charType.requiresNotification(productType)) {
                boolean success = queueSetNotif(charType, false).success();
                log.ve(success, "releaseExclusiveMode queueSetNotif", charType, "DISABLE", success ? "OK" : "FAILED");
            }
        }

        // ... then enable ones required for this product type
        for (BTLECharacteristic.Type charType : allCharacteristics) {
            // A failed queue attempt is only logged. The method still returns true once ownership
            // is released.
            if (charType.requiresNotification(productType)) {
                boolean success = queueSetNotif(charType, true).success();
                log.ve(success, "releaseExclusiveMode queueSetNotif", charType, "ENABLE", success ? "OK" : "FAILED");
            }
        }

        return true;
    }

    /**
     * Exclusive mode disables notifications on all characteristics except the requested ones.
     */
    public boolean requestExclusiveMode(String clientId, BTLECharacteristic.Type... allowedCharacteristics) {
        // Takes ownership atomically. A second client is refused until the owner calls
        // releaseExclusiveMode with the same id.
        synchronized (clientLock) {
            if (clientLock.clientId != null) {
                // Re-entry by the current owner returns true without queuing the notification
                // changes again.
                if (clientLock.clientId.equals(clientId)) {
                    log.w("requestExclusiveMode", clientId, "already exclusive");
                    return true;
                } else {
                    log.e("requestExclusiveMode cannot enter", clientId, "busy with", clientLock.clientId);
                    return false;
                }
            } else {
                log.i("requestExclusiveMode", clientId);
                clientLock.clientId = clientId;
            }
        }

        // Called with no allowed characteristics, the list is empty, so every known characteristic
        // is disabled and none is enabled.
        List<BTLECharacteristic.Type> exclusive = Arrays.asList(allowedCharacteristics);
        Set<BTLECharacteristic.Type> allCharacteristics = gattStateMachine.getAll();

        // First disable the ones not requested...
        for (BTLECharacteristic.Type charType : allCharacteristics) {
            // Example: known characteristics {A, B, C} with B allowed. The first loop queues
            // DISABLE for A and C, and the second loop queues NOTIF for B.
            if (!exclusive.contains(charType)) {
                boolean success = queueSetNotif(charType, false).success();
                log.ve(success, "requestExclusiveMode queueSetNotif", charType, "DISABLE", success ? "OK" : "FAILED");
            }
        }

        // ... then enable the requested ones
        for (BTLECharacteristic.Type charType : allCharacteristics) {
            if (exclusive.contains(charType)) {
                boolean success = queueSetNotif(charType, true).success();
                log.ve(success, "requestExclusiveMode queueSetNotif", charType, "ENABLE", success ? "OK" : "FAILED");
            }
        }

        // Always true once ownership is granted, even if some of the queued changes failed.
        return true;
    }

    @Override
    public String toString() {
        return "BTLEDevice [name=" + getName() + ", addr=" + getConnectionParams().getId() + "]";
    }

    // ///////////////////////////////////////////////////////////////////////
    // Implementation
    // ///////////////////////////////////////////////////////////////////////

    @Override
    @NonNull
    protected Logger L() {
        // The base class uses this logger, so its messages carry the same per-device tag.
        return log;
    }

    /**
     * Package-private access to the typed params. The base class holds the same object as its
     * general connection params.
     */
    BTLEConnectionParams getBtleConnectionParams() {
        return btleConnectionParams;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Inner Classes
    // ///////////////////////////////////////////////////////////////////////

    private class HelperObserver implements CharacteristicHelper.Observer, Conn_Helper.Observer, FCP_HelperManager.Observer {

        /**
         * Returns the outer instance. Helpers use it to reach device methods that this interface
         * does not expose.
         */
        @Override
        @NonNull
        public BTLEDevice getBtleDevice() {
            return BTLEDevice.this;
        }

        @Override
        public int getMaxPacketSize() {
            // Reads the current value from the state machine on every call, so helpers see changes
            // made after they were created.
            return gattStateMachine.getMaxPacketSize();
        }

        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return BTLEDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        @NonNull
        public ProductType getProductType() {
            return BTLEDevice.this.getProductType();
        }

        @Override
        public void interupt(boolean cleanDiscovery, String reason) {
            BTLEDevice.this.interupt(cleanDiscovery, reason);
        }

        @Override
        public boolean isConnected() {
            return BTLEDevice.this.isConnected();
        }

        @Override
        public void onFirmwareUpgradeRequired(String currentVersion, String newVersion) {
            // Upgrade and capability events from helpers are passed on to the outer observer with
            // this device as the source.
            getObserver().onFirmwareUpdateRequired(BTLEDevice.this, currentVersion, newVersion);
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            getObserver().onNewCapabilityDetected(BTLEDevice.this, capabilityType);
        }

        @Override
        public boolean sendGetRssi() {
            // Reports the result of queuing an RSSI read through isGattReady.
            return getBtleDevice().isGattReady();
        }
    }

    /**
     * Receives every callback from the state machine. It turns raw data into packets and builds or
     * re-enables helpers after discovery.
     */
    @NonNull
    private final BTLEGattSM.Observer gattObserver = new BTLEGattSM.Observer() {


        @Override
        public void onCharacteristicChanged(@NonNull BTLECharacteristic.Type charType, @NonNull byte[] data) {
            // Notified values take the same decode path as successful reads.
            processData(charType, data);
        }

        @Override
        public void onCharacteristicRead(@NonNull BTLECharacteristic.Type charType, boolean success, @Nullable byte[] data) {
            // A failed read is logged at verbose level only. A successful read that carries no
            // data is logged as an error. Neither case reaches processData.
            if (!success) {
                log.v("onCharacteristicRead", charType, "FAILED");
            } else if (data == null) {
                log.e("onCharacteristicRead", charType, "no data");
            } else {
                processData(charType, data);
            }
        }

        @Override
        public void onCharacteristicWrite(@NonNull BTLECharacteristic.Type charType, boolean success) {}

        @Override
        public void onConnectedPoll(long connectedTimeSec) {
            // Runs once per connection, at exactly 5 seconds. Polls at any other time do nothing,
            // so the automatic reads are not repeated.
            if (connectedTimeSec == 5) {
                log.v("onConnectedPoll", connectedTimeSec, "queue auto read commands");

                // Queues one read for each readable characteristic. The results return through
                // onCharacteristicRead and are decoded like notifications.
                for (BTLECharacteristic.Type readableCharType : gattStateMachine.getReadable()) {
                    gattStateMachine.queueRead(readableCharType);
                }

                gattStateMachine.requestRssi();
            }
        }

        @Override
        public void onSetNotifResult(@NonNull BTLECharacteristic.Type charType, boolean success) {}

        @Override
        public void onDeviceConnectionStateChanged(HardwareConnectorEnums.SensorConnectionState sensorConnectionState) {
            log.d("<< onDeviceConnectionStateChanged", sensorConnectionState);

            // Helpers learn of the new state before the outer observer, so they have updated by
            // the time it reacts.
            for (CharacteristicHelper helper : mHelpers.values()) {
                helper.onDeviceConnectionStateChanged(sensorConnectionState);
            }

            getObserver().onDeviceConnectionStateChanged(BTLEDevice.this, sensorConnectionState);

            // The connection is recorded in analytics only for connected states, once per callback
            // that reports one.
            if (sensorConnectionState.isConnected()) {
                GoogleAnalytics.btConnected(getContext(), getProductType());
            }
        }

        @Override
        public void onDeviceError(@NonNull HardwareConnectorEnums.SensorConnectionError connectionError) {
            log.w("<< onDeviceError", connectionError);

            getObserver().onDeviceError(BTLEDevice.this, connectionError);
        }

        private boolean isLegacyCpmmDevice() {
            boolean legacyFormat = false;

            // Without a firmware helper the method falls back to false, which means standard
            // decoding.
            FCP_HelperManager fcpHelper = (FCP_HelperManager) getCharacteristicHelper(FCP_HelperManager.class);
            if (fcpHelper != null) {
                legacyFormat = fcpHelper.isLegacyCpmmDevice();
            } else {
                log.w("isLegacyCpmmDevice FCP_HelperManager not found, use standard CPMM decoding");
            }

            return legacyFormat;
        }

        // Builds one Packet from the characteristic and the bytes, then hands it to processPacket
        // in the base class. Bytes that cannot be decoded are logged and dropped.
        private void processData(@NonNull BTLECharacteristic.Type charType, @NonNull byte[] data) {
            Packet packet = null;

            // Only the cycling power measurement needs the legacy flag, which the firmware helper
            // provides. Every other type is decoded by type alone.
            if (charType == BTLECharacteristic.Type.CYC_POWER_METER_MEASUREMENT) {
                packet = Packet.create_CPMM_Packet(data, isLegacyCpmmDevice());
            } else {
                packet = Packet.create(charType, data);
            }

            // A null packet means Packet.create could not decode the bytes. The raw array is
            // logged so the payload can be inspected.
            if (packet != null) {
                log.v("Packet.create", charType, packet, Arrays.toString(data));
                handlePacket(packet);
            } else {
                log.e("Packet.create FAILED", charType, Arrays.toString(data));
            }
        }

        public void handlePacket(Packet packet) {
            processPacket(packet);
        }

        @Override
        public void onReadRemoteRssi(int rssi) {
            log.d("<< onReadRemoteRssi", rssi);

            // The last RSSI is kept in the shared connection params before Conn_Helper is told, if
            // one is registered.
            getConnectionParams().setRssi(rssi);

            Conn_Helper connHelper = (Conn_Helper) getCharacteristicHelper(Conn_Helper.class);

            if (connHelper != null) {
                connHelper.onRssi(rssi);
            }
        }

        // Runs after each discovery, possibly more than once per device. Helpers already
        // registered are reused and enabled rather than created again.
        @Override
        public void onCharacteristicsDiscovered(@NonNull Set<BTLECharacteristic.Type> charTypes) {
            log.d("<< onCharacteristicsDiscovered", charTypes.size());

            for (BTLECharacteristic.Type charType : charTypes) {
                // Indication takes priority over notification. A type that needs neither gets no
                // command queued.
                if (charType.requiresIndicate()) {
                    gattStateMachine.queueSetNotif(charType, BTLECommandSetNotifType.INDIC);
                } else if (charType.requiresNotification(getProductType())) {
                    gattStateMachine.queueSetNotif(charType, BTLECommandSetNotifType.NOTIF);
                }
            }

            Context context = getContext();

            // Disable all helpers except Conn_Helper; the discovered ones are enabled again below
            Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = mHelpers;
            // helpers is the live map, so a helper created earlier in this same call is found by a
            // later lookup and only enabled again.
            for (CharacteristicHelper helper : helpers.values()) {
                // Helpers whose characteristics are gone after a new discovery stay disabled. Only
                // the blocks and cases below that match a discovered type enable them again.
                if (!(helper instanceof Conn_Helper)) {
                    helper.disable();
                }
            }

            {
                boolean hasDisplayControlPoint = charTypes.contains(BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
                boolean hasDataTransferControlPoint = charTypes.contains(BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT);

                // The RFLKT helper needs both control points. With only one present, a warning is
                // logged and no helper is touched.
                if (hasDisplayControlPoint && hasDataTransferControlPoint) {
                    RFLKT_Helper helper = (RFLKT_Helper) helpers.get(RFLKT_Helper.class);
                    if (helper != null) {
                        log.i("onCharacteristicsDiscovered special RFLKT helper already exists");
                        helper.enable();
                    } else {
                        log.i("onCharacteristicsDiscovered special RFLKT helper created");
                        helper = new RFLKT_Helper(helperObserver, BTLECharacteristic.Type.DISPLAY_CONTROL_POINT,
                                        BTLECharacteristic.Type.DATA_TRANSFER_CONTROL_POINT, context);
                        registerHelper(helper);
                    }
                } else if (hasDisplayControlPoint || hasDataTransferControlPoint) {
                    log.w("onCharacteristicsDiscovered insufficient characteristics for RFLKT", hasDisplayControlPoint, hasDataTransferControlPoint);
                }
            }

            {
                boolean hasBatteryLevel = charTypes.contains(BTLECharacteristic.Type.BATTERY_LEVEL);
                boolean hasBatteryLevelState = charTypes.contains(BTLECharacteristic.Type.BATTERY_LEVEL_STATE);
                boolean hasBatteryPowerState = charTypes.contains(BTLECharacteristic.Type.BATTERY_POWER_STATE);

                // Any one of the three battery characteristics is enough. The helper is always
                // given all three types and the state machine, whether or not each type was
                // discovered.
                if (hasBatteryLevel || hasBatteryLevelState || hasBatteryPowerState) {
                    Batt_Helper helper = (Batt_Helper) helpers.get(Batt_Helper.class);
                    if (helper != null) {
                        log.i("onCharacteristicsDiscovered special battery helper already exists");
                        helper.enable();
                    } else {
                        log.i("onCharacteristicsDiscovered special battery helper created");
                        helper = new Batt_Helper(helperObserver, BTLECharacteristic.Type.BATTERY_LEVEL,
                                        BTLECharacteristic.Type.BATTERY_LEVEL_STATE, BTLECharacteristic.Type.BATTERY_POWER_STATE, gattStateMachine);
                        registerHelper(helper);
                    }
                }
            }

            {
                // The device info helper is enabled or created on every discovery, whatever
                // characteristics were found.
                DeviceInfo_Helper helper = (DeviceInfo_Helper) helpers.get(DeviceInfo_Helper.class);
                if (helper != null) {
                    log.i("onCharacteristicsDiscovered special device info helper already exists");
                    helper.enable();
                } else {
                    log.i("onCharacteristicsDiscovered special device info helper created");
                    String addr = getConnectionParams().getId();
                    helper = new DeviceInfo_Helper(getContext(), addr, helperObserver, BTLEDevice.this);
                    registerHelper(helper);
                }
            }

            {
                boolean hasNordicDfuControlPoint = charTypes.contains(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT);
                boolean hasNordicDfuPacket = charTypes.contains(BTLECharacteristic.Type.NORDIC_DFU_PACKET);
                // Both DFU characteristics must be present. The firmware helper looked up here is
                // registered by the FIRMWARE_CONTROL_POINT case in the loop below, which runs
                // after this block in the same call, so only a helper registered before this call
                // is found.
                if (hasNordicDfuControlPoint && hasNordicDfuPacket) {
                    // If no firmware helper is found, the outer observer gets
                    // BTLE_UNEXPECTED_DFU_DEVICE through onDeviceError, and the DFU
                    // characteristics are not attached.
                    FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
                    if (fcpHelper != null) {
                        fcpHelper.setNordicDfuCharacteristic(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT, BTLECharacteristic.Type.NORDIC_DFU_PACKET);
                    } else {
                        log.e("onCharacteristicsDiscovered nordic dfu characteristics recieved, but no firmware helper found");
                        getObserver().onDeviceError(BTLEDevice.this, HardwareConnectorEnums.SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
                    }
                } else if (hasNordicDfuControlPoint || hasNordicDfuPacket) {
                    log.e("onCharacteristicsDiscovered only one nordic dfu characteristic received", hasNordicDfuControlPoint, hasNordicDfuPacket);
                }
            }

            {
                boolean hasWahooDfuControlPoint = charTypes.contains(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT);
                boolean hasWahooDfuPacket = charTypes.contains(BTLECharacteristic.Type.WAHOO_DFU_PACKET);
                // Works like the block above for the second pair of DFU characteristics. It has
                // the same dependence on an already registered firmware helper and the same error
                // when none is found.
                if (hasWahooDfuPacket && hasWahooDfuControlPoint) {
                    FCP_HelperManager fcpHelper = getFirmwareControlPointHelper();
                    if (fcpHelper != null) {
                        fcpHelper.setWahooDfuCharacteristic(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT, BTLECharacteristic.Type.WAHOO_DFU_PACKET);
                    } else {
                        log.e("onCharacteristicsDiscovered wahoo dfu characteristics recieved, but no firmware helper found");
                        getObserver().onDeviceError(BTLEDevice.this, HardwareConnectorEnums.SensorConnectionError.BTLE_UNEXPECTED_DFU_DEVICE);
                    }
                } else if (hasWahooDfuControlPoint || hasWahooDfuPacket) {
                    log.e("onCharacteristicsDiscovered only one wahoo dfu characteristic received", hasWahooDfuControlPoint, hasWahooDfuPacket);
                }
            }

            {
                boolean hasFirmwareControlPoint = charTypes.contains(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
                boolean hasFirmwareDebug = charTypes.contains(BTLECharacteristic.Type.FIRMWARE_DEBUG);

                // The FD helper needs both the firmware control point and the debug
                // characteristic. The FCP helper, created in the loop below, needs only the
                // control point.
                if (hasFirmwareControlPoint && hasFirmwareDebug) {
                    FD_Helper helper = (FD_Helper) helpers.get(FD_Helper.class);
                    if (helper != null) {
                        log.i("onCharacteristicsDiscovered special FD_Helper already exists");
                        helper.enable();
                    } else {
                        log.i("onCharacteristicsDiscovered special FD_Helper created");
                        helper = new FD_Helper(helperObserver, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT,
                                        BTLECharacteristic.Type.FIRMWARE_DEBUG);
                        registerHelper(helper);
                    }
                }
            }

            // Each discovered type enables or creates its helpers by class. Because lookups are by
            // class, one helper serves every case that maps to it.
            for (BTLECharacteristic.Type charType : charTypes) {

                switch (charType) {

                    case CYC_POWER_METER_MEASUREMENT: {
                        CPMM_Helper helper = (CPMM_Helper) helpers.get(CPMM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CPMM_Helper(helperObserver);
                            registerHelper(helper);
                        }

                        break;
                    }
                    case CYC_POWER_METER_CONTROL_POINT: {
                        CPMCPS_Helper helper = (CPMCPS_Helper) helpers.get(CPMCPS_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CPMCPS_Helper(helperObserver, BTLECharacteristic.Type.CYC_POWER_METER_CONTROL_POINT);
                            registerHelper(helper);
                        }

                        break;
                    }

                    // One Wahoo control point characteristic feeds two helpers. Both are enabled
                    // or created together.
                    case CYC_POWER_METER_WAHOO_CONTROL_POINT: {
                        CPMCPW_Helper cpmcpwHelper = (CPMCPW_Helper) helpers.get(CPMCPW_Helper.class);
                        if (cpmcpwHelper != null) {
                            cpmcpwHelper.enable();
                        } else {
                            cpmcpwHelper = new CPMCPW_Helper(helperObserver, context);
                            registerHelper(cpmcpwHelper);
                        }

                        // The spin-down helper is keyed on the same control point characteristic
                        // as CPMCPW_Helper.
                        SpinDownAdvancedHelper spinDownAdvancedHelper = (SpinDownAdvancedHelper) helpers.get(SpinDownAdvancedHelper.class);
                        if (spinDownAdvancedHelper != null) {
                            spinDownAdvancedHelper.enable();
                        } else {
                            spinDownAdvancedHelper = new SpinDownAdvancedHelper(helperObserver, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
                            registerHelper(spinDownAdvancedHelper);
                        }

                        break;
                    }

                    case CYC_SPEED_CADENCE_MEASUREMENT: {
                        CSCM_Helper helper = (CSCM_Helper) helpers.get(CSCM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new CSCM_Helper(helperObserver);
                            registerHelper(helper);
                        }

                        break;
                    }

                    case FIRMWARE_CONTROL_POINT: {
                        FCP_HelperManager helper = (FCP_HelperManager) helpers.get(FCP_HelperManager.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FCP_HelperManager(helperObserver, BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, context);
                            registerHelper(helper);
                        }

                        break;
                    }

                    case HEARTRATE_MEASUREMENT: {
                        HRM_Helper helper = (HRM_Helper) helpers.get(HRM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new HRM_Helper(helperObserver);
                            registerHelper(helper);
                        }

                        break;
                    }

                    // Both motion types map to the same three helpers; the second case finds the
                    // ones the first registered.
                    case MOTION_ANALYSIS_MEASUREMENT:
                    case TICKRX_MOTION_ANALYSIS_CUMULATIVE: {

                        MAM_Helper mamHelper = (MAM_Helper) helpers.get(MAM_Helper.class);
                        if (mamHelper != null) {
                            mamHelper.enable();
                        } else {
                            mamHelper = new MAM_Helper(context, helperObserver);
                            registerHelper(mamHelper);
                        }
                        DT_Helper dtHelper = (DT_Helper) helpers.get(DT_Helper.class);
                        if (dtHelper != null) {
                            dtHelper.enable();
                        } else {
                            dtHelper = new DT_Helper(helperObserver);
                            registerHelper(dtHelper);
                        }
                        XMotion_Helper xmotionHelper = (XMotion_Helper) helpers.get(XMotion_Helper.class);
                        if (xmotionHelper != null) {
                            xmotionHelper.enable();
                        } else {
                            xmotionHelper = new XMotion_Helper(helperObserver);
                            registerHelper(xmotionHelper);
                        }
                        break;
                    }

                    case RUN_SPEED_CADENCE_MEASUREMENT: {
                        RSCM_Helper helper = (RSCM_Helper) helpers.get(RSCM_Helper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new RSCM_Helper(helperObserver);
                            registerHelper(helper);
                        }

                        break;
                    }

                    // Three helpers share the same control point characteristic. Each is looked up
                    // and enabled or created independently.
                    case TICKRX_CONTROL_POINT: {

                        ActivityDownload_Helper dlHelper = (ActivityDownload_Helper) helpers.get(ActivityDownload_Helper.class);
                        if (dlHelper != null) {
                            dlHelper.enable();
                        } else {
                            dlHelper = new ActivityDownload_Helper(helperObserver, BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
                            registerHelper(dlHelper);
                        }
                        RunCalib_Helper calibHelper = (RunCalib_Helper) helpers.get(RunCalib_Helper.class);
                        if (calibHelper != null) {
                            calibHelper.enable();
                        } else {
                            calibHelper = new RunCalib_Helper(context, helperObserver, BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
                            registerHelper(calibHelper);
                        }
                        ActivityControl_Helper activityCHelper = (ActivityControl_Helper) helpers.get(ActivityControl_Helper.class);
                        if (activityCHelper != null) {
                            activityCHelper.enable();
                        } else {
                            activityCHelper = new ActivityControl_Helper(helperObserver, BTLECharacteristic.Type.TICKRX_CONTROL_POINT);
                            registerHelper(activityCHelper);
                        }
                        break;
                    }

                    // The disconnect method finds this helper by class when it sends the shutdown
                    // command.
                    case WAHOO_CONNECTION_CONTROL_POINT: {
                        WCCP_Helper wahooConnHelper = (WCCP_Helper) helpers.get(WCCP_Helper.class);
                        if (wahooConnHelper != null) {
                            wahooConnHelper.enable();
                        } else {
                            wahooConnHelper = new WCCP_Helper(helperObserver, BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);
                            registerHelper(wahooConnHelper);
                        }

                        break;
                    }

                    // One environmental characteristic feeds three helpers: DWE, barometer and
                    // temperature.
                    case DISPLAY_WAHOO_ENVIRONMENTAL: {

                        DWE_Helper dweHelper = (DWE_Helper) helpers.get(DWE_Helper.class);
                        if (dweHelper != null) {
                            dweHelper.enable();
                        } else {
                            dweHelper = new DWE_Helper(context, helperObserver);
                            registerHelper(dweHelper);
                        }

                        BaromHelper baromHelper = (BaromHelper) helpers.get(BaromHelper.class);
                        if (baromHelper != null) {
                            baromHelper.enable();
                        } else {
                            baromHelper = new BaromHelper(helperObserver);
                            registerHelper(baromHelper);
                        }

                        TempHelper tempHelper = (TempHelper) helpers.get(TempHelper.class);
                        if (tempHelper != null) {
                            tempHelper.enable();
                        } else {
                            tempHelper = new TempHelper(helperObserver);
                            registerHelper(tempHelper);
                        }
                        break;
                    }

                    case BOLT_WIFI: {
                        BWifiHelper helper = (BWifiHelper) helpers.get(BWifiHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BWifiHelper(helperObserver, BTLECharacteristic.Type.BOLT_WIFI);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_SENSOR: {
                        BSensorHelper helper = (BSensorHelper) helpers.get(BSensorHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BSensorHelper(helperObserver, BTLECharacteristic.Type.BOLT_SENSOR);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case BOLT_CFG: {
                        BCfgHelper helper = (BCfgHelper) helpers.get(BCfgHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BCfgHelper(helperObserver, BTLECharacteristic.Type.BOLT_CFG);
                            registerHelper(helper);
                        }
                        break;
                    }
                    case BOLT_SHARE: {
                        BShareHelper helper = (BShareHelper) helpers.get(BShareHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BShareHelper(helperObserver, BTLECharacteristic.Type.BOLT_SHARE);
                            registerHelper(helper);
                        }
                        break;
                    }
                    case BOLT_WORKOUT: {
                        BWorkoutHelper helper = (BWorkoutHelper) helpers.get(BWorkoutHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BWorkoutHelper(helperObserver, BTLECharacteristic.Type.BOLT_WORKOUT);
                            registerHelper(helper);
                        }
                        break;
                    }
                    case BOLT_FIT: {
                        BFitHelper helper = (BFitHelper) helpers.get(BFitHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BFitHelper(helperObserver, BTLECharacteristic.Type.BOLT_FIT);
                            registerHelper(helper);
                        }
                        break;
                    }
                    case BOLT_NOTIF: {
                        BNotifHelper helper = (BNotifHelper) helpers.get(BNotifHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new BNotifHelper(helperObserver, BTLECharacteristic.Type.BOLT_NOTIF);
                            registerHelper(helper);
                        }
                        break;
                    }

                    // One measurement characteristic feeds six helpers. The generic speed, power,
                    // cadence and grade helpers are created only through this case.
                    case GYMCONN_FE_MEASUREMENT: {
                        FEMeasurementHelper helper = (FEMeasurementHelper) helpers.get(FEMeasurementHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEMeasurementHelper(helperObserver);
                            registerHelper(helper);
                        }
                        // HRM_Helper is also created by the HEARTRATE_MEASUREMENT case; whichever
                        // case runs second finds it registered.
                        HRM_Helper helper2 = (HRM_Helper) helpers.get(HRM_Helper.class);
                        if (helper2 != null) {
                            helper2.enable();
                        } else {
                            helper2 = new HRM_Helper(helperObserver);
                            registerHelper(helper2);
                        }
                        GenericSpeedHelper helper3 = (GenericSpeedHelper) helpers.get(GenericSpeedHelper.class);
                        if (helper3 != null) {
                            helper3.enable();
                        } else {
                            helper3 = new GenericSpeedHelper(helperObserver);
                            registerHelper(helper3);
                        }
                        GenericPowerHelper helper4 = (GenericPowerHelper) helpers.get(GenericPowerHelper.class);
                        if (helper4 != null) {
                            helper4.enable();
                        } else {
                            helper4 = new GenericPowerHelper(helperObserver);
                            registerHelper(helper4);
                        }
                        GenericCadenceHelper helper5 = (GenericCadenceHelper) helpers.get(GenericCadenceHelper.class);
                        if (helper5 != null) {
                            helper5.enable();
                        } else {
                            helper5 = new GenericCadenceHelper(helperObserver);
                            registerHelper(helper5);
                        }
                        GenericGradeHelper helper6 = (GenericGradeHelper) helpers.get(GenericGradeHelper.class);
                        if (helper6 != null) {
                            helper6.enable();
                        } else {
                            helper6 = new GenericGradeHelper(helperObserver);
                            registerHelper(helper6);
                        }
                        break;
                    }

                    case GYMCONN_FE_STATE: {
                        FEStateHelper helper = (FEStateHelper) helpers.get(FEStateHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEStateHelper(helperObserver, BTLECharacteristic.Type.GYMCONN_FE_STATE);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case GYMCONN_FE_STATE_NAME: {
                        FEStateNameHelper helper = (FEStateNameHelper) helpers.get(FEStateNameHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEStateNameHelper(helperObserver, BTLECharacteristic.Type.GYMCONN_FE_STATE_NAME);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case GYMCONN_FE_TYPE: {
                        FETypeHelper helper = (FETypeHelper) helpers.get(FETypeHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FETypeHelper(helperObserver, BTLECharacteristic.Type.GYMCONN_FE_TYPE);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case GYMCONN_FE_PROGRAM_NAME: {
                        FEProgramNameHelper helper = (FEProgramNameHelper) helpers.get(FEProgramNameHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEProgramNameHelper(helperObserver, BTLECharacteristic.Type.GYMCONN_FE_PROGRAM_NAME);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case GYMCONN_FE_SENSOR_MEASUREMENT_INPUT: {
                        FESensorInputHelper helper = (FESensorInputHelper) helpers.get(FESensorInputHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FESensorInputHelper(helperObserver, BTLECharacteristic.Type.GYMCONN_FE_SENSOR_MEASUREMENT_INPUT);
                            registerHelper(helper);
                        }
                        break;
                    }

                    case GYMCONN_FE_USER_DATA_CONTROL_POINT: {
                        FEUserDataControlPointHelper helper = (FEUserDataControlPointHelper) helpers.get(FEUserDataControlPointHelper.class);
                        if (helper != null) {
                            helper.enable();
                        } else {
                            helper = new FEUserDataControlPointHelper(helperObserver, BTLECharacteristic.Type.GYMCONN_FE_USER_DATA_CONTROL_POINT);
                            registerHelper(helper);
                        }
                        break;
                    }
                    // Discovered types with no case here get no helper. Their notifications or
                    // indications may still have been queued above.
                    default:
                        break;
                }
            }

        }
    };

    /**
     * A plain holder. All reads and writes of clientId happen inside synchronized blocks on the
     * instance itself.
     */
    private class ClientLock {
        String clientId = null;
    }

}

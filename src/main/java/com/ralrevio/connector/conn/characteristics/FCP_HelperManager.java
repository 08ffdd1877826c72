/*
 * Manages the firmware control point characteristic. It collects the device-info and
 * firmware-revision responses, uses them to choose one generation-specific FCP_Helper worker, and
 * forwards upgrade, progress and DFU-characteristic calls to that worker. processPacket is the
 * main path: under the firmwareState lock it stores the response, records the component version
 * and may create the worker; outside the lock it passes the packet to the worker and, if feature
 * flags allow, runs the firmware check. After connection a poller keeps re-sending the device-info
 * request until a response is stored. Version and upgrade-required events reach listeners and the
 * observer through posts to mCallbackHandler.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareVersion;
import com.ralrevio.connector.capabilities.SensorComponent;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.firmware.FirmwareChecker2;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_BootloadVersionPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.Features;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Only the FIRMWARE_CONTROL_POINT characteristic is accepted. Until processPacket has chosen a
 * worker, the worker-backed queries answer -1, null, false or NOT_READY.
 */
public class FCP_HelperManager extends ControlPointHelper implements FirmwareUpgrade, FirmwareVersion {

    private static final Logger LOG = new Logger("FCP_HelperManager");

    /**
     * Besides the base observer callbacks, the owner receives upgrade-required notices from the
     * checker and interrupt requests, which workers relay through helperObserver.
     */
    public interface Observer extends ControlPointHelper.Observer {

        void onFirmwareUpgradeRequired(String currentVersion, String recommendedVersion);

        void interupt(boolean cleanDiscovery, String reason);
    }

    /**
     * Holds all mutable firmware data and is guarded by synchronizing on this instance itself.
     * Each field stays null or false until the matching packet has been stored.
     */
    private static class FirmwareState {

        @Nullable
        FirmwareRevisionPacket firmwareRevisionPacket;

        @Nullable
        FCPR_ReadDeviceInfoPacket deviceInfoPacket;

        /**
         * Set at most once per manager, in processPacket and only while it is still null; nothing
         * in this class resets it.
         */
        @Nullable
        FCP_Helper worker;

        /**
         * Only SINGLE_COMPONENT_SYSTEM is written here, from each firmware revision packet, and
         * the map is never cleared.
         */
        @NonNull
        final Map<SensorComponent, String> firmwareVersions = new HashMap<SensorComponent, String>();

        /**
         * Recomputed from the product type and revision name on every firmware revision packet.
         */
        boolean legacyCpmmDevice = false;
    }

    @NonNull
    private final Context context;

    @NonNull
    private final Observer managerObserver;

    /**
     * Started in onDeviceConnected. On each run it re-sends the device-info request while no
     * device-info response is stored and the device is connected. Once either condition fails it
     * stops itself, so a stored response or a disconnect ends the polling.
     */
    @NonNull
    private final RunPoller deviceInfoPoller = RunPoller.main(5000, "FCP_HelperManager.DeviceInfo", new Runnable() {

        @Override
        public void run() {
            final boolean needsDeviceInfo;
            // The flag is read under the lock, but the request is written after the lock is
            // released, so the write never happens while firmwareState is held.
            synchronized (firmwareState) {
                needsDeviceInfo = (firmwareState.deviceInfoPacket == null);
            }

            if (needsDeviceInfo && getObserver().isConnected()) {
                sendDeviceInfoRequest();
            } else {
                deviceInfoPoller.stop();
            }
        }
    });

    @NonNull
    private final FirmwareChecker2 firmwareChecker;

    /**
     * Given to every worker. Each call delegates to managerObserver, except
     * getFirmwareUpgradeListeners, which returns this manager's own live set so that listeners
     * added here reach whichever worker is chosen.
     */
    @NonNull
    private final FCP_Helper.Observer helperObserver = new FCP_Helper.Observer() {

        @NonNull
        @Override
        public BTLEDevice getBtleDevice() {
            return managerObserver.getBtleDevice();
        }

        @Override
        public int getMaxPacketSize() {
            return managerObserver.getMaxPacketSize();
        }

        @Override
        public Capability getCurrentCapability(@NonNull Capability.CapabilityType capabilityType) {
            return managerObserver.getCurrentCapability(capabilityType);
        }

        @NonNull
        @Override
        public Collection<FirmwareUpgrade.Listener> getFirmwareUpgradeListeners() {
            return firmwareUpgradeListeners;
        }

        @NonNull
        @Override
        public ProductType getProductType() {
            return managerObserver.getProductType();
        }

        @Override
        public void interupt(boolean cleanDiscovery, @NonNull String reason) {
            managerObserver.interupt(cleanDiscovery, reason);
        }

        @Override
        public boolean isConnected() {
            return managerObserver.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(@NonNull Capability.CapabilityType capabilityType) {
            managerObserver.onNewCapabilityDetected(capabilityType);
        }
    };

    @NonNull
    private final CopyOnWriteArraySet<FirmwareUpgrade.Listener> firmwareUpgradeListeners = new CopyOnWriteArraySet<FirmwareUpgrade.Listener>();

    @NonNull
    private final CopyOnWriteArraySet<FirmwareVersion.Listener> firmwareVersionListeners = new CopyOnWriteArraySet<FirmwareVersion.Listener>();

    @NonNull
    private final FirmwareState firmwareState = new FirmwareState();

    /**
     * The check runs after super, so the base constructor has already received the characteristic
     * before a wrong type throws IllegalArgumentException.
     */
    public FCP_HelperManager(@NonNull Observer observer, @NonNull BTLECharacteristic.Type ch, @NonNull Context context) {
        super(observer, ch);

        if (!ch.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new IllegalArgumentException("BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT expected");
        }

        this.context = context;
        this.managerObserver = observer;

        // The checker's upgrade-required callback goes two ways: it is posted to managerObserver
        // on the callback handler, and it is sent separately to the FirmwareVersion listeners.
        firmwareChecker = new FirmwareChecker2(context, managerObserver.getProductType()) {

            @Override
            protected void onFirmwareUpdateRequired(final String currentVersion, final String recommendedVersion) {
                FCP_HelperManager.this.mCallbackHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        managerObserver.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                    }
                });

                notifyFirmwareUpgradeRequired(currentVersion, recommendedVersion);
            }
        };
    }

    @Override
    public void addListener(FirmwareUpgrade.Listener listener) {
        firmwareUpgradeListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull FirmwareVersion.Listener listener) {
        firmwareVersionListeners.add(listener);
    }

    /**
     * With no worker chosen yet, this only logs.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        LOG.i("cancelFirmwareUpgrade");

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            worker.cancelFirmwareUpgrade();
        }
    }

    public FirmwareChecker2 getFirmwareChecker() {
        return firmwareChecker;
    }

    /**
     * Returns the comment of the checker's entry for that version string, or null when the checker
     * has no such entry.
     */
    @Override
    public String getFirmwareDescription(@NonNull String version) {
        final String result;

        com.ralrevio.connector.firmware.FirmwareVersion firmwareVersion = firmwareChecker.getFirmwareVersion(version);
        if (firmwareVersion != null) {
            result = firmwareVersion.getComment();
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Returns -1 while no worker exists; otherwise the worker's value is returned unchanged.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        int result = -1;

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            result = worker.getFirmwareDownloadProgess();
        }

        return result;
    }

    /**
     * As with download progress, -1 means that no worker has been chosen.
     */
    @Override
    public int getFirmwareFlashProgess() {
        int result = -1;

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            result = worker.getFirmwareFlashProgess();
        }

        return result;
    }

    /**
     * Reads the name from the last stored revision packet. It is null before the first packet
     * arrives, after a disconnect, and after an upgrade starts successfully, because both of those
     * paths clear the packet.
     */
    @Override
    public String getFirmwareVersion() {
        synchronized (firmwareState) {
            final String result;
            if (firmwareState.firmwareRevisionPacket != null) {
                result = firmwareState.firmwareRevisionPacket.getFirmwareRevisionName();
            } else {
                result = null;
            }
            return result;
        }
    }

    @Override
    public String getFirmwareVersion(@NonNull SensorComponent sensorComponent) {
        synchronized (firmwareState) {
            return firmwareState.firmwareVersions.get(sensorComponent);
        }
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while later packets update the
     * map.
     */
    @NonNull
    @Override
    public Map<SensorComponent, String> getFirmwareVersions() {
        synchronized (firmwareState) {
            return new HashMap<SensorComponent, String>(firmwareState.firmwareVersions);
        }
    }

    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult getLastFirmwareUpgradeResult() {
        FirmwareUpgrade.FirmwareUpgradeResult result = null;

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            result = worker.getLastFirmwareResult();
        }

        return result;
    }

    /**
     * Returns false when no worker exists, which lets checkFirmware proceed before a worker is
     * chosen.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        boolean result = false;

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            result = worker.isFirmwareUpgradeInProgress();
        }

        return result;
    }

    /**
     * Passes the current revision name to the checker and treats any non-null answer as meaning an
     * upgrade is required. Without a stored revision the answer is false.
     */
    @Override
    public boolean isFirmwareUpgradeRequired() {
        final boolean result;

        final String currentVersion = getFirmwareVersion();
        if (currentVersion != null) {
            result = firmwareChecker.isFirmwareUpgradeRequired(currentVersion) != null;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Polling starts before FirmwareVersion is registered. The event is also passed to an already
     * chosen worker, for example when the device reconnects.
     */
    @Override
    protected void onDeviceConnected() {
        LOG.i("onDeviceConnected");
        super.onDeviceConnected();

        deviceInfoPoller.start();

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            worker.onDeviceConnected();
        }

        registerCapability(Capability.CapabilityType.FirmwareVersion);
    }

    /**
     * Only the revision packet is cleared. Device info, the worker and the version map survive, so
     * a reconnect reuses the same worker and waits for a fresh revision. The poller is not stopped
     * here; it stops itself once it sees the disconnection.
     */
    @Override
    protected void onDeviceNotConnected() {
        LOG.i("onDeviceNotConnected");

        clearFirmwareRevision();

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            worker.onDeviceNotConnected();
        }
    }

    /**
     * Works in three stages: store the response and choose a worker under the lock, forward the
     * packet to the worker outside the lock, then run the firmware check if a device-info or
     * revision packet was stored. Because the worker is read only after the lock is released, a
     * worker created by this packet also receives this same packet.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        boolean startFirmwareCheck = false;

        synchronized (firmwareState) {
            final ProductType productType = getObserver().getProductType();

            final boolean handled;

            switch (packet.getType()) {
                // Bootload version responses are only logged. They trigger neither worker
                // selection nor a firmware check, but they still reach an existing worker below.
                case FCPR_BootloadVersionPacket:
                    FCPR_BootloadVersionPacket bootloadPacket = (FCPR_BootloadVersionPacket) packet;
                    handled = false;
                    if (bootloadPacket.successfull()) {
                        LOG.i("processPacket", bootloadPacket);
                    } else {
                        LOG.e("processPacket", bootloadPacket);
                    }
                    break;

                case FCPR_ReadDeviceInfoPacket:
                    firmwareState.deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                    handled = true;
                    break;

                // Every revision packet replaces the stored one, recomputes the legacy flag and
                // notifies version listeners, even when the version has not changed.
                case FirmwareRevisionPacket:
                    firmwareState.firmwareRevisionPacket = (FirmwareRevisionPacket) packet;

                    final String currentVersion = firmwareState.firmwareRevisionPacket.getFirmwareRevisionName();
                    firmwareState.legacyCpmmDevice = isCpmmLegacyDevice(productType, currentVersion);
                    LOG.i("processPacket", productType, currentVersion, "isLegacyCpmmDevice=", firmwareState.legacyCpmmDevice);

                    final SensorComponent sensorComponent = SensorComponent.SINGLE_COMPONENT_SYSTEM;
                    firmwareState.firmwareVersions.put(sensorComponent, currentVersion);
                    notifyFirmwareVersion(currentVersion);

                    handled = true;
                    break;

                default:
                    handled = false;
                    break;
            }

            // Determine and instantiate fcpr helper

            if (handled) {
                final FCPR_ReadDeviceInfoPacket deviceInfoPacket = firmwareState.deviceInfoPacket;
                final FirmwareRevisionPacket firmwareRevisionPacket = firmwareState.firmwareRevisionPacket;

                // Nothing is chosen until a device-info response is stored. A successful response
                // whose platform byte is 3 or 4 chooses at once. Any other platform value, or a
                // failed response, waits for the revision packet and then chooses Gen2, so
                // whichever of the two packets arrives second completes the choice.
                if (firmwareState.worker == null) {
                    // Check we have not already "chosen" a worker
                    if (Features.isFirmwareUpgradeEnabled(productType)) {
                        // Firmware upgrade enabled for productType

                        if (deviceInfoPacket != null) {
                            if (deviceInfoPacket.successfull()) {
                                // Determine whether this is a Gen2, Gen3 or Gen4 device based on the FCPR_ReadDeviceInfoPacket
                                final byte wahooBluePlatform = deviceInfoPacket.getWahooBluePlatform();

                                if (wahooBluePlatform == 3) {
                                    LOG.i("processPacket WahooBluePlatform 3 using Gen3 worker");
                                    FcpHelperGen3 fcpHelperGen3 = new FcpHelperGen3(helperObserver, getCharacteristic(), context);
                                    firmwareState.worker = fcpHelperGen3;
                                    // FirmwareUpgrade is registered only here, when a worker is
                                    // created, so a product with upgrades disabled never
                                    // advertises it.
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else if (wahooBluePlatform == 4) {
                                    LOG.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen4 worker");
                                    FcpHelperGen4 fcpHelperGen4 = new FcpHelperGen4(helperObserver, getCharacteristic(), context);
                                    firmwareState.worker = fcpHelperGen4;
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                } else if (firmwareRevisionPacket != null) {
                                    LOG.i("processPacket WahooBluePlatform", (int) wahooBluePlatform, "using Gen2 worker");
                                    FirmwareUpgradeHelperGen2 gen2Worker = new FirmwareUpgradeHelperGen2(helperObserver, getCharacteristic(), context,
                                            deviceInfoPacket, firmwareRevisionPacket);
                                    firmwareState.worker = gen2Worker;
                                    registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                                }
                            } else if (firmwareRevisionPacket != null) {
                                // The FCPR_ReadDeviceInfoPacket was not successful, use a Gen2 worker
                                LOG.i("processPacket FCPR_ReadDeviceInfoPacket failed, using Gen2 worker");

                                FirmwareUpgradeHelperGen2 gen2Worker = new FirmwareUpgradeHelperGen2(helperObserver, getCharacteristic(), context,
                                        deviceInfoPacket, firmwareRevisionPacket);
                                firmwareState.worker = gen2Worker;
                                registerCapability(Capability.CapabilityType.FirmwareUpgrade);
                            }
                        }
                    } else {
                        // firmware upgrade not available for this device
                        LOG.i("processPacket upgrade not enabled");
                    }
                }
            }

            // Any stored device-info or revision packet triggers the check, even when no worker
            // was created; checkFirmware itself waits until both packets are present.
            if (handled) {
                startFirmwareCheck = true;
            }

        }

        // Not synchronized from here on

        final FCP_Helper worker = currentHelper();
        // The worker handles the packet without the lock, so its work cannot block the getters
        // that synchronize on firmwareState.
        if (worker != null) {
            worker.processPacket(packet);
        }

        if (startFirmwareCheck) {
            // Two feature flags gate the check, one for API levels above 18 and one for level 18
            // and below. Only the flag matching the running level counts.
            final boolean postSdk18 = Build.VERSION.SDK_INT > 18;
            final boolean firmwareCheckEnabled;

            if (postSdk18 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_POST_SDK18)) {
                firmwareCheckEnabled = true;
            } else if (!postSdk18 && Features.isEnabled(Features.Type.FIRMWARE_CHECK_PRE_SDK18)) {
                firmwareCheckEnabled = true;
            } else {
                firmwareCheckEnabled = false;
            }

            if (firmwareCheckEnabled) {
                LOG.i("processPacket checkFirmware enabled postSdk18=", postSdk18);
                checkFirmware();
            } else {
                LOG.i("processPacket checkFirmware NOT enabled postSdk18=", postSdk18);
            }
        }
    }

    @Override
    public void removeListener(FirmwareUpgrade.Listener listener) {
        firmwareUpgradeListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull FirmwareVersion.Listener listener) {
        firmwareVersionListeners.remove(listener);
    }

    /**
     * Only a Gen3 worker accepts these characteristics. With any other worker, or none, the call
     * only logs an error, so it has effect only after processPacket has chosen a Gen3 worker.
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic.Type dfuCtrlPoint, BTLECharacteristic.Type dfuPacket) {
        LOG.i("setNordicDfuCharacteristic", dfuCtrlPoint, dfuPacket);

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            if (worker instanceof FcpHelperGen3) {
                FcpHelperGen3 fcpHelperGen3 = (FcpHelperGen3) worker;
                fcpHelperGen3.setNordicDfuCharacteristic(dfuCtrlPoint, dfuPacket);
            } else {
                LOG.e("setNordicDfuCharacteristic nordic characteristic cannot be set for Gen2 or Gen4 devices");
            }
        } else {
            LOG.e("setNordicDfuCharacteristic not ready. Gen2/Gen3 unknown");
        }
    }

    /**
     * This is the Gen4 counterpart of setNordicDfuCharacteristic. It has effect only once a Gen4
     * worker exists, and otherwise only logs.
     */
    public void setWahooDfuCharacteristic(BTLECharacteristic.Type dfuCtrlPoint, BTLECharacteristic.Type dfuPacket) {
        LOG.i("setWahooDfuCharacteristic", dfuCtrlPoint, dfuPacket);

        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            if (worker instanceof FcpHelperGen4) {
                FcpHelperGen4 fcpHelperGen4 = (FcpHelperGen4) worker;
                fcpHelperGen4.setWahooDfuCharacteristic(dfuCtrlPoint, dfuPacket);
            } else {
                LOG.e("setWahooDfuCharacteristic wahoo dfu characteristic cannot be set for Gen2/Gen3 devices");
            }
        } else {
            LOG.e("setWahooDfuCharacteristic not ready. Gen2/Gen3/Gen4 unknown");
        }
    }

    /**
     * Upgrades to the checker's recommended version. When the checker recommends none, it returns
     * FIRMWARE_MISSING_ERROR without touching the worker.
     */
    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware() {
        LOG.i("upgradeFirmware recommended");

        final FirmwareUpgrade.FirmwareUpgradeResult result;
        final com.ralrevio.connector.firmware.FirmwareVersion recommendedVersion = firmwareChecker.getRecommendedVersion();
        if (recommendedVersion != null) {
            result = upgradeWithVersion(recommendedVersion);
        } else {
            LOG.e("upgradeFirmware recommended firmware version not found");
            result = FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        return result;
    }

    /**
     * Shared by both upgrade entry points, and returns NOT_READY when no worker exists. A
     * successful start clears the stored revision, so getFirmwareVersion and
     * isFirmwareUpgradeRequired stop reporting the old version until the device sends a new
     * revision.
     */
    private FirmwareUpgrade.FirmwareUpgradeResult upgradeWithVersion(com.ralrevio.connector.firmware.FirmwareVersion firmwareVersion) {
        LOG.i("upgradeFirmware", firmwareVersion);

        final FirmwareUpgrade.FirmwareUpgradeResult result;
        final FCP_Helper worker = currentHelper();
        if (worker != null) {
            result = worker.upgradeFirmware(firmwareVersion);
            if (result.success()) {
                clearFirmwareRevision();
            }
        } else {
            LOG.e("upgradeFirmware not ready. Gen2/Gen3 unknown");
            result = FirmwareUpgrade.FirmwareUpgradeResult.NOT_READY;
        }
        return result;
    }

    /**
     * The name is resolved through the checker first, so only versions the checker knows reach the
     * worker.
     */
    @Override
    public FirmwareUpgrade.FirmwareUpgradeResult upgradeFirmware(String name) {
        LOG.i("upgradeFirmware", name);

        final FirmwareUpgrade.FirmwareUpgradeResult result;

        final com.ralrevio.connector.firmware.FirmwareVersion firmwareVersion = firmwareChecker.getFirmwareVersion(name);
        if (firmwareVersion != null) {
            result = upgradeWithVersion(firmwareVersion);
        } else {
            LOG.e("upgradeFirmware FirmwareVersion not found", name);
            result = FirmwareUpgrade.FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        return result;
    }

    /**
     * Empties both sets. A runnable that was already posted iterates the set when it runs, so
     * after this it finds no listeners.
     */
    @Override
    protected void clearListeners() {
        firmwareUpgradeListeners.clear();
        firmwareVersionListeners.clear();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Firmware Check
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Checks the firmware once both the FCPR_ReadDeviceInfoPacket and the
     * FirmwareRevisionPacket have been received: using the device info if it
     * was read successfully, else using the product type.
     *
     * @return true if a check was made
     */
    private boolean checkFirmware() {
        final ProductType productType = this.getObserver().getProductType();
        final boolean checkTriggered;
        if (Features.isFirmwareCheckEnabled(productType)) {
            // The checker is not consulted while the worker reports an upgrade in progress.
            if (!this.isFirmwareUpgradeInProgress()) {
                final FirmwareRevisionPacket firmwareRevisionPacket;
                final FCPR_ReadDeviceInfoPacket deviceInfoPacket;
                // Both packets are copied under the lock, and the checker is called after the lock
                // is released.
                synchronized (firmwareState) {
                    firmwareRevisionPacket = firmwareState.firmwareRevisionPacket;
                    deviceInfoPacket = firmwareState.deviceInfoPacket;
                }

                if ((firmwareRevisionPacket != null) && (deviceInfoPacket != null)) {
                    if (deviceInfoPacket.successfull()) {
                        // The device supports the FCPR_ReadDeviceInfoPacket, use this as our primary way of checking
                        LOG.i("checkFirmware required packets received - using device info");
                        final String softwareRevision = firmwareRevisionPacket.getFirmwareRevisionName();
                        checkTriggered = firmwareChecker.checkFirmwareUsingDeviceInfo(deviceInfoPacket, softwareRevision);
                    } else {
                        LOG.i("checkFirmware required packets received - using device name");
                        final String softwareRevision = firmwareRevisionPacket.getFirmwareRevisionName();
                        checkTriggered = firmwareChecker.checkFirmwareUsingProductType(softwareRevision);
                    }
                } else {
                    LOG.i("checkFirmware still waiting firmwareRevisionPacket", firmwareRevisionPacket != null ? "rcvd" : "wait", //
                            "deviceInfoPacket", deviceInfoPacket != null ? "rcvd" : "wait");
                    checkTriggered = false;
                }
            } else {
                // firmware is in progress
                checkTriggered = false;
                LOG.e("checkFirmware firmware in progress, cannot check");
            }
        } else {
            checkTriggered = false;
            LOG.e("checkFirmware check not enabled for", productType);
        }
        return checkTriggered;
    }

    /**
     * Only the revision packet is dropped. The version map keeps its last value, so
     * getFirmwareVersion(SensorComponent) can still return it.
     */
    private void clearFirmwareRevision() {
        synchronized (firmwareState) {
            firmwareState.firmwareRevisionPacket = null;
        }
    }

    /**
     * Reads the worker under the lock; callers then use the returned reference without holding the
     * lock.
     */
    private FCP_Helper currentHelper() {
        synchronized (firmwareState) {
            return firmwareState.worker;
        }
    }

    /**
     * Posts one runnable that iterates the listener set when it runs, so listeners added or
     * removed in the meantime are seen. Nothing is posted if the set is empty at call time.
     */
    private void notifyFirmwareUpgradeRequired(final String currentVersion, final String recommendedVersion) {
        LOG.v("notifyFirmwareUpgradeRequired", currentVersion, recommendedVersion);
        if (!firmwareVersionListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (Iterator<FirmwareVersion.Listener> iterator = firmwareVersionListeners.iterator(); iterator.hasNext(); ) {
                        FirmwareVersion.Listener l = iterator.next();
                        l.onFirmwareUpgradeRequired(currentVersion, recommendedVersion);
                    }

                }
            });
        }
    }

    /**
     * Called from processPacket while firmwareState is held, but the listener loop runs inside the
     * posted runnable, not inside that synchronized block.
     */
    private void notifyFirmwareVersion(@NonNull final String firmwareVersion) {
        LOG.v("notifyFirmwareVersion", firmwareVersion);
        if (!firmwareVersionListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (Iterator<FirmwareVersion.Listener> iterator = firmwareVersionListeners.iterator(); iterator.hasNext(); ) {
                        FirmwareVersion.Listener l = iterator.next();
                        l.onFirmwareVersion(firmwareVersion);
                    }
                }
            });
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // Write Commands
    // ///////////////////////////////////////////////////////////////////////

    private boolean sendDeviceInfoRequest() {
        LOG.i("sendDeviceInfoRequest");
        // Writes the encoded request tagged with its expected response type. The returned flag
        // only reports the write call; the poller ignores it and relies on the stored response
        // instead.
        return executeWriteCommand(FCPR_ReadDeviceInfoPacket.encodeRequest(), Packet.Type.FCPR_ReadDeviceInfoPacket).success();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Helpers
    // ///////////////////////////////////////////////////////////////////////

    @Override
    public String getRecommendedFirmwareVersion() {
        // Comes straight from the checker and does not depend on any packet received here.
        return firmwareChecker.getRecommendedVersionName();
    }

    // ///////////////////////////////////////////////////////////////////////
    // Specific Device Support
    // ///////////////////////////////////////////////////////////////////////

    public boolean isLegacyCpmmDevice() {
        // False until the first revision packet arrives; after that it reflects the latest one,
        // and a disconnect does not reset it.
        synchronized (firmwareState) {
            return firmwareState.legacyCpmmDevice;
        }
    }

    /**
     * Two product types compare the packed revision number from parseVersionNumber against a fixed
     * threshold, KINETIC_IN_RIDE is always legacy, and every other type never is. A revision that
     * cannot be parsed is logged and counts as not legacy.
     */
    private static boolean isCpmmLegacyDevice(ProductType productType, String firmwareRevisionName) {
        switch (productType) {
            case STAGES_POWER: {
                Long version = parseVersionNumber(firmwareRevisionName);
                if (version != null) {
                    return version < 2000022;
                } else {
                    LOG.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", firmwareRevisionName);
                    return false;
                }
            }
            case WAHOO_KICKR:
                Long version = parseVersionNumber(firmwareRevisionName);
                if (version != null) {
                    return version < 1003026;
                } else {
                    LOG.e("isCpmmLegacyDevice failed to determine CPMM legacy for", productType, "from", firmwareRevisionName);
                    return false;
                }
            case KINETIC_IN_RIDE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Packs the dotted numeric parts into one number, weighting each part by 1000 raised to its
     * distance from the end. For example, "1.2.3" gives 3 + 2*1000 + 1*1000000 = 1002003. Any part
     * that is not an int makes the whole result null, as in "1.2b".
     */
    private static Long parseVersionNumber(String version) {
        String[] parts = version.split("\\.");
        long value = 0;
        for (int i = parts.length - 1; i >= 0; i--) {
            String part = parts[i];
            try {
                final int n = Integer.parseInt(part);
                final int magnitude = parts.length - i - 1;
                final double factor = Math.pow(1000, magnitude);
                // n * factor is evaluated as a double, and the compound assignment casts the sum
                // back to long.
                value += n * factor;
            } catch (Exception e) {
                return null;
            }
        }

        return value;
    }
}

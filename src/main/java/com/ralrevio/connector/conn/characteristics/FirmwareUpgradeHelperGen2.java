/*
 * Drives a second-generation firmware upgrade over a Bluetooth LE firmware control point as a
 * state machine held in one shared UpgradeData object. User calls, device connect and disconnect,
 * download callbacks, confirmation callbacks, a one-second poller and incoming response packets
 * all become Event values. dispatchEvent hands each event to the current State while holding the
 * UpgradeData lock, so handlers run one at a time. The usual path runs from READY through DOWNLOAD
 * (skipped when the file is already on disk) and either RESTART and CONF_CONN, or straight into
 * INIT_FLASH. It then goes to FLASH and back to READY, where gotoReadyState records the result and
 * releases exclusive mode.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability.CapabilityType;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEDevice;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareLocation;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.firmware.FirmwareVersion.FirmwareFileType;
import com.ralrevio.connector.firmware.WBFirmware;
import com.ralrevio.connector.firmware.WBFirmwarePackage;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.device.FirmwareRevisionPacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet.FCP_OpCode;
import com.ralrevio.connector.packets.firmware.response.FCPR_EndTransferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_InitDataTansferPacket;
import com.ralrevio.connector.packets.firmware.response.FCPR_ReadDeviceInfoPacket;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload.AsyncDownloadError;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Each state handler must handle every Event and return a result only for user_upgrade and
 * user_cancel. Other events return null, and any constant a switch misses ends in an
 * AssertionError.
 */
class FirmwareUpgradeHelperGen2 extends FCP_Helper {

    private final Logger log = new Logger("FCP_HelperGen2");

    /**
     * entry is dispatched by setState to the state being entered. The other events come from the
     * public methods, the download observer, the confirmation listener, processPacket and the
     * poller.
     */
    private enum Event {
        entry,
        user_upgrade, user_cancel,
        device_connected, device_disconnected,
        download_progress, download_complete, download_failed,
        timer_tick,
        confirmation_accepted, confirmation_failed,
        init_transfer_req_rsp, data_packet_req_rsp, end_transfer_req_rsp,
    }

    /**
     * All fields are read and written only while holding the lock on the single upgradeData
     * instance. That is the same lock dispatchEvent holds, so a handler sees a consistent
     * snapshot.
     */
    private class UpgradeData {
        WBFirmware firmware; // Non-Null implies upgrade in progress
        FirmwareRevisionPacket revisionPacket;
        FCPR_ReadDeviceInfoPacket deviceInfoPacket;
        AsyncFileDownload download; // Non-Null implies download in progress
        /**
         * Starts in READY. The constructor's setState(new ReadyState()) therefore finds the same
         * class and only sends entry.
         */
        State state = new ReadyState();
        /**
         * Counts failed init-transfer responses in INIT_FLASH. gotoReadyState resets it to zero.
         */
        int retryCount = 0;
        /**
         * Holds the last failure, or the final result of a finished attempt. upgradeFirmware sets
         * it to null when an upgrade starts successfully.
         */
        FirmwareUpgradeResult lastResult;
    }

    private final UpgradeData upgradeData = new UpgradeData();

    private final Context context;

    /**
     * Used once, after a successful end transfer, to turn the radio off and back on.
     */
    private final BTLEToggler toggler;

    /**
     * Ticks once per second while the current state keeps the timer
     */
    private final RunPoller poller = RunPoller.main(1000, "FCP_HelperGen2", new Runnable() {

        @Override
        public void run() {
            // Ticks take the same lock as every other event. A slow handler therefore delays ticks
            // rather than overlapping them.
            dispatchEvent(Event.timer_tick);
        }
    });

    /**
     * Waiting state after the device was told to restart into the new slot; the upgrade continues
     * only when the device connects again.
     */
    private class RestartState extends State {

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                case entry: {
                    return null;
                }
                case user_upgrade: {
                    // No you don't...
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                }
                // setState restarted the poller on entry to this state, so the count is read as
                // seconds spent waiting. For example, a tick with a count of 10 logs, one with 12
                // does nothing, and one at 30 or above fails the upgrade with a connection error.
                case timer_tick: {
                    final long pollCountSec = poller.getPollCountSec();
                    if (pollCountSec % 5 == 0) {
                        log.i("Still RESTARTING...");
                    }
                    if (pollCountSec >= 30) {
                        log.e("TIMEOUT");
                        notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                        gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    }
                    return null;
                }
                // If a ConfirmConnection capability exists, the link is reconfirmed first and
                // flashing waits for confirmation_accepted in CONF_CONN. Without it, the
                // init-transfer request goes out at once.
                case device_connected: {
                    // Must confirm connection before requesting exclusive mode
                    final ConfirmConnection confirmConnection = (ConfirmConnection) getObserver()
                            .getCurrentCapability(CapabilityType.ConfirmConnection);
                    if (confirmConnection != null) {
                        // Release any current exclusive mode before
                        // CONFIRMING_CONNECTION
                        releaseExclusive(true);
                        // confirmListener turns the capability's state changes into
                        // confirmation_accepted or confirmation_failed events for CONF_CONN.
                        confirmConnection.addListener(confirmListener);
                        confirmConnection.requestReconfirmation();
                        setState(new ConfirmConnectionState());
                    } else {
                        // sendInitTransferRequest reads upgradeData.firmware, which prepareRestart
                        // set before this state was entered.
                        sendInitTransferRequest();
                        setState(new InitFlashState());
                    }
                    return null;
                }
                case confirmation_accepted:
                case confirmation_failed: {
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                }
                case user_cancel: {
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                }
                // A disconnect is expected while the device restarts, so it does not fail the
                // upgrade here; only the 30-second timer or a user cancel ends this state.
                case device_disconnected:
                    log.d("Ignoring event", event, "in state", this);
                    return null;
                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "RESTART";
        }

        @Override
        public int getDownloadProgress() {
            return 100;
        }

        @Override
        public int getFlashProgress() {
            return 0;
        }
    }

    /**
     * Waits for the reconfirmation requested on reconnect. There is no timeout here; only a
     * disconnect, a failed or rejected confirmation, or a user cancel leaves it without flashing.
     */
    private class ConfirmConnectionState extends State {
        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                case entry: {
                    return null;
                }
                case confirmation_accepted: {
                    // With assertIt true, failing to regain exclusive mode throws AssertionError
                    // instead of continuing without it.
                    requestExclusive(true);
                    sendInitTransferRequest();
                    setState(new InitFlashState());
                    return null;
                }
                case timer_tick: {
                    if (poller.getPollCountSec() % 5 == 0) {
                        log.i("Still RECONFIRMING_CONNECTION...");
                    }
                    return null;
                }
                case user_upgrade: {
                    // No you don't...
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                }
                case device_disconnected:
                // Both failures end the attempt. Unlike user_cancel, no reboot request is sent.
                case confirmation_failed: {
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                }
                case user_cancel: {
                    // The device may already be in its update mode, so a reboot is requested
                    // before the helper returns to READY.
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                }
                case device_connected:
                case download_progress:
                case download_complete:
                case download_failed:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "CONF_CONN";
        }

        @Override
        public int getDownloadProgress() {
            return 100;
        }

        @Override
        public int getFlashProgress() {
            return 0;
        }

    }

    /**
     * Idle state, and the only one that accepts user_upgrade. The timer is stopped here and both
     * progress getters return -1.
     */
    private class ReadyState extends State {

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                case entry: {
                    return null;
                }
                case user_upgrade: {
                    // Non-asserting request: failing to get exclusive mode is returned as BUSY
                    // before any file or download work starts. In that case gotoReadyState is not
                    // called.
                    if (!requestExclusive(false))
                        return FirmwareUpgradeResult.BUSY;

                    // args[0] is the FirmwareVersion passed by upgradeFirmware.
                    final FirmwareVersion version = (FirmwareVersion) args[0];
                    final File fileWF = version.getDownloadFile(context, FirmwareFileType.WFFIRMWARE);
                    // A WF firmware file already saved locally skips the download and goes
                    // straight to preparing the flash.
                    if (fileWF.isFile()) {
                        final FirmwareUpgradeResult prepareRestartResult = prepareRestart(fileWF);
                        // prepareRestart stored the parsed firmware in upgradeData.firmware, so
                        // the following steps can send it.
                        if (prepareRestartResult.success()) {
                            notifyFirmwareDownloadProgressChanged(100, true);
                            // Products for which isRflkt is true are flashed over the current
                            // connection. Others get an interrupt and are flashed only after they
                            // reconnect in RESTART.
                            if (getObserver().getProductType().isRflkt()) {
                                sendInitTransferRequest();
                                setState(new InitFlashState());
                            } else {
                                postInterupt("FCP_HelperGen2 DOWNLOAD NOT NEEDED");
                                notifyFirmwareFlashProgressChanged(0, false);
                                setState(new RestartState());
                            }
                            return prepareRestartResult;
                        } else {
                            log.e("prepareRestart FAILED", prepareRestartResult);
                            gotoReadyState(prepareRestartResult);
                            return prepareRestartResult;
                        }
                    } else {
                        // Without a local file, the file is downloaded to the same path;
                        // DownloadState resumes at download_complete.
                        final String fromUrl = version.getDownloadUrl(FirmwareFileType.WFFIRMWARE);
                        final FirmwareUpgradeResult startDownloadResult = startDownload(fromUrl, fileWF);
                        // On failure, gotoReadyState also cancels and clears any download
                        // startDownload stored before begin() failed.
                        if (startDownloadResult.success()) {
                            setState(new DownloadState());
                        } else {
                            log.e("startDownload FAILED", startDownloadResult);
                            gotoReadyState(startDownloadResult);
                        }
                        return startDownloadResult;
                    }
                }
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case timer_tick:
                case confirmation_failed:
                case download_progress:
                case download_complete:
                case download_failed:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                // These events can arrive after an attempt ended, so they are only logged at debug
                // level.
                case user_cancel:
                case device_connected:
                case device_disconnected:
                case confirmation_accepted:
                    log.d("Ignoring event", event, "in state", this);
                    return null;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "READY";
        }

        @Override
        public int getDownloadProgress() {
            return -1;
        }

        @Override
        public int getFlashProgress() {
            return -1;
        }

        @Override
        public boolean keepsTimer() {
            return false;
        }

    }

    /**
     * Tracks a running firmware download. progress holds the last percent reported, so repeated
     * callbacks with the same value are not forwarded.
     */
    private class DownloadState extends State {

        private int progress = 0;

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                case entry: {
                    return null;
                }
                case user_upgrade: {
                    // No you don't...
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                }
                // Cancelling the download also makes gotoReadyState find a null download, because
                // the reference is read here and then cleared there.
                case user_cancel: {
                    AsyncFileDownload download = null;
                    synchronized (upgradeData) {
                        download = upgradeData.download;
                    }
                    download.cancel();
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return FirmwareUpgradeResult.USER_CANCELLED;
                }
                case download_progress: {
                    // args[0] is the percent from onDownloadProgressChanged. A notification is
                    // sent only when it changes, so a repeated 40 is dropped.
                    final int newProgress = (Integer) args[0];
                    if (newProgress != progress) {
                        progress = newProgress;
                        notifyFirmwareDownloadProgressChanged(progress, false);
                    }
                    return null;
                }
                case download_complete: {
                    final File fileWF = (File) args[0];
                    synchronized (upgradeData) {
                        // Clearing the reference first means gotoReadyState will not cancel a
                        // download that already finished.
                        upgradeData.download = null;
                    }
                    // The same preparation and branching as READY's local-file path, but failures
                    // here are reported through notifyFirmwareUpgradeFailed, since no caller is
                    // waiting for a return value.
                    final FirmwareUpgradeResult prepareRestartResult = prepareRestart(fileWF);
                    if (prepareRestartResult.success()) {
                        progress = 100;
                        notifyFirmwareDownloadProgressChanged(progress, true);
                        if (getObserver().getProductType().isRflkt()) {
                            sendInitTransferRequest();
                            setState(new InitFlashState());
                        } else {
                            postInterupt("FCP_HelperGen2 DOWNLOAD COMPLETE");
                            notifyFirmwareFlashProgressChanged(0, false);
                            setState(new RestartState());
                        }
                    } else {
                        log.e("prepareRestart FAILED", prepareRestartResult);
                        notifyFirmwareUpgradeFailed(prepareRestartResult);
                        gotoReadyState(prepareRestartResult);
                    }
                    return null;
                }
                // args[0] is the FirmwareUpgradeResult mapped from the downloader's error in
                // startDownload.
                case download_failed: {
                    final FirmwareUpgradeResult failedResult = (FirmwareUpgradeResult) args[0];
                    notifyFirmwareUpgradeFailed(failedResult);
                    gotoReadyState(failedResult);
                    return null;
                }
                case timer_tick: {
                    if (poller.getPollCountSec() % 5 == 0) {
                        log.i("Still DOWNLOADING...");
                    }
                    return null;
                }
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case device_connected:
                    log.d("Ignoring event", event, "in state", this);
                    return null;
                // Losing the device during download ends the attempt, because prepareRestart later
                // requires a connected device.
                case device_disconnected: {
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                }
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "DOWNLOAD";
        }

        @Override
        public int getDownloadProgress() {
            return progress;
        }

        @Override
        public int getFlashProgress() {
            return 0;
        }
    }

    /**
     * Waits for the device's reply to the init-transfer request. On success it sends the first
     * data packet; on failure it retries.
     */
    private class InitFlashState extends State {
        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                case entry: {
                    return null;
                }
                case user_upgrade: {
                    // No you don't...
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                }
                case timer_tick: {
                    if (poller.getPollCountSec() % 5 == 0) {
                        log.i("Still INITIALIZING FLASH...");
                    }
                    return null;
                }
                case device_disconnected: {
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                }
                case user_cancel: {
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                }
                case init_transfer_req_rsp: {
                    // args[0] is the response packet forwarded by processPacket.
                    final FCPR_InitDataTansferPacket initPacket = (FCPR_InitDataTansferPacket) args[0];

                    WBFirmware firmware = null;
                    synchronized (upgradeData) {
                        firmware = upgradeData.firmware;
                    }

                    if (initPacket.successfull()) {
                        log.i("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");
                        // The firmware object is told the bootloader command version only when the
                        // device reports one; otherwise it keeps its own default.
                        if (initPacket.isBootloaderCommandVersionKnown()) {
                            log.i("setBootloadCommandVersion", initPacket.getBootloaderCommandVersion());
                            firmware.setBootloadCommandVersion(initPacket.getBootloaderCommandVersion());
                        }
                        // Only an explicit report of no encryption support stops the upgrade. An
                        // unknown value lets the transfer go ahead.
                        if (initPacket.isSupportsEncryptionKnown() && !initPacket.isSupportsEncryption()) {
                            log.e("device does not support encrypted firmware");
                            postInterupt("FCP_HelperGen2 ENCRYPTED_NOT_SUPPORTED");
                            notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            gotoReadyState(FirmwareUpgradeResult.ENCRYPTED_NOT_SUPPORTED);
                            return null;
                        }
                        // The first data packet is sent before the state changes. Each later
                        // packet is sent when FLASH receives the device's response to the one
                        // before.
                        sendDataPacket(firmware);
                        setState(new FlashState());
                    } else {
                        synchronized (upgradeData) {
                            upgradeData.retryCount++;
                            // With a limit of 2, the first and second failures retry and the third
                            // ends the attempt: retryCount goes 1, 2, then 3, which is greater
                            // than 2. That gives three init requests in all.
                            if (upgradeData.retryCount > 2) {
                                log.e("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                                notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                                gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                            } else {
                                log.w("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                                sendInitTransferRequest();
                                // The poller is restarted so the tick count starts again for the
                                // retry.
                                poller.restart();
                            }
                        }
                    }
                    return null;
                }
                case data_packet_req_rsp:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case end_transfer_req_rsp:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case confirmation_accepted:
                case confirmation_failed:
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "INIT_FLASH";
        }

        @Override
        public int getDownloadProgress() {
            return 100;
        }

        @Override
        public int getFlashProgress() {
            return 0;
        }
    }

    /**
     * Streams firmware packets one per device response. progress is the block percent last sent to
     * listeners.
     */
    private class FlashState extends State {

        private int progress = 0;

        @Override
        FirmwareUpgradeResult handleEvent(Event event, Object... args) {
            switch (event) {
                case entry: {
                    return null;
                }
                case user_upgrade: {
                    // No you don't...
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                }
                case timer_tick: {
                    if (poller.getPollCountSec() % 5 == 0) {
                        log.i("Still FLASHING...");
                    }
                    return null;
                }
                case user_cancel: {
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.USER_CANCELLED);
                    gotoReadyState(FirmwareUpgradeResult.USER_CANCELLED);
                    return null;
                }
                case data_packet_req_rsp: {
                    WBFirmware firmware = null;
                    synchronized (upgradeData) {
                        firmware = upgradeData.firmware;
                    }

                    // When nothing is left, no packet is sent and the state waits for the
                    // end-transfer response to finish.
                    if (firmware.hasDataToSend()) {
                        final Integer progressPacketChanged = sendDataPacket(firmware);
                        // sendDataPacket returns null for block-start, block-end and end-transfer
                        // packets and for unknown opcodes. Those leave the progress as it is.
                        if (progressPacketChanged != null) {
                            if (progressPacketChanged != progress) {
                                progress = progressPacketChanged;
                                notifyFirmwareFlashProgressChanged(progress, false);
                            }
                        }
                    } else {
                        // We will get a final acknowledge from END_TRANSFER
                        log.i("firmware has no more data");
                    }
                    return null;
                }
                case end_transfer_req_rsp: {
                    final FCPR_EndTransferPacket endPacket = (FCPR_EndTransferPacket) args[0];

                    // A reboot is requested whether the end transfer succeeded or failed.
                    sendRebootRequest();

                    if (endPacket.successfull()) {
                        // Firmware upgrade successful!
                        GoogleAnalytics.firmwareUpgradeTime(context, getObserver().getProductType(),
                                poller.getPollCountMs());
                        notifyFirmwareFlashProgressChanged(100, true);

                        // Turning the radio off and on drops the old connection after the device
                        // reboots into the new firmware.
                        toggler.toggleOffOn(1000);

                        // gotoReadyState records SUCCESS as lastResult; no failure notification is
                        // sent on this path.
                        gotoReadyState(FirmwareUpgradeResult.SUCCESS);
                    } else {
                        log.e("FCPR_EndTransferPacket failed");
                        notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_ERROR);
                        gotoReadyState(FirmwareUpgradeResult.DEVICE_ERROR);
                    }
                    return null;
                }
                case init_transfer_req_rsp:
                case confirmation_accepted:
                case confirmation_failed:
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                    log.e("Unexpected event", event, "in state", this);
                    return null;
                case device_disconnected: {
                    notifyFirmwareUpgradeFailed(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    gotoReadyState(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);
                    return null;
                }
            }
            throw new AssertionError("Unexpected enum constant " + event);
        }

        @Override
        public String toString() {
            return "FLASH";
        }

        @Override
        public int getDownloadProgress() {
            return 100;
        }

        @Override
        public int getFlashProgress() {
            return progress;
        }
    }

    /**
     * Base for every state. Only ReadyState overrides keepsTimer, so the poller runs in every
     * other state.
     */
    private abstract class State {
        /**
         * Returns a result only for user_upgrade and user_cancel in some states; other events give
         * null.
         */
        abstract FirmwareUpgradeResult handleEvent(Event event, Object... args);

        public abstract String toString();

        public abstract int getDownloadProgress();

        public abstract int getFlashProgress();

        /**
         * Timer ticks when true
         */
        public boolean keepsTimer() {
            return true;
        }
    }

    /**
     * onUserAccept does nothing; only the procedure state drives the machine. The listener is
     * added in RESTART and its events are acted on only in CONF_CONN.
     */
    private final ConfirmConnection.Listener confirmListener = new ConfirmConnection.Listener() {

        @Override
        public void onUserAccept() {

        }

        @Override
        public void onConfirmationProcedureStateChange(ConfirmConnection.State state,
                ConfirmConnection.Error confirmationError) {
            log.i("onConfirmationProcedureStateChange", state, confirmationError);
            // READY and the waiting states are steps in the confirmation procedure and produce no
            // event.
            switch (state) {
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION:
                    break;
                case ACCEPTED:
                    dispatchEvent(Event.confirmation_accepted);
                    break;
                // Rejection and failure both map to confirmation_failed, so CONF_CONN treats them
                // the same way.
                case REJECTED:
                    dispatchEvent(Event.confirmation_failed);
                    break;
                case FAILED:
                    dispatchEvent(Event.confirmation_failed);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + state);
            }
        }
    };

    @Override
    protected void clearListeners() {

    }

    /**
     * The cancel is carried out by the current state. READY ignores it, and every other state
     * notifies USER_CANCELLED and returns to READY.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        log.i("cancelFirmwareUpgrade");
        dispatchEvent(Event.user_cancel);
    }

    /**
     * The value comes from the current state. It is -1 in READY, the download percent in DOWNLOAD,
     * and 100 in every state after the download.
     */
    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (upgradeData) {
            return upgradeData.state.getDownloadProgress();
        }
    }

    /**
     * The value is -1 in READY, the last block percent in FLASH, and 0 in every other state.
     */
    @Override
    public int getFirmwareFlashProgess() {
        synchronized (upgradeData) {
            return upgradeData.state.getFlashProgress();
        }
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (upgradeData) {
            return upgradeData.lastResult;
        }
    }

    /**
     * Any state except READY counts as in progress, because keepsTimer returns false only there.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (upgradeData) {
            return upgradeData.state.keepsTimer();
        }
    }

    @Override
    protected void onDeviceConnected() {
        log.i("onDeviceConnected");
        dispatchEvent(Event.device_connected);
    }

    @Override
    protected void onDeviceNotConnected() {
        log.i("onDeviceNotConnected");
        dispatchEvent(Event.device_disconnected);
    }

    /**
     * The three response types become events with the packet as args[0]. Device info and revision
     * packets are only cached for later init requests and slot lookup, and any other type is
     * ignored.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case FCPR_InitDataTansferPacket: {
                log.v("processPacket", packet);
                dispatchEvent(Event.init_transfer_req_rsp, packet);
                break;
            }
            case FCP_PacketResponsePacket: {
                log.v("processPacket", packet);
                dispatchEvent(Event.data_packet_req_rsp, packet);
                break;
            }
            case FCPR_EndTransferPacket: {
                log.v("processPacket", packet);
                dispatchEvent(Event.end_transfer_req_rsp, packet);
                break;
            }
            case FCPR_ReadDeviceInfoPacket: {
                synchronized (upgradeData) {
                    upgradeData.deviceInfoPacket = (FCPR_ReadDeviceInfoPacket) packet;
                }
                break;
            }
            case FirmwareRevisionPacket: {
                synchronized (upgradeData) {
                    upgradeData.revisionPacket = (FirmwareRevisionPacket) packet;
                }
                break;
            }
        }
    }

    /**
     * READY never returns null for user_upgrade, and every other state returns
     * UPGRADE_ALREADY_IN_PROGRESS. The result is therefore never null, so success() is safe to
     * call here.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion version) {
        final FirmwareUpgradeResult upgradeResult = dispatchEvent(Event.user_upgrade, version);
        // A successful start clears the previous result. A failed one is stored so
        // getLastFirmwareResult reports it.
        if (upgradeResult.success()) {
            setLastResult(null);
        } else {
            setLastResult(upgradeResult);
        }
        return upgradeResult;
    }

    //
    // Private Methods
    //

    private FirmwareLocation getCurrentFirmwareLocation() {
        // Without a cached revision packet the location is UNKNOWN. prepareRestart then rejects
        // the upgrade unless opposite() of it is A_SIDE or B_SIDE.
        synchronized (upgradeData) {
            if (upgradeData.revisionPacket != null) {
                return upgradeData.revisionPacket.getCurrentFirmwareLocation();
            } else {
                log.e("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return FirmwareLocation.UNKNOWN;
            }
        }

    }

    private Observer getCurrentObserver() {
        return getObserver();
    }

    /**
     * Single exit to READY for both success and failure: it clears the attempt's firmware,
     * download and retry count and stores the result. setState does nothing when the state is
     * already READY, as on a failed start from READY.
     */
    private void gotoReadyState(FirmwareUpgradeResult result) {
        log.ie(result.success(), "gotoReadyState", result);
        setState(new ReadyState());
        final AsyncFileDownload oldDownload;
        synchronized (upgradeData) {
            upgradeData.firmware = null;
            oldDownload = upgradeData.download;
            upgradeData.download = null;
            upgradeData.lastResult = result;
            upgradeData.retryCount = 0; // Refresh retry count for next attempt
        }
        // A download still held here was never completed, so it is cancelled. The CANCELLED
        // callback dispatches no event, so this adds no second failure.
        if (oldDownload != null) {
            oldDownload.cancel();
        }

        GoogleAnalytics.firmwareUpgradeResultCp(context, getObserver().getProductType(), result.name());

        // Non-asserting, because some paths reach READY without holding exclusive mode.
        releaseExclusive(false);
    }

    /**
     * The whole handler runs under the upgradeData lock. Events from the poller, the downloader,
     * packet handling and user calls are therefore handled in sequence. Handlers that take the
     * lock again do so re-entrantly.
     */
    private FirmwareUpgradeResult dispatchEvent(Event event, Object... args) {
        synchronized (upgradeData) {
            if (event != Event.timer_tick) {
                log.v("handleEvent", event, "in", upgradeData.state);
            }
            return upgradeData.state.handleEvent(event, args);
        }
    }

    /**
     * Checks that the device is connected and picks the slot opposite the running one. It parses
     * the package for that slot, prefers encrypted firmware over plain, claims
     * upgradeData.firmware and rewinds it. It returns SUCCESS only when every step passes.
     */
    private FirmwareUpgradeResult prepareRestart(File fileWF) {
        log.i("prepareRestart", fileWF);
        final Observer cpObserver = getCurrentObserver();

        if (!cpObserver.isConnected()) {
            log.e("prepareRestart device is not connected");
            return FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR;
        }

        final FirmwareLocation currentFirmwareLocation = getCurrentFirmwareLocation();
        // Flashing targets the opposite slot: a device running from A_SIDE would be flashed to
        // B_SIDE.
        final FirmwareLocation targetFirmwareLocation = currentFirmwareLocation.opposite();

        if (targetFirmwareLocation != FirmwareLocation.A_SIDE && targetFirmwareLocation != FirmwareLocation.B_SIDE) {
            log.e("prepareRestart invalid target firmware location", targetFirmwareLocation);
            return FirmwareUpgradeResult.INVALID_TARGET_LOCATION_AB;
        }

        // The flag tells the package parser whether the target is the A slot.
        final WBFirmwarePackage firmwarePackage = WBFirmwarePackage
                .fromFile(fileWF, FirmwareLocation.A_SIDE == targetFirmwareLocation);

        if (firmwarePackage == null) {
            log.e("prepareRestart package creation from file FAILED", fileWF);
            return FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR;
        }

        log.i("upgradeFirmware package creation from file OK", targetFirmwareLocation);

        WBFirmware firmwareEncrypted = firmwarePackage.getFirmwareEncrypted();
        if (firmwareEncrypted == null) {
            log.e("prepareRestart encrypted not found, using plain");
            firmwareEncrypted = firmwarePackage.getFirmwarePlain();
        }

        if (firmwareEncrypted == null) {
            log.e("prepareRestart neither encrypted not plain firmware found");
            return FirmwareUpgradeResult.FIRMWARE_MISSING_ERROR;
        }

        // Claiming the firmware slot is check-and-set under the lock, so a second prepare while
        // firmware is held returns UPGRADE_ALREADY_IN_PROGRESS.
        boolean canProceed;
        synchronized (upgradeData) {
            canProceed = (upgradeData.firmware == null);
            if (canProceed) {
                upgradeData.firmware = firmwareEncrypted;
            }
        }

        if (!canProceed) {
            log.e("prepareRestart firmware procedure already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        // Rewinding makes sendDataPacket start from the beginning of the image.
        firmwareEncrypted.resetCodePointer();
        return FirmwareUpgradeResult.SUCCESS;
    }

    /**
     * With assertIt true, a failed release throws AssertionError. With false, the outcome is only
     * logged and returned.
     */
    private boolean releaseExclusive(boolean assertIt) {
        final BTLEDevice btleDevice = getCpObserver().getBtleDevice();
        final boolean releaseResult = btleDevice.releaseExclusiveMode("FCP_HelperGen2");
        log.ie(releaseResult, "releaseExclusiveMode assert=", assertIt, "ok=", releaseResult);
        if (assertIt && !releaseResult) {
            throw new AssertionError();
        }
        return releaseResult;
    }

    private boolean requestExclusive(boolean assertIt) {
        final BTLEDevice btleDevice = getCpObserver().getBtleDevice();

        boolean requestResult;

        // For isRflkt products, exclusive mode also covers the display control point alongside the
        // firmware control point.
        if (getCurrentObserver().getProductType().isRflkt()) {
            requestResult = btleDevice.requestExclusiveMode("FCP_HelperGen2",
                    BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT, BTLECharacteristic.Type.DISPLAY_CONTROL_POINT);
        } else {
            requestResult = btleDevice.requestExclusiveMode("FCP_HelperGen2",
                    BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT);
        }

        log.ie(requestResult, "requestExclusiveMode assert=", assertIt, "ok=", requestResult);
        if (assertIt && !requestResult) {
            throw new AssertionError();
        }
        return requestResult;
    }

    /**
     * @return the block percent if a data packet was sent, else null
     */
    private Integer sendDataPacket(WBFirmware firmware) {
        // The buffer holds at most 20 bytes for one packet. The firmware object encodes the next
        // packet into it and advances its own pointer.
        final ByteBuffer packetBfr = ByteBuffer.allocate(20);

        Integer rsp = null;
        // The returned code names the kind of packet written. Only DATA_PACKET carries a progress
        // value.
        final byte encodeCode = firmware.encodeDataPacket(packetBfr);
        switch (FCP_OpCode.fromCode(encodeCode)) {
            case DATA_PACKET: {
                rsp = firmware.blockPercent();
                break;
            }
            case END_TRANSFER:
            case DATA_BLOCK_START:
            case DATA_BLOCK_END: {
                break;
            }
            // An unknown opcode returns null and writes nothing to the device.
            default: {
                log.e("sendDataPacket unexpected opcode", FCP_OpCode.fromCode(encodeCode), encodeCode);
                return rsp;
            }
        }

        // Only the bytes the encoder wrote, from 0 up to the current position, are copied and
        // sent. A 12-byte packet sends 12 bytes, not 20.
        final byte[] send = new byte[packetBfr.position()];
        ((Buffer) packetBfr).position(0);
        for (int i = 0; i < send.length; i++) {
            send[i] = packetBfr.get();
        }
        executeWriteCommand(send, Packet.Type.FCP_DataPacket);
        return rsp;
    }

    /**
     * The base address and encryption byte come from the firmware set by prepareRestart. The
     * device info packet is whatever was cached, either at construction or by processPacket.
     */
    private void sendInitTransferRequest() {
        log.i("sendInitTransferRequest");
        FCPR_ReadDeviceInfoPacket deviceInfoPacket = null;
        WBFirmware firmware = null;
        synchronized (upgradeData) {
            deviceInfoPacket = upgradeData.deviceInfoPacket;
            firmware = upgradeData.firmware;
        }
        executeWriteCommand(FCPR_InitDataTansferPacket.encodeRequest(firmware.ulBaseAddress(),
                firmware.getEncryptedByte(), deviceInfoPacket), Packet.Type.FCPR_InitDataTansferPacket);
    }

    /**
     * The command is a single opcode with no payload.
     */
    private void sendRebootRequest() {
        log.i("sendRebootRequest");
        executeWriteCommand(FCP_OpCode.REBOOT.getCode(), Packet.Type.FCP_RebootPacket);
    }

    private void setLastResult(FirmwareUpgradeResult result) {
        synchronized (upgradeData) {
            upgradeData.lastResult = result;
        }
    }

    /**
     * The state object is replaced, and the poller started or stopped, only when the class
     * differs, so moving READY to READY keeps the timer stopped. entry is sent to the passed
     * object even when it was not installed.
     */
    private void setState(State state) {
        boolean changed;
        State oldState;
        synchronized (upgradeData) {
            oldState = upgradeData.state;
            changed = !upgradeData.state.getClass().equals(state.getClass());
            if (changed) {
                upgradeData.state = state;
            }
            if (changed) {
                log.i("setState", oldState, ">>", state);
                log.setPrefix(state.toString());
                // States that keep the timer restart its count on each change, and the timeout and
                // log checks read that count.
                if (state.keepsTimer()) {
                    poller.restart();
                } else {
                    poller.stop();
                }
            }

            state.handleEvent(Event.entry);
        }
    }

    /**
     * The download observer forwards completion, failure and progress as events. Only one download
     * may be held in upgradeData at a time, and begin() is called only after the new download has
     * been stored.
     */
    private FirmwareUpgradeResult startDownload(String fromUrl, File toFile) {
        log.i("startDownload", fromUrl, toFile);
        final AsyncFileDownload download = new AsyncFileDownload(fromUrl, toFile, context,
                new AsyncFileDownload.Observer() {

                    @Override
                    public void onDownloadComplete(AsyncFileDownload fileDownloader, File file) {
                        log.i("onDownloadComplete", file);
                        dispatchEvent(Event.download_complete, file);
                    }

                    @Override
                    public void onDownloadFailed(AsyncFileDownload fileDownloader,
                            AsyncDownloadError firmwareDownloadError) {
                        log.i("onDownloadFailed", firmwareDownloadError);
                        switch (firmwareDownloadError) {
                            // A cancelled download dispatches nothing; the code that cancelled it
                            // has already moved the state.
                            case CANCELLED:
                                break;
                            case CONNECTION_ERROR:
                            case CONNECTION_TIMEOUT:
                                dispatchEvent(Event.download_failed,
                                        FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR);
                                break;
                            case SERVER_ERROR:
                                dispatchEvent(Event.download_failed,
                                        FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR);
                                break;
                            default:
                                throw new AssertionError("Unexpected enum constant " + firmwareDownloadError);
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(AsyncFileDownload fileDownloader,
                            int progressPercent) {
                        log.i("onDownloadProgressChanged", progressPercent);
                        dispatchEvent(Event.download_progress, progressPercent);
                    }
                });

        // The slot is claimed under the lock before begin(), so a second download cannot start
        // while one is held.
        boolean canProceed;
        synchronized (upgradeData) {
            canProceed = (upgradeData.download == null);
            if (canProceed) {
                upgradeData.download = download;
            }
        }

        if (!canProceed) {
            log.e("startDownload download already in progress");
            return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
        }

        // On failure the download stays stored; the caller's gotoReadyState clears and cancels it.
        if (download.begin().success()) {
            return FirmwareUpgradeResult.SUCCESS;
        } else {
            log.e("startDownload the request to start download FAILED");
            return FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR;
        }
    }

    /**
     * The helper accepts only the firmware control point type. It seeds the cached device info and
     * revision packets used by the init request and by prepareRestart.
     */
    public FirmwareUpgradeHelperGen2(FCP_Helper.Observer observer, BTLECharacteristic.Type type, Context context,
            FCPR_ReadDeviceInfoPacket deviceInfoPacket, FirmwareRevisionPacket revisionPacket) {
        super(observer, type);
        this.context = context;
        this.toggler = new BTLEToggler(context, 1000);

        if (!type.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characteristic type " + type);
        }

        // These packets may be refreshed later through processPacket.
        upgradeData.deviceInfoPacket = deviceInfoPacket;
        upgradeData.revisionPacket = revisionPacket;
        // The state field already holds a ReadyState, so this call changes nothing and only sends
        // entry.
        setState(new ReadyState());
    }

}

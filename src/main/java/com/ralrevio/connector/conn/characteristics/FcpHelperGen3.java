/*
 * Runs a firmware upgrade as an event-driven state machine. Each outside trigger becomes an
 * UpgradeEvent: a timer tick, connect, disconnect, download callback, device reply, Nordic
 * characteristic delivery, user cancel or user upgrade. That event is passed to the current
 * UpgradeState while holding the lock on shared. From READY the image is read from a cached file
 * or downloaded, and the device is asked over the firmware control point to enter DFU mode and
 * reboot. After it reconnects with the Nordic DFU characteristics, the code sends start, size,
 * init params plus CRC, streams the image in chunks, and then asks for a receipt reply and
 * validation. Many failures, timeouts and cancels pass through RECOVERING, which resets, exits DFU
 * or reboots the device before READY; each state constructor restarts the shared RunPoller that
 * produces timer_tick.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu.DFUCP_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_Packet;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu.response.DFUCPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Firmware upgrade state machine driven over the firmware control point and the Nordic DFU characteristics.
 */
class FcpHelperGen3 extends FCP_Helper {

    /**
     * Shared by all states; each UpgradeState constructor sets its prefix to the state name, so
     * log lines show which state wrote them.
     */
    private static final Logger logger = new Logger("FCP_HelperGen3");

    // Maximum number of image bytes sent in one DFU data packet
    private final static int MAX_DFU_DATA_SIZE = 20;

    /**
     * Number of extra go-to-DFU attempts allowed when the device reconnects without the Nordic DFU
     * characteristics. With 5, misses 1 to 5 restart the procedure and the sixth miss ends in
     * READY with DFU_MODE_FAILED.
     */
    private final static int DFU_MODE_RETRIES = 5;
    
    /**
     * Image bytes to flash with the trailing CRC already split off, plus a send cursor that
     * FLASHING advances. position plus remaining equals data.length, starting at 0 and
     * data.length.
     */
    private static class FirmwareImage {
        
        byte[] data;
        
        /**
         * Index of the next byte to send; each FLASHING tick moves it forward by the chunk size it
         * just sent.
         */
        int position = 0;
        
        int remaining;
        
        /**
         * The two CRC bytes cut from the end of the file; they are written on the packet
         * characteristic right after the init params request.
         */
        byte[] crc;
        
        FirmwareImage(byte[] data, byte[] crc) {
            this.data = data;
            this.remaining = data.length;
            this.crc = crc;
        }
    }

    /**
     * Reason an attempt ended, finer than the public FirmwareUpgradeResult it maps to. For
     * example, DOWNLOAD_CONNECTION_ERR and DOWNLOAD_START_FAILED both yield
     * DOWNLOAD_CONNECTION_ERROR, and all five CANCEL_ constants yield USER_CANCELLED. ReadyState
     * sends the constant's name to analytics, so the finer reason is still reported there.
     */
    private enum UpgradeOutcome {
        SUCCESS(FirmwareUpgradeResult.SUCCESS), 
        DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),
        CANCEL_DOWNLOADING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING(FirmwareUpgradeResult.USER_CANCELLED),
        CMD_GOTODFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_GOTODFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        CMD_STARTDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_INITDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_VALIDATE_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_CRC_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR);

        private final FirmwareUpgradeResult result;
        
        UpgradeOutcome(FirmwareUpgradeResult result) {
            this.result = result;
        }
        
        FirmwareUpgradeResult getResult() {
            return result;
        }
        
        /**
         * Only SUCCESS counts. ReadyState uses this to choose between a 100% flash notification
         * and a failure notification, and RecoveringState uses it to choose activate-and-reset
         * over exit or reboot.
         */
        boolean isSuccess() {
            return this == SUCCESS;
        }
    }
    
    /**
     * Arguments per event as dispatched in this class: download_progress an int percent,
     * download_complete the File, download_failed an UpgradeOutcome, command_response_received the
     * Packet, nordic_characteristic_received the control point then the packet characteristic,
     * user_upgrade a FirmwareVersion; the rest carry none.
     */
    private enum UpgradeEvent {
        timer_tick,
        device_connected,
        device_disconnected,
        download_progress,
        download_complete,
        download_failed,
        command_response_received,
        nordic_characteristic_received,
        user_cancel,
        user_upgrade,
    }
    
    /**
     * Idle state and the only one whose isBusy is false. It starts an upgrade on user_upgrade and
     * otherwise logs or ignores events.
     */
    private class ReadyState extends UpgradeState {

        /**
         * Ends an attempt. The new READY state gets a fresh UpgradeSession, while the finishing
         * session passed in is used only to cancel its download and to report its dfuMisses.
         */
        public ReadyState(UpgradeOutcome outcome, UpgradeSession session) {
            super(new UpgradeSession(), "READY");
            
            logger.ie(outcome.isSuccess(), "goto READY", outcome);
            
            // Records the public result for getLastFirmwareResult and forgets the Nordic
            // characteristics, so the next attempt must receive them again and RecoveringState
            // cannot reuse them.
            synchronized (shared) {
                shared.lastResult = outcome.getResult();
                shared.controlPoint = null;
                shared.packetCharacteristic = null;
            }

            // A download still in session means the attempt ended before the download finished
            // (cancel, disconnect, or a start that failed); a completed download is cleared from
            // the session in DOWNLOADING first.
            if (session.download != null) {
                session.download.cancel();
            }
            
            logger.i("goto READY dfuMisses=", session.dfuMisses);
            GoogleAnalytics.firmwareUpgradeResultDfu(context, getObserver().getProductType(), outcome.name(), session.dfuMisses, 0);
            
            // Stops ticks while idle; the UpgradeState constructor has just restarted the poller,
            // so without this READY would keep receiving timer_tick and log them as unexpected.
            poller.stop();
            
            if (outcome.isSuccess()) {
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(outcome.getResult());
            }
            
        }
        
        /**
         * Quiet entry used only by the helper constructor: no lastResult, analytics or
         * notification, just stopping the poller that the base constructor restarted.
         */
        public ReadyState(UpgradeSession session) {
            super(session, "READY");

            poller.stop();
        }
        
        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object[] args) {
            
            switch (ue) {
                case timer_tick:
                    unexpectedEvent(ue);
                    return null;
                case device_connected:
                    ignoreEvent(ue);
                    return null;
                case device_disconnected:
                    ignoreEvent(ue);
                    return null;
                case download_complete:
                    unexpectedEvent(ue);
                    return null;
                case download_failed:
                    unexpectedEvent(ue);
                    return null;
                case download_progress:
                    unexpectedEvent(ue);
                    return null;
                case command_response_received:
                    unexpectedEvent(ue);
                    return null;
                case user_cancel:
                    ignoreEvent(ue);
                    return null;
                // The device is offering Nordic DFU characteristics while idle, so it is told to
                // exit DFU on the delivered control point in args[0]; the state does not change.
                case nordic_characteristic_received: {
                    unexpectedEvent(ue);
                    final BTLECharacteristic.Type characteristicType = (BTLECharacteristic.Type) args[0];
                    sendExitDfu(characteristicType);
                    return null;
                }
                // Uses the .BIN download file if it already exists, otherwise downloads it. The
                // return value is what upgradeFirmware sees at once: SUCCESS when the go-to-DFU
                // request went out or the download began, FILE_ERROR for an unreadable or
                // too-short file, or the mapped result of a download that failed to start.
                case user_upgrade: {
                    final FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
                    final File file = firmwareVersion.getDownloadFile(context, FirmwareVersion.FirmwareFileType.BIN);
                    
                    if (file.isFile()) {
                        final FirmwareImage image = readFirmwareImage(file);
                        if (image != null) {
                            session.image = image;
                            
                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);
                            
                            // Asks the device to enter DFU mode; WAIT_COMMAND_RSP then expects an
                            // FCPR_GoToDfuModePacket reply within its 30-count window.
                            sendGoToNordicDfuModeRequest();
                            setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToDfuModePacket, session)); 
                            return FirmwareUpgradeResult.SUCCESS; 
                        } else {
                            logger.e("failed to read bytes from", file);
                            // Going through the outcome constructor stores FIRMWARE_PARSE_ERROR as
                            // lastResult and notifies failure; upgradeFirmware then overwrites
                            // lastResult with the FILE_ERROR returned here.
                            setState(new ReadyState(UpgradeOutcome.FW_FILE_ERROR, session)); 
                            return FirmwareUpgradeResult.FILE_ERROR; 
                        }
                    } else {
                        final String url = firmwareVersion.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
                        // startDownload puts the download into this fresh session, so if it fails
                        // to begin, the ReadyState built below cancels it.
                        final UpgradeOutcome outcome = startDownload(url, file, session);
                        if (outcome.isSuccess()) {
                            setState(new DownloadingState(session));
                        } else {
                            logger.e("startDownload FAILED", outcome);
                            setState(new ReadyState(outcome, session)); 
                        }
                        return outcome.getResult();
                    }
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + ue);
            }
        }
        
        @Override
        public boolean isBusy() {
            return false; // Not busy!
        }
        
        /**
         * -1 in both progress getters marks that no upgrade is running, unlike the 0 or 100 the
         * other states report.
         */
        @Override
        int getDownloadPercent() {
            return -1; 
        }

        @Override
        int getFlashPercent() {
            return -1;
        }
    }
    
    /**
     * Waits for the AsyncFileDownload callbacks, which reach it as download_progress,
     * download_complete and download_failed events from startDownload's observer.
     */
    private class DownloadingState extends UpgradeState {

        private int downloadPercent = 0;
        
        public DownloadingState(UpgradeSession session) {
            super(session, "DOWNLOADING");
        }

        @Override
        public int getDownloadPercent() {
            return downloadPercent;
        }
        
        @Override
        int getFlashPercent() {
            return 0;
        }
        
        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object[] args) {

            switch (ue) {
                // Observers are told only when the integer percent changes, so repeated callbacks
                // at the same value produce one notification.
                case download_progress:
                    int newDownloadPercent = (int) args[0];
                    if (newDownloadPercent != downloadPercent) {
                        downloadPercent = newDownloadPercent;
                        notifyFirmwareDownloadProgressChanged(downloadPercent, false);
                    }
                    return null;
                // Clearing session.download before leaving means a later ReadyState will not
                // cancel a download that already finished. From here the path is the same as
                // READY's cached-file path: notify, send go-to-DFU, wait for its reply.
                case download_complete:
                    File file = (File) args[0];
                    FirmwareImage image = readFirmwareImage(file);
                    if (image != null) {
                        session.download = null;
                        session.image = image;
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);
                        sendGoToNordicDfuModeRequest();
                        setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToDfuModePacket, session));
                    } else {
                        logger.e("failed to read bytes from", file);
                        setState(new ReadyState(UpgradeOutcome.FW_FILE_ERROR, session)); 
                    }
                    return null;
                // The outcome was chosen in startDownload's observer from the error kind; a
                // CANCELLED error raises no event and never reaches here.
                case download_failed:
                    UpgradeOutcome outcome = (UpgradeOutcome) args[0];
                    setState(new ReadyState(outcome, session));
                    return null;
                // Logs every fifth count so a long download shows it is still alive without
                // logging each tick.
                case timer_tick:
                    if (poller.getPollCountSec() % 5 == 0) {
                        logger.i("Still DOWNLOADING...");
                    }
                    return null;
                case device_connected:
                    unexpectedEvent(ue);
                    return null;
                // A disconnect while downloading goes straight to READY; no command has been sent
                // to the device yet in this state, so there is nothing to recover.
                case device_disconnected:
                    setState(new ReadyState(UpgradeOutcome.DISCON_DOWNLOADING, session));
                    return null;
                case command_response_received:
                    unexpectedEvent(ue);
                    return null;
                case user_cancel:
                    // Cancel needs no device step here; READY's outcome constructor cancels the
                    // session's download.
                    setState(new ReadyState(UpgradeOutcome.CANCEL_DOWNLOADING, session));
                    return null;
                case nordic_characteristic_received: {
                    unexpectedEvent(ue);
                    final BTLECharacteristic.Type characteristicType = (BTLECharacteristic.Type) args[0];
                    sendExitDfu(characteristicType);
                    return null;
                }
                case user_upgrade: 
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + ue);
            }
        }
    }
    
    /**
     * Streams the image over the Nordic packet characteristic, one chunk per timer tick, and
     * watches for failure replies while it does.
     */
    private class FlashingState extends UpgradeState {

        private int flashPercent;
        
        /**
         * The base constructor has just set ticks to 1000 ms. Lowering them to 25 ms here speeds
         * up chunk sending, and the next state's constructor sets 1000 ms again.
         */
        public FlashingState(UpgradeSession session) {
            super(session, "FLASHING");
            
            logger.i("setPollTimeMs", 25);
            poller.setPollTimeMs(25);
        }

        @Override
        public int getFlashPercent() {
            return flashPercent;
        }
        
        @Override
        int getDownloadPercent() {
            return 100;
        }
        
        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object[] args) {
            
            switch (ue) {
                // Each tick sends min(remaining, 20) bytes. For a 45-byte image the ticks send 20,
                // 20 and 5 bytes and report 44, 88 and 100 percent, from position * 100 / length
                // with integer division.
                case timer_tick: {
                    final FirmwareImage image = session.image;
                    if (image.remaining > 0) {
                        int size = image.remaining <= MAX_DFU_DATA_SIZE ? image.remaining : MAX_DFU_DATA_SIZE;
                        byte[] chunk = Arrays.copyOfRange(image.data, image.position, image.position + size);
                        image.position += size;
                        image.remaining -= size;
                        sendDfuDataPacket(chunk);
                        int pc = image.position * 100 /image.data.length;
                        if (pc != flashPercent) {
                            flashPercent = pc;
                            notifyFirmwareFlashProgressChanged(flashPercent, false);
                        }
                    }
                    // Checked in the same tick as the last chunk, so the move to waiting for the
                    // receive-image reply needs no extra tick.
                    if (image.remaining == 0) {
                        setState(new WaitCommandResponseState(Packet.Type.DFUCPR_RecieveFirmwareImagePacket, session)); 
                    }
                    return null;
                }
                case device_connected:
                    unexpectedEvent(ue);
                    return null;
                // A disconnect mid-flash goes to RECOVERING rather than READY, so the device is
                // told to exit DFU or reboot.
                case device_disconnected:
                    setState(new RecoveringState(UpgradeOutcome.DISCON_FLASHING, session));
                    return null;
                case download_complete:
                    unexpectedEvent(ue);
                    return null;
                case download_failed:
                    unexpectedEvent(ue);
                    return null;
                case download_progress:
                    unexpectedEvent(ue);
                    return null;
                // Only failure replies change the state here: a failed StartDfu or
                // ReceiveFirmwareImage reply aborts through RECOVERING with its _FLASH outcome. A
                // successful reply of those types, like every other type, is only logged.
                case command_response_received: {
                    final Packet packet = (Packet) args[0];
                    final Packet.Type type = packet.getType();
                    switch (type) {
                        case DFUCPR_StartDfuPacket: {
                            final DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) packet;
                            if (startDfuPacket.successfull()) {
                                unexpectedPacket(packet);
                            } else {
                                logger.e("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_FAILED_FLASH, session));
                            }
                            return null;
                        }
                        case DFUCPR_RecieveFirmwareImagePacket: {
                            final DFUCPR_RecieveFirmwareImagePacket receiveFirmwareImagePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                            if (receiveFirmwareImagePacket.successfull()) {
                                unexpectedPacket(packet);
                            } else {
                                logger.e("recieveFirmwareImage failed");
                                setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_FAILED_FLASH, session));
                            }
                            return null;
                        }
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            unexpectedPacket(packet);
                            return null;
                        case FCPR_GoToDfuModePacket:
                            unexpectedPacket(packet);
                            return null;
                        default:
                            unexpectedPacket(packet);
                            return null;
                    }
                }
                // Cancel mid-flash also goes through RECOVERING so the device is sent exit DFU or
                // reboot before READY.
                case user_cancel:
                    setState(new RecoveringState(UpgradeOutcome.CANCEL_FLASHING, session));
                    return null;
                case nordic_characteristic_received:
                    unexpectedEvent(ue);
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + ue);
            }
        }
        
    }

    /**
     * Waits for response to one command
     */
    private class WaitCommandResponseState extends UpgradeState {

        // what command are we expecting the device to respond to?
        final Packet.Type pt;
        
        /**
         * The awaited type is part of the state name, so log prefixes show which reply is pending.
         */
        public WaitCommandResponseState(Packet.Type waitForPacketType, UpgradeSession session) {
            super(session, "WAIT_COMMAND_RSP-" + waitForPacketType);
            this.pt = waitForPacketType;
        }

        @Override
        int getDownloadPercent() {
            return 100;
        }
        
        @Override
        int getFlashPercent() {
            return 0;
        }
        
        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object[] args) {
            
            switch (ue) {
                // The count restarts with each new state, so every command gets its own window.
                // Every 5 counts the state logs, and while the receive-image reply is awaited it
                // also re-sends the receive-image request. At 30 counts it leaves through
                // RECOVERING with the timeout outcome that matches the awaited type.
                case timer_tick: {
                    final long pollCount = poller.getPollCountSec();
                    if (pollCount % 5 == 0) {
                        logger.i("Still WAIT_COMMAND_RSP", pt, "...");
                        if (pt == Packet.Type.DFUCPR_RecieveFirmwareImagePacket) {
                            sendReceiveFirmwareImage();
                        }
                    }
                    if (pollCount >= 30) {
                        logger.e("TIMEOUT");
                        switch (pt) {
                            case DFUCPR_RecieveFirmwareImagePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_TIMEOUT, session));
                                break;
                            case DFUCPR_ReportReceivedSizePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_REPORTSIZE_TIMEOUT, session));
                                break;
                            case DFUCPR_ValidateFirmwarePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_VALIDATE_TIMEOUT, session));
                                break;
                            case DFUCPR_InitDfuParamsPacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_INITDFU_TIMEOUT, session));
                                break;
                            case FCPR_GoToDfuModePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_GOTODFU_TIMEOUT, session));
                                break;
                            case DFUCPR_StartDfuPacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_TIMEOUT, session));
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }
                    return null;
                }
                case device_connected:
                    unexpectedEvent(ue);
                    return null;
                // The inner switch only asserts that pt is one of the six known types. Any of them
                // ends in READY with DISCON_WAITING_RSP, with no recovery step.
                case device_disconnected: {
                    switch (pt) {
                        case DFUCPR_RecieveFirmwareImagePacket:
                            break;
                        case DFUCPR_ReportReceivedSizePacket:
                            break;
                        case DFUCPR_ValidateFirmwarePacket:
                            break;
                        case DFUCPR_InitDfuParamsPacket:
                            break;
                        case FCPR_GoToDfuModePacket:
                            break;
                        case DFUCPR_StartDfuPacket:
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    setState(new ReadyState(UpgradeOutcome.DISCON_WAITING_RSP, session));
                    return null;
                }
                case download_complete:
                    unexpectedEvent(ue);
                    return null;
                case download_failed:
                    unexpectedEvent(ue);
                    return null;
                case download_progress:
                    unexpectedEvent(ue);
                    return null;
                // A reply of another type is logged and dropped and the state keeps waiting. For
                // the awaited type, the branch below picks the next command and state.
                case command_response_received: {
                    final Packet packet = (Packet) args[0];
                    if (packet.isType(pt)) {
                        switch (pt) {
                            // After all chunks, a good receipt reply leads to the validate
                            // request. A refused one goes to RECOVERING with CMD_RECFWIMG_FAILED.
                            case DFUCPR_RecieveFirmwareImagePacket: {
                                final DFUCPR_RecieveFirmwareImagePacket receiveFirmwareImagePacket = (DFUCPR_RecieveFirmwareImagePacket) packet;
                                if (receiveFirmwareImagePacket.successfull()) {
                                    logger.i("receiveFirmwarePacket OK");
                                    sendValidateFirmware();
                                    setState(new WaitCommandResponseState(Packet.Type.DFUCPR_ValidateFirmwarePacket, session)); 
                                } else {
                                    logger.e("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_FAILED, session)); 
                                }
                            }
                                break;
                            // A size report is only logged. The state keeps waiting for the same
                            // type, so its next step comes from a later event or the timeout.
                            case DFUCPR_ReportReceivedSizePacket: {
                                final DFUCPR_ReportReceivedSizePacket reportReceivedSizePacket = (DFUCPR_ReportReceivedSizePacket) packet;
                                logger.i(reportReceivedSizePacket);
                            }
                                break;
                            // A good validation still goes through RECOVERING, where SUCCESS makes
                            // it send activate-and-reset. A CRC_ERROR reply is reported apart from
                            // other validation failures.
                            case DFUCPR_ValidateFirmwarePacket: {
                                final DFUCPR_ValidateFirmwarePacket validateFirmwarePacket = (DFUCPR_ValidateFirmwarePacket) packet;
                                if (validateFirmwarePacket.successfull()) {
                                    setState(new RecoveringState(UpgradeOutcome.SUCCESS, session)); 
                                } else {
                                    logger.e(validateFirmwarePacket);
                                    if (validateFirmwarePacket.getRspCode() == DFUCPR_Packet.DFUCPR_RspCode.CRC_ERROR) {
                                        setState(new RecoveringState(UpgradeOutcome.CMD_VALIDATE_CRC_FAILED, session)); 
                                    } else {
                                        setState(new RecoveringState(UpgradeOutcome.CMD_VALIDATE_FAILED, session)); 
                                    }
                                }
                                break;
                            }
                            // On a good reply the device is told to receive the image, and
                            // FLASHING starts sending chunks from its first tick.
                            case DFUCPR_InitDfuParamsPacket: {
                                final DFUCPR_InitDfuParamsPacket initDfuParamsPacket = (DFUCPR_InitDfuParamsPacket) packet;
                                if (initDfuParamsPacket.successfull()) {
                                    
                                    sendReceiveFirmwareImage();
                                    setState(new FlashingState(session)); 
                                } else {
                                    logger.e("initDfuParamsPacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_INITDFU_FAILED, session)); 
                                }
                                break;
                            }
                            // A good reply leads to RESTARTING, whose constructor sends the
                            // reboot. A refused reply goes to READY directly with
                            // CMD_GOTODFU_FAILED.
                            case FCPR_GoToDfuModePacket: {
                                final FCPR_GoToDfuModePacket goToDfuModePacket = (FCPR_GoToDfuModePacket) args[0];
                                if (goToDfuModePacket.successfull()) {
                                    setState(new RestartingState(session));
                                } else {
                                    setState(new ReadyState(UpgradeOutcome.CMD_GOTODFU_FAILED, session));
                                }
                                break;
                            }
                            // After a good StartDfu reply, the init params request goes to the
                            // Nordic control point and the two CRC bytes follow on the packet
                            // characteristic. The InitDfuParams reply is awaited next.
                            case DFUCPR_StartDfuPacket: {
                                final DFUCPR_StartDfuPacket startDfuPacket = (DFUCPR_StartDfuPacket) args[0];
                                if (startDfuPacket.successfull()) {
                                    sendInitDfuParams();
                                    sendDfuDataPacket(session.image.crc);
                                    setState(new WaitCommandResponseState(Packet.Type.DFUCPR_InitDfuParamsPacket, session));
                                } else {
                                    logger.e("startDfuPacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_FAILED, session));
                                }
                                break;
                            }
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        unexpectedPacket(packet);
                    }
                    return null;
                }
                // Cancelling while any of the six replies is pending goes through RECOVERING with
                // CANCEL_WAITING_RSP; any other pt trips the assertion.
                case user_cancel:
                    switch (pt) {
                        case DFUCPR_StartDfuPacket:
                        case DFUCPR_RecieveFirmwareImagePacket:
                        case FCPR_GoToDfuModePacket:
                        case DFUCPR_InitDfuParamsPacket:
                        case DFUCPR_ReportReceivedSizePacket:
                        case DFUCPR_ValidateFirmwarePacket:
                            setState(new RecoveringState(UpgradeOutcome.CANCEL_WAITING_RSP, session));
                            return null;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                case nordic_characteristic_received:
                    unexpectedEvent(ue);
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + ue);
            }
        }
        
    }
    
    /**
     * Waits, after the go-to-DFU reply, for the device to drop the link so the BLE stack can be
     * reset before DFU reconnection.
     */
    private class RestartingState extends UpgradeState {

        /**
         * Sending on entry means every path into RESTARTING, the first attempt or a retry from
         * WAIT_NORDIC_CHAR, issues one reboot request.
         */
        public RestartingState(UpgradeSession session) {
            super(session,"RESTARTING");

            logger.i("rebooting");
            sendRebootRequest();
        }

        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object[] args) {

            switch (ue) {
                // At count 1 the BLE link is interrupted with a reason string. The disconnect that
                // follows, from the reboot or this interrupt, moves the state on.
                case timer_tick: {
                    long timeInState = poller.getPollCountSec();
                    if (timeInState == 1) {
                        logger.i("interupting after", timeInState);
                        getObserver().getBtleDevice().interupt(true, "FCP_HelperGen3 RESTART TIMEOUT");
                    }
                    return null;
                }
                case device_connected:
                    ignoreEvent(ue);
                    return null; 
                // The link is interrupted and Bluetooth toggled off and on before waiting. The
                // later reconnect then arrives in WAIT_NORDIC_CHAR as device_connected.
                case device_disconnected:
                    logger.i("device_disconnected - toggling bluetooth");
                    getObserver().getBtleDevice().interupt(true, "FCP_HelperGen3 RESTARTING");
                    toggler.toggleOffOn();
                    setState(new WaitNordicCharState(session));
                    return null; 
                case download_complete:
                    unexpectedEvent(ue);
                    return null;
                case download_failed:
                    unexpectedEvent(ue);
                    return null;
                case download_progress:
                    unexpectedEvent(ue);
                    return null;
                case command_response_received:
                    unexpectedEvent(ue);
                    return null;
                // Cancel sends a second reboot request and ends in READY with CANCEL_RESTARTING,
                // without passing through RECOVERING.
                case user_cancel:
                    sendRebootRequest();
                    setState(new ReadyState(UpgradeOutcome.CANCEL_RESTARTING, session));
                    return null;
                case nordic_characteristic_received:
                    unexpectedEvent(ue);
                    return null;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + ue);
            }
        }
        
        @Override
        int getDownloadPercent() {
            return 100;
        }
        
        @Override
        int getFlashPercent() {
            return 0;
        }
    }
    
    /**
     * After the reboot, waits for the Nordic DFU characteristics to be delivered before starting DFU.
     */
    private class WaitNordicCharState extends UpgradeState {
        
        public WaitNordicCharState(UpgradeSession session) {
            super(session,"WAIT_NORDIC_CHAR");
        }

        @Override
        int getDownloadPercent() {
            return 100;
        }
        
        @Override
        int getFlashPercent() {
            return 0;
        }
        
        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object[] args) {
            
            switch (ue) {
                // Allows 60 counts, twice the command-reply window, for the reconnect. It then
                // leaves through RECOVERING with DFU_MODE_TIMEOUT.
                case timer_tick: {
                    final long pollCount = poller.getPollCountSec();
                    if (pollCount % 5 == 0) {
                        logger.i("Still WAIT_NORDIC_CHAR...");
                    }
                    if (pollCount >= 60) {
                        logger.e("TIMEOUT");
                        setState(new RecoveringState(UpgradeOutcome.DFU_MODE_TIMEOUT, session)); 
                    }
                    return null;
                }
                // nordic_characteristic_received has to arrive before the reconnect;
                // shared.controlPoint being set is the sign. If it is set, StartDfu goes to the
                // Nordic control point, then the image length without the CRC goes to the packet
                // characteristic. If it is not, the go-to-DFU cycle repeats and the miss is
                // counted in the session.
                case device_connected: {
                    final boolean dfuCharsDelivered;
                    final long length;
                    synchronized (shared) {   
                        dfuCharsDelivered = shared.controlPoint != null;
                        length = session.image.data.length;
                    }
                    logger.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);
                    if(dfuCharsDelivered) {
                        sendStartDfu();
                        sendImageSize(length);
                        setState(new WaitCommandResponseState(Packet.Type.DFUCPR_StartDfuPacket, session));
                    } else {
                        // With DFU_MODE_RETRIES at 5, misses 1 through 5 send go-to-DFU again. The
                        // sixth miss stops with DFU_MODE_FAILED and no recovery step.
                        session.dfuMisses += 1;
                        if (session.dfuMisses <= DFU_MODE_RETRIES) {
                            logger.e("not in DFU mode, restart procedure", session.dfuMisses);
                            sendGoToNordicDfuModeRequest();
                            setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToDfuModePacket, session));
                        } else {
                            logger.e("not in DFU mode, max retries reached", session.dfuMisses);
                            setState(new ReadyState(UpgradeOutcome.DFU_MODE_FAILED, session));
                        }
                    }
                    return null;
                }
                case device_disconnected:
                    ignoreEvent(ue);
                    return null; 
                case download_complete:
                    unexpectedEvent(ue);
                    return null;
                case download_failed:
                    unexpectedEvent(ue);
                    return null;
                case download_progress:
                    unexpectedEvent(ue);
                    return null;
                case command_response_received:
                    unexpectedEvent(ue);
                    return null;
                case user_cancel:
                    setState(new RecoveringState(UpgradeOutcome.CANCEL_WAITING_DFU, session));
                    return null;
                // Stores the delivered pair for the next device_connected and for the send
                // helpers, which read both from shared.
                case nordic_characteristic_received: {
                    final BTLECharacteristic.Type controlPointCharType = (BTLECharacteristic.Type) args[0];
                    final BTLECharacteristic.Type packetCharacteristic = (BTLECharacteristic.Type) args[1];
                    synchronized (shared) {
                        shared.controlPoint = controlPointCharType;
                        shared.packetCharacteristic = packetCharacteristic;
                    }    
                    return null;
                }
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + ue);
            }
        }
        
    }
    
    /*
     * Sends reset, exit DFU or reboot, then waits for the device to reconnect (or a timeout) before going back to
     * READY with the given reason.
     */
    private class RecoveringState extends UpgradeState {

        /**
         * Outcome handed to READY when recovery ends, whether by reconnect or by timeout.
         */
        final UpgradeOutcome reason;
        /**
         * Makes the off/on toggle run once even if several disconnect events arrive during
         * recovery.
         */
        boolean bluetoothToggled = false;
        
        /**
         * On success, activate-and-reset goes to the Nordic control point. On failure, exit DFU
         * goes to that control point if it is known; otherwise the reboot request is sent without
         * naming a characteristic, as in the go-to-DFU step.
         */
        public RecoveringState(UpgradeOutcome reason, UpgradeSession session) {
            super(session,"RECOVERING-" + reason);
            this.reason = reason;
            if (reason.isSuccess()) {
                logger.i("resetting");
                sendActivateAndReset();
            } else {
                final BTLECharacteristic.Type controlPoint = getControlCharacteristic();
                if (controlPoint != null) {
                    logger.i("exiting");
                    sendExitDfu(controlPoint);
                } else {
                    logger.i("rebooting");
                    sendRebootRequest();
                }
            }
        }

        @Override
        int getDownloadPercent() {
            return 100;
        }
        
        @Override
        int getFlashPercent() {
            return 100;
        }
        
        @Override
        FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object[] args) {
            
            switch (ue) {
                // At count 1 the link is interrupted. At 30, if no reconnect has moved the state
                // on, it goes to READY with the stored reason anyway.
                case timer_tick:
                    final long timeInState = poller.getPollCountSec();
                    if (timeInState == 1) {
                        getObserver().getBtleDevice().interupt(true, "FCP_HelperGen3 RECOVERY TIMEOUT");
                    } else if (timeInState == 30) {
                        logger.e("TIMEOUT waiting for device_disconnected");
                        setState(new ReadyState(reason, session)); 
                    }
                    return null;
                // A reconnect ends recovery; the stored reason, not the reconnect, decides whether
                // READY reports success or failure.
                case device_connected:
                    setState(new ReadyState(reason, session)); 
                    return null;
                case device_disconnected:
                    if (!bluetoothToggled) {
                        logger.i("device_disconnected - toggling bluetooth");
                        getObserver().getBtleDevice().interupt(true, "FCP_HelperGen3 RECOVERING");
                        toggler.toggleOffOn();
                        bluetoothToggled = true;
                    }
                    return null;
                case download_complete:
                    unexpectedEvent(ue);
                    return null;
                case download_failed:
                    unexpectedEvent(ue);
                    return null;
                case download_progress:
                    unexpectedEvent(ue);
                    return null;
                case command_response_received:
                    unexpectedEvent(ue);
                    return null;
                // Cancel is ignored here, since recovery already ends in READY with its own
                // reason.
                case user_cancel:
                    ignoreEvent(ue);
                    return null;
                // Unlike WAIT_NORDIC_CHAR, this state does not store the pair; it only answers
                // with exit DFU on the delivered control point.
                case nordic_characteristic_received: {
                    unexpectedEvent(ue);
                    final BTLECharacteristic.Type characteristicType = (BTLECharacteristic.Type) args[0];
                    sendExitDfu(characteristicType);
                    return null;
                }
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                default:
                    throw new AssertionError("Unexpected enum constant " + ue);
            }
        }
        
    }
    
    /**
     * Base of all states. Constructing one logs and relabels the logger, restarts the poller and
     * sets 1000 ms ticks, so each state's tick count starts at its own construction. setState then
     * publishes it. A non-null result from handleEvent goes back to a synchronous caller such as
     * upgradeFirmware.
     */
    private abstract class UpgradeState {
        
        final UpgradeSession session;
        
        public UpgradeState(UpgradeSession session, String stateName) {
            logger.i("goto", stateName);
            logger.setPrefix(stateName);
            this.session = session;
            poller.restart();
            poller.setPollTimeMs(1000);
        }
        
        public boolean isBusy() {
            return true; // Default is TRUE
        }
        
        abstract int getDownloadPercent();
        
        abstract int getFlashPercent();

        // return null for processing in progress
        abstract FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object[] args);
    }
    
    /**
     * Per-attempt data carried from state to state. READY's outcome constructor starts a fresh
     * one, so the image, download and dfuMisses do not carry into the next attempt.
     */
    private static class UpgradeSession {
        
        AsyncFileDownload download;
        
        FirmwareImage image;
        
        /**
         * Reconnects without Nordic characteristics during this attempt; reported to analytics
         * when the attempt ends.
         */
        int dfuMisses = 0;
    }
    
    /*
     * These need to be avialable to the proper FWU thread and the outside world, therefore are made thread safe.
     */
    private static class SharedUpgradeState {
        
        /**
         * Current state. Every read and write, including each event dispatch, happens under the
         * lock on shared.
         */
        UpgradeState state;

        /**
         * Nordic DFU control point, set by WAIT_NORDIC_CHAR and cleared by READY's outcome
         * constructor; null means the DFU characteristics have not been delivered for this
         * attempt.
         */
        BTLECharacteristic.Type controlPoint;

        BTLECharacteristic.Type packetCharacteristic;
        
        /**
         * Null after an upgrade has started; set by READY's outcome constructor or by
         * upgradeFirmware when the request fails at once.
         */
        FirmwareUpgradeResult lastResult;
    }
    
    /**
     * Also the lock for all state. Java monitors are reentrant, so handlers that already hold it
     * can call setState and the getters, which lock it again.
     */
    private final SharedUpgradeState shared = new SharedUpgradeState();
    
    private final RunPoller poller;
    
    /**
     * Sequence number for DFU data packets, incremented before each send. The CRC write and the
     * image chunks share it, and no shown code resets it between upgrades.
     */
    private final AtomicInteger packetCounter;
    
    private final Context context;
    
    /**
     * Turns Bluetooth off and on after a disconnect in RESTARTING and RECOVERING.
     */
    private final BTLEToggler toggler;
 
    /**
     * The poller must be assigned before the first state is built, because the UpgradeState
     * constructor restarts it. shared.state stays null until the final setState, so no event can
     * be handled before then.
     */
    public FcpHelperGen3(Observer observer, BTLECharacteristic.Type characteristicType, Context ctx) {
        super(observer, characteristicType);

        // Each poller run becomes a timer_tick on whichever state is current.
        this.poller = RunPoller.main(1000, "FCP_HelperGen3", new Runnable() {
            @Override
            public void run() {
                handleEvent(UpgradeEvent.timer_tick);
            }
        });
        
        this.packetCounter = new AtomicInteger(0);

        this.context = ctx;

        toggler = new BTLEToggler(ctx, 100, "FCP_HelperGen3-Toggler");

        // This helper drives only the firmware control point; the Nordic characteristics arrive
        // later through setNordicDfuCharacteristic.
        if (!characteristicType.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + characteristicType);
        }

        setState(new ReadyState(new UpgradeSession()));
    }
    
    /**
     * Only READY reports not busy; every other state inherits true.
     */
    @Override
    public boolean isFirmwareUpgradeInProgress() {
        synchronized (shared) {
            boolean busy = shared.state.isBusy();
            return busy;
        }
    }
    
    @Override
    protected void clearListeners() {
        // NOP
    }

    /**
     * How cancel is handled depends on the state: DOWNLOADING and RESTARTING go to READY, the
     * device-facing states go through RECOVERING, and READY and RECOVERING ignore it.
     */
    @Override
    public void cancelFirmwareUpgrade() {
        logger.i("cancelFirmwareUpgrade");
        handleEvent(UpgradeEvent.user_cancel);
    }
    
    @Override
    public int getFirmwareDownloadProgess() {
        synchronized (shared) {
            return shared.state.getDownloadPercent();
        }
    }
    
    @Override
    public int getFirmwareFlashProgess() {
        synchronized (shared) {
            return shared.state.getFlashPercent();
        }
    }
    
    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        synchronized (shared) {
            FirmwareUpgradeResult lastFirmwareResult = shared.lastResult;
            return lastFirmwareResult;
        }
    }
    
    @Override
    protected void onDeviceConnected() {
        handleEvent(UpgradeEvent.device_connected);
    }
    
    @Override
    protected void onDeviceNotConnected() {
        logger.i("onDeviceNotConnected");
        handleEvent(UpgradeEvent.device_disconnected);
    }
    
    /**
     * Only the six command reply types become events; every other packet type is dropped here
     * without logging.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {

        switch (packet.getType()) {
            case DFUCPR_StartDfuPacket:
            case DFUCPR_RecieveFirmwareImagePacket:
            case FCPR_GoToDfuModePacket:
            case DFUCPR_InitDfuParamsPacket:
            case DFUCPR_ReportReceivedSizePacket:
            case DFUCPR_ValidateFirmwarePacket:
                logger.i("processPacket", packet);
                handleEvent(UpgradeEvent.command_response_received, packet);
                break;
            default:
                break;
        }
    }
    
    
    /**
     * Rejects any pair other than NORDIC_DFU_CONTROL_POINT with NORDIC_DFU_PACKET before
     * dispatching. Only WAIT_NORDIC_CHAR keeps them; READY, DOWNLOADING and RECOVERING answer with
     * exit DFU.
     */
    public void setNordicDfuCharacteristic(BTLECharacteristic.Type controlPointCharType, BTLECharacteristic.Type packetCharacteristic) {
        logger.i("setNordicDfuCharacteristic", controlPointCharType, packetCharacteristic);
        if (!controlPointCharType.equals(BTLECharacteristic.Type.NORDIC_DFU_CONTROL_POINT)) {
            throw new IllegalArgumentException("NORDIC_DFU_CONTROL_POINT characteristic expected");
        } else if (!packetCharacteristic.equals(BTLECharacteristic.Type.NORDIC_DFU_PACKET)) {
            throw new IllegalArgumentException("NORDIC_DFU_PACKET characteristic expected");
        } else {
            handleEvent(UpgradeEvent.nordic_characteristic_received, controlPointCharType, packetCharacteristic);
        }
    }
    
    /**
     * Every state returns a non-null result for user_upgrade, so r is set. A started upgrade
     * clears lastResult to null so READY can record the final outcome later. A refusal or an
     * immediate failure is stored at once and replaces what READY's constructor may have written.
     */
    @Override
    public FirmwareUpgradeResult upgradeFirmware(FirmwareVersion firmwareVersion) {
        logger.i("upgradeFirmware", firmwareVersion);
        
        FirmwareUpgradeResult r = handleEvent(UpgradeEvent.user_upgrade, firmwareVersion);
        if (r.success()) {
            setLastResult(null);
        } else {
            setLastResult(r);
        }

        return r;
    }
    
    private void unexpectedPacket(Packet tp) {
        logger.e("Unexpected packet", tp);
    }
    
    private void unexpectedEvent(UpgradeEvent e) {
        logger.e("Unexpected event", e);
    }
    
    private void ignoreEvent(UpgradeEvent e) {
        logger.d("Ignoring event", e);
    }
    
    private boolean sendActivateAndReset() {
        logger.i("sendActivateAndReset");
        // Writes to the Nordic control point read from shared; RecoveringState calls it only for
        // SUCCESS, before READY clears that control point.
        return executeWriteCommand(getControlCharacteristic(), DFUCP_Packet.DFUCP_OpCode.ACTIVATE_AND_RESET.getCode(), Packet.Type.DFUCP_ActivateAndResetPacket).success();
    }
    
    /**
     * Writes to the Nordic packet characteristic read from shared, tagging each write with the
     * next packetCounter value. A failed queue result is logged and returned as false.
     */
    private boolean sendDfuDataPacket(byte[] data) {
        BTLEQueueResult result = executeWriteCommand(getPacketCharacteristic(), data, Packet.Type.DFU_DataPacket, packetCounter.incrementAndGet());
        if (!result.success()) {
            logger.e("sendDfuDataPacket executeWriteCommand returned", result);
            return false;
        }
        return true;
    }
    
    /**
     * Takes the control point as an argument instead of reading shared, so it can answer
     * characteristics delivered to states that do not store them.
     */
    private boolean sendExitDfu(BTLECharacteristic.Type controlPoint) {
        logger.i("sendExitDfu - custom characteristic");
        
        return executeWriteCommand(controlPoint, DFUCP_Packet.DFUCP_OpCode.EXIT_DFU.getCode(), Packet.Type.DFUCP_ExitDfuPacket).success();
    }
    
    /**
     * Sent without naming a characteristic, unlike the DFU commands, which name the Nordic control
     * point from shared.
     */
    private boolean sendGoToNordicDfuModeRequest() {
        logger.i("sendGoToNordicDfuModeRequest");
        return executeWriteCommand(FCP_Packet.FCP_OpCode.GOTO_DFU_MODE.getCode(), Packet.Type.FCP_GoToDfuModePacket).success();
    }
    
    /**
     * Encodes the length as four little-endian bytes, so 70000 (0x00011170) becomes 0x70, 0x11,
     * 0x01, 0x00; bits above 32 are dropped.
     */
    private boolean sendImageSize(long size) {
        logger.i("sendImageSize", size);
        final byte[] data = new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)};
        return executeWriteCommand(getPacketCharacteristic(), data, Packet.Type.DFU_SizePacket).success();
    }

    private boolean sendInitDfuParams() {
        logger.i("sendInitDfuParams");
        final byte data = DFUCPR_InitDfuParamsPacket.encodeRequest();
        return executeWriteCommand(getControlCharacteristic(), data, Packet.Type.DFUCPR_InitDfuParamsPacket).success();
    }
    
    private boolean sendRebootRequest() {
        logger.i("sendRebootRequest");
        return executeWriteCommand(FCP_Packet.FCP_OpCode.REBOOT.getCode(), Packet.Type.FCP_RebootPacket).success();
    }
    
    private boolean sendReceiveFirmwareImage() {
        logger.i("sendReceiveFirmwareImage");
        final byte data = DFUCPR_RecieveFirmwareImagePacket.encodeRequest();
        return executeWriteCommand(getControlCharacteristic(), data, Packet.Type.DFUCPR_RecieveFirmwareImagePacket).success();
    }
    
    private boolean sendStartDfu() {
        logger.i("sendStartDFU");
        final byte data = DFUCPR_StartDfuPacket.encodeRequest();
        return executeWriteCommand(getControlCharacteristic(), data, Packet.Type.DFUCPR_StartDfuPacket).success();
    }
    
    private boolean sendValidateFirmware() {
        logger.i("sendValidateFirmware");
        final byte data = DFUCPR_ValidateFirmwarePacket.encodeRequest();
        return executeWriteCommand(getControlCharacteristic(), data, Packet.Type.DFUCPR_ValidateFirmwarePacket).success();
    }
    
    /**
     * Only replaces the reference. The old state's constructor side effects have already happened,
     * and the new one's ran when it was built.
     */
    private void setState(UpgradeState state) {
        synchronized (shared) {
            shared.state = state;
        }
    }

    
    private void setLastResult(FirmwareUpgradeResult r) {
        synchronized (shared) {
            shared.lastResult = r;
        }
    }
    
    /**
     * Dispatches every event under the lock, so timer ticks, BLE callbacks, download callbacks and
     * user calls are handled one at a time. Ticks are not logged because they arrive every 1000
     * ms, or every 25 ms while flashing.
     */
    private FirmwareUpgradeResult handleEvent(UpgradeEvent ue, Object... args) {
        if (ue != UpgradeEvent.timer_tick) {
            logger.v("handleEvent", ue);
        }
        synchronized (shared) {
            return shared.state.handleEvent(ue, args);
        }
    }
    
    private BTLECharacteristic.Type getControlCharacteristic() {
        synchronized (shared) {
            return shared.controlPoint;
        }
    }
    
    private BTLECharacteristic.Type getPacketCharacteristic() {
        synchronized (shared) {
            return shared.packetCharacteristic;
        }
    }
    
    /**
     * Creates and begins an AsyncFileDownload whose callbacks come back as events. SUCCESS means
     * only that the request to begin succeeded; the end of the download is reported later through
     * the observer.
     */
    private UpgradeOutcome startDownload(String url, File file, UpgradeSession session) {
        
        logger.i("startDownload", url, file);

        AsyncFileDownload.Observer observer = new AsyncFileDownload.Observer() {
            
            @Override
            public void onDownloadFailed(AsyncFileDownload afd, AsyncDownload.AsyncDownloadError error) {
                logger.i("onDownloadFailed", error);
                // CANCELLED raises no event because a cancel comes from READY's outcome
                // constructor, after the state has already left DOWNLOADING. Both connection
                // errors map to DOWNLOAD_CONNECTION_ERR.
                switch (error) {
                    case CANCELLED:
                        break;
                    case CONNECTION_ERROR:
                    case CONNECTION_TIMEOUT:
                        handleEvent(UpgradeEvent.download_failed, UpgradeOutcome.DOWNLOAD_CONNECTION_ERR);
                        break;
                    case SERVER_ERROR:
                        handleEvent(UpgradeEvent.download_failed, UpgradeOutcome.DOWNLOAD_SERVER_ERR);
                        break;
                    default:
                        throw new AssertionError("Unexpected enum constant " + error);
                }
            }

            @Override
            public void onDownloadComplete(AsyncFileDownload afd, File file) {
                logger.i("onDownloadComplete", file);
                handleEvent(UpgradeEvent.download_complete, file);
            }

            @Override
            public void onDownloadProgressChanged(AsyncFileDownload afd, int downloadPercent) {
                logger.i("onDownloadProgressChanged", downloadPercent);
                handleEvent(UpgradeEvent.download_progress, downloadPercent);
            }
            
        };
        
        final AsyncFileDownload asyncFileDownload = new AsyncFileDownload(url, file, context, observer);
        
        // Kept only if the session has no download yet, so READY's fresh session receives it on
        // the first call.
        if (session.download == null) {
            session.download = asyncFileDownload;
        }
        
        if (asyncFileDownload.begin().success()) {
            return UpgradeOutcome.SUCCESS;
        } else {
            logger.e("startDownload the request to start download FAILED");
            return UpgradeOutcome.DOWNLOAD_START_FAILED;
        }
    }
    
    /**
     * Returns null when the file cannot be read or has two bytes or fewer. Otherwise the last two
     * bytes become the CRC, so a 100-byte file gives a 98-byte image and a 3-byte file a 1-byte
     * image; the image is never empty.
     */
    private static FirmwareImage readFirmwareImage(File file) {
        logger.i("readFirmwareData", file);
        final FirmwareImage image;
        final byte[] fileData = FileHelper.readBytes(file);
        if (fileData == null || fileData.length <= 2) {
            logger.e("readFirmwareData file read failed or file empty");
            image = null;
        } else {
            // The last two bytes of the file are the firmware CRC
            byte[] dfuFirmware = Arrays.copyOfRange(fileData, 0, fileData.length - 2);
            byte[] crc = new byte[]{fileData[fileData.length - 2], fileData[fileData.length - 1]};
            logger.i("readFirmwareData CRC", Convert.bytesToHexString(crc));
            image = new FirmwareImage(dfuFirmware, crc);
        }
        return image;
    }
    
}

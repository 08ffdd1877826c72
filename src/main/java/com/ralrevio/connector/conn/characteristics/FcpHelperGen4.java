/*
 * Runs a firmware upgrade for one device as an event-driven state machine. A ready state takes the
 * image from a local file or a download and asks the device to enter DFU mode. The machine then
 * waits for the device to reconnect with DFU control and packet characteristics, sends start, size
 * and init commands, streams the image in 20-byte data packets, validates it and resets the
 * device. Connection changes, upgrade and cancel requests, response packets, download callbacks
 * and poller ticks each become an UpgradeEvent that handleEvent passes to the current DfuState
 * under the upgradeState lock. Each state constructor restarts the poller, and many failures and
 * cancels pass through RecoveringState before ReadyState records the outcome.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.io.FileHelper;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.FirmwareUpgrade;
import com.ralrevio.connector.capabilities.FirmwareUpgrade.FirmwareUpgradeResult;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.conn.devices.btle.BTLEQueueResult;
import com.ralrevio.connector.conn.devices.btle.BTLEToggler;
import com.ralrevio.connector.firmware.FirmwareVersion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dfu4.DFU4CP_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_InitDfuParamsPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_Packet;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_RecieveFirmwareImagePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ReportReceivedSizePacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_StartDfuPacket;
import com.ralrevio.connector.packets.dfu4.response.DFU4CPR_ValidateFirmwarePacket;
import com.ralrevio.connector.packets.firmware.FCP_Packet;
import com.ralrevio.connector.packets.firmware.response.FCPR_GoToDfuModePacket;
import com.ralrevio.connector.util.Convert;
import com.ralrevio.connector.util.log.GoogleAnalytics;
import com.ralrevio.connector.util.net.AsyncDownload;
import com.ralrevio.connector.util.net.AsyncFileDownload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the FirmwareUpgrade process for Gen4 devices
 */
class FcpHelperGen4 extends FCP_Helper {

    private static final Logger LOG = new Logger("FCP_HelperGen4");

    private final Context context;
    /**
     * Serves as both the lock and the holder of everything shared across threads. Every read or
     * write of its fields in this class happens inside synchronized (upgradeState). Because
     * setState and each state's handleEvent run inside that block, every state transition is also
     * made under it.
     */
    private final UpgradeState upgradeState = new UpgradeState();
    /**
     * RecoveringState and RestartingState use it to switch Bluetooth off and on after the device
     * drops its connection.
     */
    private final BTLEToggler toggler;

    /**
     * Each run feeds timer_tick into the state machine. DfuState constructors restart it and set
     * the period to 1000 ms, FlashingState then lowers it to 25 ms, and both ReadyState
     * constructors stop it. Ticks therefore flow only while a busy state is current.
     */
    private final RunPoller poller = RunPoller.main(1000, "FCP_HelperGen4", new Runnable() {
        @Override
        public void run() {
            handleEvent(UpgradeEvent.timer_tick);
        }
    });

    /**
     * Incremented once for each DFU data packet (the init-params payload and each image chunk) and
     * passed with the write, so the first packet gets 1. Nothing here resets it, so the numbering
     * continues from one upgrade session to the next.
     */
    private final AtomicInteger sequenceNumber = new AtomicInteger(0);

    /**
     * Requires chrType to be FIRMWARE_CONTROL_POINT; any other type throws AssertionError, but
     * only after the superclass constructor has already run. Field initialisers such as the poller
     * run before this body, so they exist before the first state is built.
     */
    public FcpHelperGen4(
            @NonNull Observer observer,
            @NonNull BTLECharacteristic.Type chrType,
            @NonNull Context context
    ) {
        super(observer, chrType);
        this.context = context;
        toggler = new BTLEToggler(context, 100, "FCP_HelperGen4-Toggler");

        //noinspection ConstantConditions
        if (!chrType.equals(BTLECharacteristic.Type.FIRMWARE_CONTROL_POINT)) {
            throw new AssertionError("Incorrect characterisitc type " + chrType);
        }

        // Uses the one-argument ReadyState constructor, which stops the poller its super
        // constructor just restarted. That constructor records no outcome and notifies no one, so
        // lastResult and both DFU characteristics stay null until an upgrade ends.
        setState(new ReadyState(new UpgradeSession()));
    }

    //
    // FCP_Helper
    //

    @Override
    protected void onDeviceNotConnected() {
        LOG.i("onDeviceNotConnected");

        // States react differently: RecoveringState toggles Bluetooth on the first disconnect,
        // RestartingState moves on to wait for the DFU characteristics, the waiting and flashing
        // states record a failure, and ReadyState ignores it.
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    protected void onDeviceConnected() {
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected void clearListeners() {
        // Nothing needed
    }

    //
    // FirmwareUpgrade
    //

    @Override
    public boolean isFirmwareUpgradeInProgress() {
        // Every state except ReadyState reports busy. This is true from the moment an upgrade is
        // accepted until some ReadyState becomes current again.
        synchronized (upgradeState) {
            return upgradeState.currentState.isBusy();
        }
    }

    @Override
    public int getFirmwareDownloadProgess() {
        // Delegates to the current state. ReadyState answers -1, DownloadingState answers the last
        // percentage it received, and every state after the download answers 100.
        synchronized (upgradeState) {
            return upgradeState.currentState.getDownloadProgress();
        }
    }

    @Override
    public int getFirmwareFlashProgess() {
        // ReadyState answers -1 and FlashingState the share of image bytes sent so far.
        // RecoveringState answers 100. The downloading, restarting, characteristic-wait and
        // command-wait states answer 0, including while waiting for validation after every byte
        // has gone out.
        synchronized (upgradeState) {
            return upgradeState.currentState.getFlashProgress();
        }
    }

    @Override
    public FirmwareUpgradeResult upgradeFirmware(@NonNull FirmwareVersion version) {
        LOG.i("upgradeFirmware", version);

        // Every state returns a non-null result for user_upgrade, which the success() call below
        // relies on. ReadyState answers whether the upgrade could start; all other states answer
        // UPGRADE_ALREADY_IN_PROGRESS.
        FirmwareUpgradeResult result = handleEvent(UpgradeEvent.user_upgrade, version);

        // Runs after the state machine has acted, so a failure result here replaces any lastResult
        // a new ReadyState stored. For example, an unreadable local file leaves FILE_ERROR rather
        // than FIRMWARE_PARSE_ERROR. An UPGRADE_ALREADY_IN_PROGRESS answer also replaces
        // lastResult while the running upgrade carries on.
        if (result.success()) {
            setLastFirmwareResult(null);
        } else {
            setLastFirmwareResult(result);
        }

        return result;
    }

    @Override
    public FirmwareUpgradeResult getLastFirmwareResult() {
        // Holds the result set by the last ReadyState given an outcome, or by upgradeFirmware. It
        // is null before any upgrade and after an upgrade has started successfully.
        synchronized (upgradeState) {
            return upgradeState.lastResult;
        }
    }

    @Override
    public void cancelFirmwareUpgrade() {
        LOG.i("cancelFirmwareUpgrade");

        // The effect depends on the state. Downloading ends at once in ReadyState, and restarting
        // sends one more reboot and ends in ReadyState. Waiting and flashing states go through
        // RecoveringState to take the device out of DFU. RecoveringState and ReadyState only log
        // it.
        handleEvent(UpgradeEvent.user_cancel);
    }

    //
    // Packet HANDLING
    //

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Only these six response types are forwarded, as command_response_received with the
        // packet as the single argument. Every other packet type is dropped without being logged.
        switch (packet.getType()) {
            case DFU4CPR_StartDfuPacket:
            case DFU4CPR_RecieveFirmwareImagePacket:
            case FCPR_GoToDfuModePacket:
            case DFU4CPR_InitDfuParamsPacket:
            case DFU4CPR_ReportReceivedSizePacket:
            case DFU4CPR_ValidateFirmwarePacket:
                LOG.i("processPacket", packet);
                handleEvent(UpgradeEvent.command_response_received, packet);
                break;
            default:
                break;
        }
    }

    /**
     * Both arguments must be the dedicated DFU control and packet types; any other pair throws
     * IllegalArgumentException before an event is raised. Only the characteristic-wait state
     * stores the pair. ReadyState, DownloadingState and RecoveringState instead send an exit-DFU
     * command on the control type, and the remaining states just log the event.
     */
    public void setWahooDfuCharacteristic(@NonNull BTLECharacteristic.Type controlType,
                                          @NonNull BTLECharacteristic.Type packetType) {
        LOG.i("setWahooDfuCharacteristic", controlType, packetType);

        //noinspection ConstantConditions
        if (controlType.equals(BTLECharacteristic.Type.WAHOO_DFU_CONTROL_POINT)) {
            //noinspection ConstantConditions
            if (packetType.equals(BTLECharacteristic.Type.WAHOO_DFU_PACKET)) {
                handleEvent(UpgradeEvent.wahoo_dfu_characteristic_received, controlType, packetType);
            } else {
                throw new IllegalArgumentException("WAHOO_DFU_PACKET characteristic expected");
            }
        } else {
            throw new IllegalArgumentException("WAHOO_DFU_CONTROL_POINT characteristic expected");
        }
    }

    //
    // ENVIRONMENT
    //

    private void setLastFirmwareResult(@Nullable FirmwareUpgradeResult result) {
        synchronized (upgradeState) {
            upgradeState.lastResult = result;
        }
    }

    /**
     * This is the single entry point for events, so poller ticks, download callbacks, packet
     * processing and public calls are handled one at a time under the upgradeState lock. Any state
     * constructor run from a handler, including the commands it sends, also runs under the lock.
     * Timer ticks are left out of the verbose log; during flashing they arrive every 25 ms. Only
     * user_upgrade is sure to get a non-null answer.
     */
    @NonNull
    private FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object... args) {
        if (event != UpgradeEvent.timer_tick) LOG.v("handleEvent", event);
        synchronized (upgradeState) {
            return upgradeState.currentState.handleEvent(event, args);
        }
    }

    private void ignoreEvent(@NonNull UpgradeEvent event) {
        LOG.d("Ignoring event", event);
    }

    private void unexpectedEvent(@NonNull UpgradeEvent event) {
        LOG.e("Unexpected event", event);
    }

    private void unexpectedPacket(@NonNull Packet packet) {
        LOG.e("Unexpected packet", packet);
    }

    /**
     * The characteristic-wait state sets both types when the device reports them, and the
     * outcome-recording ReadyState constructor clears them. Null means none has been received
     * since the last outcome was recorded.
     */
    @Nullable
    private BTLECharacteristic.Type getDfuControlCharacteristic() {
        synchronized (upgradeState) {
            return upgradeState.controlCharacteristic;
        }
    }

    @Nullable
    private BTLECharacteristic.Type getDfuPacketCharacteristic() {
        synchronized (upgradeState) {
            return upgradeState.packetCharacteristic;
        }
    }

    /**
     * Synchronised like handleEvent, and because the lock is re-entrant the nested call from
     * inside a handler does not block. The new state's constructor, including any command it
     * sends, has finished before the state becomes current, and a reply cannot be handled until
     * the lock is released.
     */
    private void setState(@NonNull DfuState state) {
        synchronized (upgradeState) {
            this.upgradeState.currentState = state;
        }
    }

    //
    // COMMANDS
    //

    private boolean sendExitDfu(@NonNull BTLECharacteristic.Type dfuChar) {
        // Writes the RESET_SYSTEM opcode to the characteristic passed in, not the stored one. This
        // lets states that never stored a DFU characteristic still send it. Returns whether the
        // write call reported success.
        LOG.i("sendExitDfu - custom characteristic");

        return executeWriteCommand(dfuChar, DFU4CP_Packet.DFU4CP_OpCode.RESET_SYSTEM.getCode(),
                Packet.Type.DFU4CP_ExitDfuPacket).success();
    }

    private boolean sendRebootRequest() {
        LOG.i("sendRebootRequest");
        // Uses the executeWriteCommand overload without a characteristic argument, unlike the DFU
        // commands, which name the stored control or packet characteristic.
        return executeWriteCommand(FCP_Packet.FCP_OpCode.REBOOT.getCode(), Packet.Type.FCP_RebootPacket).success();
    }

    private boolean sendGoToWahooDfuModeRequest() {
        LOG.i("sendGoToWahooDfuModeRequest");

        // Its reply arrives as FCPR_GoToDfuModePacket, which WaitCommandResponseState waits for
        // both on first entry and on each retry.
        return executeWriteCommand(FCP_Packet.FCP_OpCode.GOTO_DFU_MODE.getCode(),
                Packet.Type.FCP_GoToDfuModePacket).success();
    }

    private boolean sendActivateAndReset() {
        LOG.i("sendActivateAndReset");

        // Only RecoveringState sends this, and only for a SUCCESS outcome, which follows a
        // successful validate reply. It goes to the stored control characteristic.
        return executeWriteCommand(getDfuControlCharacteristic(),
                DFU4CP_Packet.DFU4CP_OpCode.ACTIVATE_AND_RESET.getCode(),
                Packet.Type.DFU4CP_ActivateAndResetPacket).success();
    }

    private boolean sendStartDfu(byte reqCode) {
        LOG.i("sendStartDFU");

        // The only caller passes the APP request code. The reply is awaited as
        // DFU4CPR_StartDfuPacket.
        final byte[] params = DFU4CPR_StartDfuPacket.encodeRequest(reqCode);
        return executeWriteCommand(getDfuControlCharacteristic(), params,
                Packet.Type.DFU4CPR_StartDfuPacket).success();
    }

    /**
     * Builds a 12-byte payload of three 32-bit values, each low byte first, in an order that
     * differs from the parameter order. The casts drop bits above 32. Example: size 70000
     * (0x00011170) with both other sizes 0 gives 00 00 00 00 00 00 00 00 70 11 01 00. It is
     * written to the packet characteristic, not the control one.
     */
    private boolean sendImageSize(long size, long _bl_size, long _app_size) {
        LOG.i("sendImageSize", size);
        // Bl Size (4 bytes)
        // App Size (4 bytes)
        // Image Size (4 bytes)
        final byte[] command = {
                (byte) _bl_size,
                (byte) (_bl_size >> 8),
                (byte) (_bl_size >> 16),
                (byte) (_bl_size >> 24),
                (byte) _app_size,
                (byte) (_app_size >> 8),
                (byte) (_app_size >> 16),
                (byte) (_app_size >> 24),
                (byte) size,
                (byte) (size >> 8),
                (byte) (size >> 16),
                (byte) (size >> 24)
        };
        return executeWriteCommand(getDfuPacketCharacteristic(), command,
                Packet.Type.DFU_SizePacket).success();
    }

    /**
     * Sends raw bytes on the packet characteristic with the next sequence number. It is used for
     * the 14-byte init-params payload and for every image chunk; a failed write is logged and
     * returns false.
     */
    private boolean sendDfuDataPacket(@NonNull byte[] data) {
        BTLEQueueResult result = executeWriteCommand(getDfuPacketCharacteristic(),
                data, Packet.Type.DFU_DataPacket, sequenceNumber.incrementAndGet());

        if (result.success()) {
            LOG.i("sent init params");
            return true;
        } else {
            LOG.e("sendDfuDataPacket executeWriteCommand returned", result);
            return false;
        }
    }

    /**
     * Sent once when flashing begins. While waiting for its reply after the last chunk, it is sent
     * again every fifth second.
     */
    private boolean sendReceiveFirmwareImage() {
        LOG.i("sendReceiveFirmwareImage");

        return executeWriteCommand(getDfuControlCharacteristic(),
                DFU4CPR_RecieveFirmwareImagePacket.encodeRequest(),
                Packet.Type.DFU4CPR_RecieveFirmwareImagePacket).success();
    }

    private boolean sendInitDfuParams() {
        LOG.i("sendInitDfuParams");

        // Sent right after a successful start-DFU reply and followed by the init-params data
        // packet. No state waits for a reply to this first request.
        return executeWriteCommand(getDfuControlCharacteristic(),
                DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0x00),
                Packet.Type.DFU4CPR_InitDfuParamsPacket).success();
    }
    /**
     * Sent from the intermediate wait on its first even second. This is the init-params request
     * whose reply decides whether flashing starts.
     */
    private boolean sendInitDfuParamsFlagOne() {
        LOG.i("sendInitDfuParams");

        return executeWriteCommand(getDfuControlCharacteristic(),
                DFU4CPR_InitDfuParamsPacket.encodeRequest((byte) 0x01),
                Packet.Type.DFU4CPR_InitDfuParamsPacket).success();
    }

    private boolean sendValidateFirmware() {
        LOG.i("sendValidateFirmware");

        // Sent once the receive-firmware-image reply reports success; the reply separates
        // CRC_ERROR from other failures.
        return executeWriteCommand(getDfuControlCharacteristic(),
                DFU4CPR_ValidateFirmwarePacket.encodeRequest(),
                Packet.Type.DFU4CPR_ValidateFirmwarePacket).success();
    }

    //
    // DFU STATE MACHINE
    //

    /**
     * The reason the firmware upgrade process stopped
     */
    private enum UpgradeOutcome {
        /**
         * Several outcomes share one FirmwareUpgradeResult. The constant's own name is what
         * ReadyState sends to analytics, so it carries the finer detail. isSuccess() decides
         * whether ReadyState reports completion or failure and whether RecoveringState activates
         * the image or exits DFU.
         */
        CANCEL_DOWNLOADING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_FLASHING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_RESTARTING(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_DFU(FirmwareUpgradeResult.USER_CANCELLED),
        CANCEL_WAITING_RSP(FirmwareUpgradeResult.USER_CANCELLED),

        /**
         * Each CMD_ outcome names the command whose reply failed or did not arrive within the
         * 30-second wait. The _FLASH variants are failure replies received while FlashingState was
         * streaming data.
         */
        CMD_GOTODFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_GOTODFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_INITDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_INITDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_RECFWIMG_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_RECFWIMG_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_REPORTSIZE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_STARTDFU_FAILED_FLASH(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_STARTDFU_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),
        CMD_VALIDATE_CRC_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_FAILED(FirmwareUpgradeResult.DEVICE_ERROR),
        CMD_VALIDATE_TIMEOUT(FirmwareUpgradeResult.DEVICE_TIMEOUT),

        /**
         * DFU_MODE_FAILED follows the sixth reconnection without DFU characteristics.
         * DFU_MODE_TIMEOUT follows 60 seconds in the characteristic-wait state.
         */
        DFU_MODE_FAILED(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),
        DFU_MODE_TIMEOUT(FirmwareUpgradeResult.DEVICE_NO_DFU_MODE),

        /**
         * Disconnects while downloading, flashing or waiting for a reply. Only the flashing case
         * goes through RecoveringState; the other two go straight to ReadyState.
         */
        DISCON_DOWNLOADING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_FLASHING(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),
        DISCON_WAITING_RSP(FirmwareUpgradeResult.DEVICE_CONNECTION_ERROR),

        DOWNLOAD_CONNECTION_ERR(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),
        DOWNLOAD_SERVER_ERR(FirmwareUpgradeResult.DOWNLOAD_SERVER_ERROR),
        /**
         * begin() did not report success. It is mapped to the same result as a connection error.
         */
        DOWNLOAD_START_FAILED(FirmwareUpgradeResult.DOWNLOAD_CONNECTION_ERROR),

        FW_FILE_ERROR(FirmwareUpgradeResult.FIRMWARE_PARSE_ERROR),

        /**
         * startDownload also returns this when a download has merely begun, so there it means "no
         * failure yet", not a finished upgrade.
         */
        SUCCESS(FirmwareUpgradeResult.SUCCESS);

        private final FirmwareUpgradeResult result;

        private UpgradeOutcome(FirmwareUpgradeResult result) {
            this.result = result;
        }

        /**
         * @return The FirmwareUpgradeResult to be used in firmwareUpgradeComplete()
         */
        @NonNull
        FirmwareUpgradeResult getResult() {
            return result;
        }

        boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    /**
     * Holds the image bytes, with the two-byte CRC already split off by readFirmwareImage.
     * FlashingState raises offset and lowers remaining by the same amount in the same step, so
     * offset + remaining always equals data.length.
     */
    private static class FirmwareImage {

        int offset = 0;

        byte[] data;

        int remaining;

        /**
         * The file's last two bytes, in file order; they are appended unchanged as the last bytes
         * of the init-params payload.
         */
        byte[] crc;

        FirmwareImage(@NonNull byte[] data, @NonNull byte[] crc) {
            this.data = data;
            this.remaining = data.length;
            this.crc = crc;
        }
    }

    /**
     * Encapsulates a single firmware upgrade session
     */
    private static class UpgradeSession {
        /**
         * Kept so that the next outcome-recording ReadyState can cancel it. It is cleared once the
         * download completes with a readable image.
         */
        @Nullable
        AsyncFileDownload download;
        @Nullable
        FirmwareImage image;

        /**
         * Counts reconnections without DFU characteristics. A sixth miss ends the upgrade, and the
         * final count is sent to analytics.
         */
        int dfuMisses = 0;
    }

    /**
     * Argument conventions: command_response_received carries the Packet, download_complete the
     * File, download_failed an UpgradeOutcome, download_progress an Integer percent, and
     * user_upgrade the FirmwareVersion. The characteristic event carries the control type, then
     * the packet type; all other events carry none.
     */
    private enum UpgradeEvent {
        command_response_received,

        device_connected,

        device_disconnected,

        download_complete,

        download_failed,

        download_progress,

        wahoo_dfu_characteristic_received,

        /**
         * Event generated by the poller
         */
        timer_tick,

        /**
         * Requests from the user to cancel or upgrade firmware
         */
        user_cancel, user_upgrade
    }

    /**
     * Upgrades cross threads, so these variables are grouped and accessed under one lock to ensure
     * visibility
     */
    private static class UpgradeState {
        @Nullable
        BTLECharacteristic.Type controlCharacteristic;
        @Nullable
        BTLECharacteristic.Type packetCharacteristic;
        @Nullable
        FirmwareUpgradeResult lastResult;
        /**
         * Never null once the outer constructor has set the initial ReadyState; it is replaced
         * only through setState.
         */
        @NonNull
        DfuState currentState;
    }

    /**
     * A state is built with the session it continues and becomes current through setState. Every
     * tick-based count below starts again on each transition, including a move to a new instance
     * of the same class.
     */
    private abstract class DfuState {

        final UpgradeSession session;

        public DfuState(@NonNull UpgradeSession session, @NonNull final String name) {
            LOG.i("goto", name);
            LOG.setPrefix(name);
            this.session = session;
            // Restarting here means WaitCommandResponseState's 30-second timeout begins again on
            // each entry, for instance once per go-to-DFU retry. The 1000 ms reset comes after the
            // restart, so FlashingState must lower it afterwards.
            poller.restart();
            poller.setPollTimeMs(1000);
        }

        /**
         * @return The percentage of the image that has been downloaded
         */
        abstract int getDownloadProgress();

        /**
         * @return The percentage of the image that has been flashed
         */
        abstract int getFlashProgress();

        /**
         * @return true if a firmware upgrade is in progress
         */
        public boolean isBusy() {
            return true;
        }

        /**
         * Handle an event which may cause the current state to change
         *
         * @param event The upgrade event enum
         * @param args  Additional data can be sent as args
         * @return If the event is from user interaction, then this can be used to proved immediate
         * feedback. Most event do not set a result.
         */
        @Nullable
        abstract FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object... args);
    }

    /**
     * Starts the flash process after the file has been successfully downloaded
     */
    private class DownloadingState extends DfuState {

        private int downloadProgress = 0;

        public DownloadingState(@NonNull UpgradeSession session) {
            super(session, "DOWNLOADING");
        }

        @Override
        public int getDownloadProgress() {
            return downloadProgress;
        }

        @Override
        int getFlashProgress() {
            return 0;
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object... args) {
            switch (event) {
                case command_response_received:
                    unexpectedEvent(event);
                    break;
                case device_connected:
                    unexpectedEvent(event);
                    break;
                case device_disconnected:
                    setState(new ReadyState(UpgradeOutcome.DISCON_DOWNLOADING,
                            session));
                    break;
                // On a readable image the download handle is dropped, so a later ReadyState will
                // not cancel a finished download. The flow then continues as in ReadyState's
                // local-file path: report 100 % downloaded and 0 % flashed, ask for DFU mode, and
                // wait for that reply.
                case download_complete: {
                    final File file = (File) args[0];
                    final FirmwareImage image = readFirmwareImage(file);

                    if (image != null) {
                        session.download = null;
                        session.image = image;

                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);
                        sendGoToWahooDfuModeRequest();
                        setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToDfuModePacket,
                                session));
                    } else {
                        LOG.e("failed to read bytes from", file);
                        setState(new ReadyState(UpgradeOutcome.FW_FILE_ERROR,
                                session));
                    }
                    break;
                }
                // The outcome comes from the download observer in startDownload, either a
                // connection error or a server error; a cancelled download never produces this
                // event.
                case download_failed: {
                    final UpgradeOutcome outcome = (UpgradeOutcome) args[0];

                    setState(new ReadyState(outcome, session));
                    break;
                }
                // Notifies only when the value changes. For example, 40, 40 and then 55 give two
                // notifications. The Integer is unboxed for the comparison.
                case download_progress: {
                    final Integer percent = (Integer) args[0];
                    if (percent != downloadProgress) {
                        downloadProgress = percent;
                        notifyFirmwareDownloadProgressChanged(downloadProgress, false);
                    }
                    break;
                }
                case timer_tick: {
                    // Only logs, on every fifth second. This state has no timeout of its own and
                    // relies on the download to report completion or failure.
                    long s = poller.getPollCountSec();
                    if (s % 5 == 0) {
                        LOG.i("Still DOWNLOADING...");
                    }
                    break;
                }
                case user_cancel:
                    setState(new ReadyState(UpgradeOutcome.CANCEL_DOWNLOADING,
                            session));
                    break;
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                // The device reports DFU characteristics while the image is still downloading. An
                // exit-DFU command is sent on the reported control type, but the download goes on
                // and the state stays.
                case wahoo_dfu_characteristic_received: {
                    unexpectedEvent(event);
                    final BTLECharacteristic.Type controlChar = (BTLECharacteristic.Type) args[0];
                    sendExitDfu(controlChar);
                    break;
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

    }

    /**
     * Resets or exits DFU mode and waits for the device to reconnect
     */
    private class RecoveringState extends DfuState {

        /**
         * Makes the interrupt and the Bluetooth toggle happen on the first disconnect only; later
         * disconnects in this state are ignored.
         */
        boolean toggled = false;

        final UpgradeOutcome reason;

        /**
         * Start recovery sequence
         *
         * @param reason Reason for recovery
         */
        public RecoveringState(@NonNull UpgradeOutcome reason,
                               @NonNull UpgradeSession session
        ) {
            // For a success outcome, sends activate-and-reset on the stored control
            // characteristic. For a failure with a stored control characteristic, sends exit-DFU
            // on it. Otherwise no DFU characteristic has been received since the last recorded
            // outcome, so a plain reboot is requested.
            super(session, "RECOVERING-" + reason);
            this.reason = reason;

            if (reason.isSuccess()) {
                LOG.i("resetting");
                sendActivateAndReset();
            } else {
                BTLECharacteristic.Type controlChar = getDfuControlCharacteristic();
                if (controlChar != null) {
                    LOG.i("exiting");
                    sendExitDfu(controlChar);
                } else {
                    LOG.i("rebooting");
                    sendRebootRequest();
                }
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object... args) {
            switch (event) {
                case command_response_received:
                    unexpectedEvent(event);
                    break;
                // Reconnection ends recovery and hands the original reason to ReadyState.
                case device_connected:
                    setState(new ReadyState(reason,
                            session));
                    break;
                // Toggling Bluetooth after interrupting the device link lets the device be found
                // again when it comes back.
                case device_disconnected:
                    if (!toggled) {
                        LOG.i("device_disconnected - toggling bluetooth");
                        getObserver().getBtleDevice().interupt(true,
                                "FCP_HelperGen4 RECOVERING");
                        toggler.toggleOffOn();
                        toggled = true;
                    }
                    break;
                case download_complete:
                case download_failed:
                case download_progress:
                    unexpectedEvent(event);
                    break;
                case timer_tick: {
                    // At second 1 the connection is interrupted. At second 30 the state records
                    // reason anyway, so recovery always ends in ReadyState with its original
                    // outcome, by reconnection or by this timeout.
                    final long s = poller.getPollCountSec();
                    if (s == 1) {
                        getObserver().getBtleDevice().interupt(true,
                                "FCP_HelperGen4 RECOVERY TIMEOUT");
                    } else if (s == 30) {
                        LOG.e("TIMEOUT waiting for device_disconnected");
                        setState(new ReadyState(reason, session));
                    }
                    break;
                }
                case user_cancel:
                    // Recovery cannot be cancelled; both of its exits already lead to ReadyState.
                    ignoreEvent(event);
                    break;
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case wahoo_dfu_characteristic_received: {
                    unexpectedEvent(event);
                    final BTLECharacteristic.Type controlChar = (BTLECharacteristic.Type) args[0];
                    sendExitDfu(controlChar);
                    break;
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }

        @Override
        int getFlashProgress() {
            return 100;
        }
    }

    /**
     * Reboots the device into DFU mode and waits for it to disconnect
     */
    private class RestartingState extends DfuState {

        /**
         * Entered after the go-to-DFU reply reports success. Its only command is a plain reboot
         * request.
         */
        public RestartingState(@NonNull UpgradeSession session) {
            super(session, "RESTARTING");
            LOG.i("rebooting");
            sendRebootRequest();
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object... args) {
            switch (event) {
                case command_response_received:
                    unexpectedEvent(event);
                    break;
                case device_connected:
                    ignoreEvent(event);
                    break;
                // The disconnect shows the reboot took effect. The state interrupts the link,
                // toggles Bluetooth and moves on to wait for reconnection with DFU
                // characteristics.
                case device_disconnected:
                    LOG.i("device_disconnected - toggling bluetooth");
                    getObserver().getBtleDevice().interupt(true,
                            "FCP_HelperGen4 RESTARTING");
                    toggler.toggleOffOn();
                    setState(new WaitWahooCharState(session));
                    break;
                case download_complete:
                case download_failed:
                case download_progress:
                    unexpectedEvent(event);
                    break;
                case timer_tick: {
                    // Only second 1 is checked, to interrupt the connection. The state ends only
                    // on a disconnect or a user cancel; ticks alone never end it.
                    final long s = poller.getPollCountSec();
                    if (s == 1) {
                        LOG.i("interupting after", s);
                        getObserver().getBtleDevice().interupt(true,
                                "FCP_HelperGen4 RESTART TIMEOUT");
                    }
                    break;
                }
                // Sends one more reboot request and records CANCEL_RESTARTING directly, without
                // going through RecoveringState.
                case user_cancel:
                    sendRebootRequest();
                    setState(new ReadyState(UpgradeOutcome.CANCEL_RESTARTING,
                            session));
                    break;
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case wahoo_dfu_characteristic_received:
                    unexpectedEvent(event);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }

        @Override
        int getFlashProgress() {
            return 0;
        }
    }

    /**
     * The outcome-recording constructor ends an upgrade: it stores the result, clears the
     * characteristics, cancels any download, reports to analytics and notifies the observer. The
     * session-only constructor is silent and is used only by the outer constructor at startup.
     */
    private class ReadyState extends DfuState {

        public ReadyState(@NonNull UpgradeOutcome reason,
                          @NonNull UpgradeSession session
        ) {
            // Passes a fresh UpgradeSession to super, so the next upgrade starts with no image, no
            // download and no misses. The finished session is still read below for its download
            // and dfuMisses.
            super(new UpgradeSession(), "READY");
            LOG.ie(reason.isSuccess(), "goto READY", reason);

            // With the characteristics cleared, a RecoveringState in the next session falls back
            // to a plain reboot until the device reports them again.
            synchronized (upgradeState) {
                upgradeState.lastResult = reason.getResult();
                upgradeState.controlCharacteristic = null;
                upgradeState.packetCharacteristic = null;
            }

            // If the cancel is reported as CANCELLED, the observer in startDownload drops it, so
            // no download_failed event reaches this state.
            if (session.download != null) {
                session.download.cancel();
            }

            LOG.i("goto READY dfuMisses=", session.dfuMisses);
            // Sends the outcome's constant name and the miss count from the finished session.
            GoogleAnalytics.firmwareUpgradeResultDfu(context,
                    getObserver().getProductType(),
                    reason.name(),
                    session.dfuMisses,
                    0);

            // Stops the poller the super constructor restarted; ticks resume only when an upgrade
            // moves into another state.
            poller.stop();

            // Success reports flashing as complete at 100 %; any other outcome reports a failure
            // with its mapped FirmwareUpgradeResult.
            if (reason.isSuccess()) {
                notifyFirmwareFlashProgressChanged(100, true);
            } else {
                notifyFirmwareUpgradeFailed(reason.getResult());
            }
        }

        /**
         * Used only once, for the initial state. It records nothing and notifies no one.
         */
        public ReadyState(@NonNull UpgradeSession session) {
            super(session, "READY");

            poller.stop();
        }

        @Override
        public boolean isBusy() {
            return false;
        }

        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event,
                                          Object... args
        ) {
            switch (event) {
                case command_response_received:
                    unexpectedEvent(event);
                    break;
                case device_connected:
                    ignoreEvent(event);
                    break;
                case device_disconnected:
                    ignoreEvent(event);
                    break;
                case download_complete:
                case download_failed:
                case download_progress:
                    unexpectedEvent(event);
                    break;
                case timer_tick:
                    unexpectedEvent(event);
                    break;
                case user_cancel:
                    ignoreEvent(event);
                    break;
                // An existing BIN file at the version's download path is used without downloading.
                // If that file gives no image, the upgrade ends at once with FW_FILE_ERROR and
                // returns FILE_ERROR, with no fresh download tried.
                case user_upgrade: {
                    final FirmwareVersion version = (FirmwareVersion) args[0];
                    final File file = version.getDownloadFile(context, FirmwareVersion.FirmwareFileType.BIN);

                    if (file.isFile()) {
                        final FirmwareImage image = readFirmwareImage(file);
                        if (image != null) {
                            session.image = image;

                            notifyFirmwareDownloadProgressChanged(100, true);
                            notifyFirmwareFlashProgressChanged(0, false);
                            sendGoToWahooDfuModeRequest();
                            setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToDfuModePacket,
                                    session));
                            return FirmwareUpgrade.FirmwareUpgradeResult.SUCCESS;
                        } else {
                            LOG.e("failed to read bytes from", file);
                            setState(new ReadyState(UpgradeOutcome.FW_FILE_ERROR,
                                    session));
                            return FirmwareUpgrade.FirmwareUpgradeResult.FILE_ERROR;
                        }
                    }

                    // Otherwise the file is downloaded to that same path. The answer is SUCCESS if
                    // the download began. If not, it is the mapped error, and the failure
                    // ReadyState has already recorded it and cancelled the download kept in this
                    // session.
                    final String url = version.getDownloadUrl(FirmwareVersion.FirmwareFileType.BIN);
                    final UpgradeOutcome outcome = startDownload(url, file, session);
                    if (outcome.isSuccess()) {
                        setState(new DownloadingState(session));
                    } else {
                        LOG.e("startDownload FAILED", outcome);
                        setState(new ReadyState(outcome, session));
                    }
                    return outcome.getResult();
                }
                case wahoo_dfu_characteristic_received: {
                    unexpectedEvent(event);
                    final BTLECharacteristic.Type controlChar = (BTLECharacteristic.Type) args[0];
                    sendExitDfu(controlChar);
                    break;
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        public int getDownloadProgress() {
            return -1;
        }

        @Override
        int getFlashProgress() {
            return -1;
        }
    }

    /**
     * Waits for the response to a command, recovering on failure or after a 30 second timeout
     */
    private class WaitCommandResponseState extends DfuState {

        /**
         * Either the reply type this state waits for, or DFU4CPR_InitDfuParamsPacketWait, for
         * which the state waits on the timer instead of on a reply.
         */
        final Packet.Type expectedResponse;

        public WaitCommandResponseState(Packet.Type expectedResponse,
                                        @NonNull UpgradeSession session
        ) {
            super(session, "WAIT_COMMAND_RSP-" + expectedResponse);
            this.expectedResponse = expectedResponse;
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object... args) {
            switch (event) {
                case command_response_received: {
                    Packet packet = (Packet) args[0];

                    // A packet of another type is logged and ignored, and the wait and its timeout
                    // go on.
                    if (packet.isType(expectedResponse)) {
                        switch (expectedResponse) {
                            // Sends init params with flag 0x00, then the init payload on the
                            // packet characteristic, then enters the intermediate wait.
                            case DFU4CPR_StartDfuPacket:
                                if (((DFU4CPR_StartDfuPacket) args[0]).successfull()) {
                                    sendInitDfuParams();
                                    // Init params: 0xFFFF, 0xFFFF, 0xFFFFFFFF, 0x0001, 0xFFFE, then the image CRC
                                    final ByteArrayOutputStream output = new ByteArrayOutputStream();
                                    final byte[] blSize = {(byte) 0xFF, (byte) 0xFF};
                                    final byte[] appSize = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                                    final byte[] profileVer = {1, 0};
                                    final byte[] internalVer = {(byte) 0xFE, (byte) 0xFF};
                                    final byte[] imageCrc = session.image.crc;

                                    // ByteArrayOutputStream.write(byte[]) declares IOException
                                    // through OutputStream but never throws it for an in-memory
                                    // buffer, so these empty catches lose nothing.
                                    try {
                                        output.write(blSize);
                                    } catch (IOException ignored) {
                                    }
                                    try {
                                        output.write(blSize);
                                    } catch (IOException ignored) {
                                    }
                                    try {
                                        output.write(appSize);
                                    } catch (IOException ignored) {
                                    }
                                    try {
                                        output.write(profileVer);
                                    } catch (IOException ignored) {
                                    }
                                    try {
                                        output.write(internalVer);
                                    } catch (IOException ignored) {
                                    }
                                    try {
                                        output.write(imageCrc);
                                    } catch (IOException ignored) {
                                    }

                                    // Each value is stored low byte first; for example profileVer
                                    // {1, 0} is 0x0001. blSize is written twice, so the payload is
                                    // 2+2+4+2+2+2 = 14 bytes.
                                    byte[] payload = output.toByteArray();
                                    sendDfuDataPacket(payload);

                                    // Wait before sending the second initDfuParams command
                                    setState(new WaitCommandResponseState(Packet.Type.DFU4CPR_InitDfuParamsPacketWait,
                                            session));

                                } else {
                                    LOG.e("startDfuPacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_FAILED,
                                            session));
                                }

                                break;
                            // After every chunk has been sent, a successful reply leads to
                            // validation, and any other reply leads to recovery.
                            case DFU4CPR_RecieveFirmwareImagePacket:
                                if (((DFU4CPR_RecieveFirmwareImagePacket) packet).successfull()) {
                                    LOG.i("receiveFirmwarePacket OK");

                                    sendValidateFirmware();
                                    setState(new WaitCommandResponseState(Packet.Type.DFU4CPR_ValidateFirmwarePacket,
                                            session));

                                } else {
                                    LOG.e("receiveFirmwarePacket failed");
                                    setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_FAILED,
                                            session));
                                }

                                break;
                            // Only logged; the state does not change, so the wait and its timeout
                            // continue.
                            case DFU4CPR_ReportReceivedSizePacket:
                                final DFU4CPR_ReportReceivedSizePacket reportSizePacket =
                                        (DFU4CPR_ReportReceivedSizePacket) packet;
                                LOG.i(reportSizePacket);
                                break;
                            case DFU4CPR_ValidateFirmwarePacket:
                                final DFU4CPR_ValidateFirmwarePacket validateFirmwarePacket =
                                        (DFU4CPR_ValidateFirmwarePacket) packet;

                                // A successful validation goes to RecoveringState with SUCCESS,
                                // which activates the image and resets the device.
                                if (validateFirmwarePacket.successfull()) {
                                    setState(new RecoveringState(UpgradeOutcome.SUCCESS,
                                            session));
                                } else {
                                    LOG.e(validateFirmwarePacket);

                                    // A CRC error gets its own outcome so that analytics can tell
                                    // it apart. Both kinds of failure map to DEVICE_ERROR.
                                    if (validateFirmwarePacket.getRspCode() ==
                                            DFU4CPR_Packet.DFU4CPR_RspCode.CRC_ERROR) {
                                        setState(new RecoveringState(
                                                UpgradeOutcome.CMD_VALIDATE_CRC_FAILED,
                                                session));
                                    } else {
                                        setState(new RecoveringState(
                                                UpgradeOutcome.CMD_VALIDATE_FAILED,
                                                session));
                                    }
                                }
                                break;

                            // Success moves to RestartingState, which reboots the device. Failure
                            // goes straight to ReadyState without recovery, because DFU has not
                            // been entered yet.
                            case FCPR_GoToDfuModePacket: {
                                if (((FCPR_GoToDfuModePacket) args[0]).successfull()) {
                                    setState(new RestartingState(session));
                                } else {
                                    setState(new ReadyState(UpgradeOutcome.CMD_GOTODFU_FAILED,
                                            session));
                                }

                                break;
                            }
                            // The receive-firmware-image request goes out before FlashingState is
                            // created, so it comes before every chunk.
                            case DFU4CPR_InitDfuParamsPacket: {
                                if (((DFU4CPR_InitDfuParamsPacket) packet).successfull()) {
                                    sendReceiveFirmwareImage();
                                    setState(new FlashingState(session));
                                } else {
                                    LOG.e("initDfuParamsPacket failed");

                                    setState(new RecoveringState(UpgradeOutcome.CMD_INITDFU_FAILED,
                                            session));
                                }
                                break;
                            }
                            // Reaching here with the intermediate marker, or with a type not
                            // listed, throws AssertionError.
                            case DFU4CPR_InitDfuParamsPacketWait:
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    } else {
                        unexpectedPacket(packet);
                    }
                    break;
                }
                // Every listed expected type leads to RecoveringState; an unlisted one throws
                // AssertionError.
                case user_cancel:
                    switch (expectedResponse) {
                        case DFU4CPR_InitDfuParamsPacketWait:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case FCPR_GoToDfuModePacket:
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_ReportReceivedSizePacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                            setState(new RecoveringState(UpgradeOutcome.CANCEL_WAITING_RSP,
                                    session));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    break;
                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                case download_complete:
                case download_failed:
                case download_progress:
                    unexpectedEvent(event);
                    break;
                case device_connected:
                    unexpectedEvent(event);
                    break;
                // A disconnect here goes straight to ReadyState without recovery, unlike a
                // disconnect while flashing.
                case device_disconnected:
                    switch (expectedResponse) {
                        case DFU4CPR_InitDfuParamsPacketWait:
                        case DFU4CPR_StartDfuPacket:
                        case DFU4CPR_RecieveFirmwareImagePacket:
                        case FCPR_GoToDfuModePacket:
                        case DFU4CPR_InitDfuParamsPacket:
                        case DFU4CPR_ReportReceivedSizePacket:
                        case DFU4CPR_ValidateFirmwarePacket:
                            setState(new ReadyState(UpgradeOutcome.DISCON_WAITING_RSP,
                                    session));
                            break;
                        default:
                            throw new AssertionError("Unexpected command response");
                    }
                    break;
                case wahoo_dfu_characteristic_received:
                    unexpectedEvent(event);
                    break;
                case timer_tick: {
                    // s counts whole seconds of this state's poller, which its constructor
                    // restarted.
                    final long s = poller.getPollCountSec();
                    // On the first even second, sends init params with flag 0x01. It then waits
                    // for that reply in a new instance, whose 30-second timeout starts afresh.
                    if (expectedResponse == Packet.Type.DFU4CPR_InitDfuParamsPacketWait){
                        LOG.i("Waiting in intermediate state");
                        // Send the second initDfuParams command on an even poll second
                        if (s % 2 == 0) {
                            LOG.i("Transitioned from intermediate state");
                            sendInitDfuParamsFlagOne();
                            setState(new WaitCommandResponseState(Packet.Type.DFU4CPR_InitDfuParamsPacket,
                                    session));
                        }
                    }
                    // Every fifth second the state logs. When the expected reply is the
                    // receive-firmware-image one, the request is also sent again.
                    if (s % 5 == 0) {
                        LOG.i("Still WAIT_COMMAND_RSP",
                                expectedResponse,
                                "...");
                        // Resend the receive firmware image request while waiting for its response
                        if (expectedResponse == Packet.Type.DFU4CPR_RecieveFirmwareImagePacket){
                            sendReceiveFirmwareImage();
                        }
                    }
                    // Maps the expected type to its timeout outcome. Every timeout goes through
                    // RecoveringState, unlike the go-to-DFU failure reply, which goes straight to
                    // ReadyState.
                    if (s >= 30) {
                        LOG.e("TIMEOUT");
                        switch (expectedResponse) {
                            case DFU4CPR_StartDfuPacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_TIMEOUT,
                                        session));
                                break;
                            case DFU4CPR_RecieveFirmwareImagePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_TIMEOUT,
                                        session));
                                break;
                            case FCPR_GoToDfuModePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_GOTODFU_TIMEOUT,
                                        session));
                                break;
                            case DFU4CPR_InitDfuParamsPacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_INITDFU_TIMEOUT,
                                        session));
                                break;
                            case DFU4CPR_ReportReceivedSizePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_REPORTSIZE_TIMEOUT,
                                        session));
                                break;
                            case DFU4CPR_ValidateFirmwarePacket:
                                setState(new RecoveringState(UpgradeOutcome.CMD_VALIDATE_TIMEOUT,
                                        session));
                                break;
                            default:
                                throw new AssertionError("Unexpected command response");
                        }
                    }
                    break;
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }

        @Override
        int getFlashProgress() {
            return 0;
        }
    }

    /**
     * Sends the image in DFU_DataPackets, one on each timer tick
     */
    private class FlashingState extends DfuState {

        private int flashProgress;

        /**
         * Must come after super, which sets the period back to 1000 ms. In the other order the
         * image would go out at one chunk per second.
         */
        public FlashingState(@NonNull UpgradeSession session) {
            super(session, "FLASHING");
            LOG.i("setPollTimeMs", 25);
            poller.setPollTimeMs(25);
        }

        @Override
        public int getFlashProgress() {
            return flashProgress;
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event, Object... args) {
            switch (event) {
                // While flashing, only failure replies to start-DFU or receive-image matter, and
                // they lead to recovery. Successful replies and any other packet are logged as
                // unexpected.
                case command_response_received: {
                    final Packet packet = (Packet) args[0];
                    final Packet.Type packetType = packet.getType();
                    switch (packetType) {
                        case DFU4CPR_StartDfuPacket:
                            if (!((DFU4CPR_StartDfuPacket) packet).successfull()) {
                                LOG.e("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeOutcome.CMD_STARTDFU_FAILED_FLASH,
                                        session));
                            } else {
                                unexpectedPacket(packet);
                            }
                            break;
                        case DFU4CPR_RecieveFirmwareImagePacket:
                            if (!((DFU4CPR_RecieveFirmwareImagePacket) packet).successfull()) {
                                LOG.e("recieveFirmwareImage failed");
                                setState(new RecoveringState(UpgradeOutcome.CMD_RECFWIMG_FAILED_FLASH,
                                        session));
                            } else {
                                unexpectedPacket(packet);
                            }
                            break;
                        default:
                            unexpectedPacket(packet);
                            break;
                    }
                    break;
                }

                // A disconnect mid-flash goes through RecoveringState, which toggles Bluetooth and
                // exits DFU on the stored control characteristic.
                case device_disconnected:
                    setState(new RecoveringState(UpgradeOutcome.DISCON_FLASHING,
                            session));
                    break;
                case download_complete:
                case download_failed:
                case download_progress:
                    unexpectedEvent(event);
                    break;
                case device_connected:
                    unexpectedEvent(event);
                    break;
                case wahoo_dfu_characteristic_received:
                    unexpectedEvent(event);
                    break;
                case user_cancel:
                    setState(new RecoveringState(UpgradeOutcome.CANCEL_FLASHING,
                            session));
                    break;

                case user_upgrade:
                    return FirmwareUpgrade.FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;

                // Sends one chunk of up to 20 bytes per tick. Example: a 45-byte image goes out as
                // 20, 20 and 5 bytes on three ticks. Progress is offset*100/45 in integer
                // division, so 44, 88 and then 100.
                case timer_tick: {
                    final FirmwareImage image = session.image;

                    if (image.remaining > 0) {

                        // Maximum number of image bytes sent per packet
                        final int defaultHackSize = 20;
                        final int size = image.remaining <= defaultHackSize ? image.remaining : defaultHackSize;
                        final byte[] buffer =
                                Arrays.copyOfRange(image.data,
                                        image.offset,
                                        image.offset + size);

                        image.offset += size;
                        image.remaining -= size;

                        sendDfuDataPacket(buffer);

                        final int newProgress = (image.offset * 100) / image.data.length;
                        if (newProgress != flashProgress) {
                            flashProgress = newProgress;
                            notifyFirmwareFlashProgressChanged(flashProgress, false);
                        }
                    }

                    // Checked after the send, so the move to waiting happens on the same tick as
                    // the last chunk. No image is empty, because readFirmwareImage returns one
                    // only for files longer than two bytes.
                    if (image.remaining == 0) {
                        setState(new WaitCommandResponseState(
                                Packet.Type.DFU4CPR_RecieveFirmwareImagePacket, session));
                    }

                    break;
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }
    }

    /**
     * Waits for the device to reconnect with the Wahoo DFU characteristics, retrying the DFU mode
     * request a limited number of times
     */
    private class WaitWahooCharState extends DfuState {

        public WaitWahooCharState(@NonNull UpgradeSession session) {
            super(session, "WAIT_WAHOO_CHAR");
        }

        @Override
        int getDownloadProgress() {
            return 100;
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        @Override
        FirmwareUpgradeResult handleEvent(@NonNull UpgradeEvent event,
                                          Object... args
        ) {
            switch (event) {
                case command_response_received:
                case download_complete:
                case download_failed:
                case download_progress:
                    unexpectedEvent(event);
                    break;
                case device_connected:
                    // The characteristic event must arrive before this reconnection. If it has,
                    // start-DFU and the image size go out back to back, with bootloader and
                    // application sizes of 0, and the state waits for the start-DFU reply.
                    boolean dfuCharsDelivered;
                    final long imageSize;
                    synchronized (upgradeState) {
                        dfuCharsDelivered = upgradeState.controlCharacteristic != null;
                        imageSize = session.image.data.length;
                    }
                    LOG.ie(dfuCharsDelivered, "dfuCharsDelivered", dfuCharsDelivered);
                    if (dfuCharsDelivered) {
                        sendStartDfu(DFU4CP_Packet.DFU4CP_ReqCode.REQ_OP_CODE_APP.getCode());
                        sendImageSize(imageSize, 0x00, 0x00);
                        setState(new WaitCommandResponseState(Packet.Type.DFU4CPR_StartDfuPacket,
                                session));
                    } else {
                        // Misses 1 to 5 each send go-to-DFU again and repeat the restart path. The
                        // sixth reconnection without characteristics records DFU_MODE_FAILED.
                        session.dfuMisses++;

                        if (session.dfuMisses <= 5) {
                            LOG.e("not in DFU mode, restart procedure", session.dfuMisses);
                            sendGoToWahooDfuModeRequest();
                            setState(new WaitCommandResponseState(Packet.Type.FCPR_GoToDfuModePacket,
                                    session));
                        } else {
                            LOG.e("not in DFU mode, max retries reached", session.dfuMisses);
                            setState(new ReadyState(UpgradeOutcome.DFU_MODE_FAILED,
                                    session));
                        }
                    }
                    break;
                // A disconnect is expected here while the device restarts into DFU mode.
                case device_disconnected:
                    ignoreEvent(event);
                    break;
                // Stores the types only; moving on waits for the following device_connected.
                case wahoo_dfu_characteristic_received: {
                    final BTLECharacteristic.Type controlChar = (BTLECharacteristic.Type) args[0];
                    final BTLECharacteristic.Type packetChar = (BTLECharacteristic.Type) args[1];

                    synchronized (upgradeState) {
                        upgradeState.controlCharacteristic = controlChar;
                        upgradeState.packetCharacteristic = packetChar;
                    }
                    break;
                }
                case user_cancel:
                    setState(new RecoveringState(UpgradeOutcome.CANCEL_WAITING_DFU,
                            session));
                    break;
                case user_upgrade:
                    return FirmwareUpgradeResult.UPGRADE_ALREADY_IN_PROGRESS;
                // Logs every fifth second and gives up at 60 seconds. Recovery then exits DFU if a
                // control characteristic was stored, or reboots if none was.
                case timer_tick: {
                    final long s = poller.getPollCountSec();
                    if (s % 5 == 0) {
                        LOG.i("Still WAIT_WAHOO_CHAR...");
                    }
                    if (s >= 60) {
                        LOG.e("TIMEOUT");
                        setState(new RecoveringState(UpgradeOutcome.DFU_MODE_TIMEOUT, session));
                    }
                    break;
                }
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }

            return null;
        }

        @Override
        int getFlashProgress() {
            return 0;
        }
    }

    //
    // UTILS
    //

    @Nullable
    private static FirmwareImage readFirmwareImage(@NonNull File file) {
        // Treats the file's last two bytes as the CRC, kept in file order, and the rest as the
        // image. Example: a 10-byte file gives 8 image bytes and the CRC {bytes[8], bytes[9]}. An
        // unreadable file, or one of two bytes or fewer, returns null.
        LOG.i("readFirmwareData", file);

        byte[] bytes = FileHelper.readBytes(file);
        if ((bytes != null) && (bytes.length > 2)) {
            byte[] crcBytes = new byte[2];
            crcBytes[0] = bytes[bytes.length - 2];
            crcBytes[1] = bytes[bytes.length - 1];

            LOG.i("readFirmwareData CRC", Convert.bytesToHexString(crcBytes));

            byte[] imageData = Arrays.copyOfRange(bytes, 0, bytes.length - 2);
            return new FirmwareImage(imageData, crcBytes);

        } else {
            LOG.e("readFirmwareData file read failed or file empty");
            return null;
        }
    }

    /**
     * @return The state resulting from a download starting
     */
    @NonNull
    private UpgradeOutcome startDownload(@NonNull String url, @NonNull File file,
                                         @NonNull UpgradeSession session
    ) {
        // The callbacks feed events back through handleEvent. They are handled one at a time with
        // every other event and reach whichever state is current when they fire.
        LOG.i("startDownload", url, file);

        final AsyncFileDownload download =
                new AsyncFileDownload(url, file, context, new AsyncFileDownload.Observer() {

                    @Override
                    public void onDownloadComplete(@NonNull AsyncFileDownload download,
                                                   @NonNull File downloadFile
                    ) {
                        LOG.i("onDownloadComplete", downloadFile);

                        handleEvent(UpgradeEvent.download_complete, downloadFile);
                    }

                    @Override
                    public void onDownloadFailed(@NonNull AsyncFileDownload download,
                                                 @NonNull AsyncDownload.AsyncDownloadError downloadResult
                    ) {
                        LOG.i("onDownloadFailed", downloadResult);

                        // CANCELLED is dropped so that a cancel from ReadyState raises no further
                        // event. Connection errors and timeouts share one outcome, and any other
                        // constant throws AssertionError.
                        switch (downloadResult) {
                            case CANCELLED:
                                break;
                            case CONNECTION_ERROR:
                            case CONNECTION_TIMEOUT:
                                handleEvent(UpgradeEvent.download_failed,
                                        UpgradeOutcome.DOWNLOAD_CONNECTION_ERR);
                                break;
                            case SERVER_ERROR:
                                handleEvent(UpgradeEvent.download_failed,
                                        UpgradeOutcome.DOWNLOAD_SERVER_ERR);
                                break;
                            default:
                                throw new AssertionError("Unexpected enum constant " + downloadResult);
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(@NonNull AsyncFileDownload download,
                                                          int percent
                    ) {
                        LOG.i("onDownloadProgressChanged", percent);

                        handleEvent(UpgradeEvent.download_progress, percent);
                    }
                });

        // Only the first download of a session is kept for cancelling.
        if (session.download == null) {
            session.download = download;
        }

        // SUCCESS here means only that begin() reported success; completion arrives later as
        // download_complete.
        if (download.begin().success()) {
            return UpgradeOutcome.SUCCESS;
        } else {
            LOG.e("startDownload the request to start download FAILED");
            return UpgradeOutcome.DOWNLOAD_START_FAILED;
        }
    }

}

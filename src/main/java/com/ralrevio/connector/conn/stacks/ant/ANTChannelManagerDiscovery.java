/*
 * Discovers nearby ANT devices by holding one background-scanning channel on a single network and
 * reporting each new channel ID and each dBm RSSI reading to a listener. startScan acquires,
 * configures and opens the channel in that order, and stopScan releases it and forgets the devices
 * already seen. Events from the base class keep the search going. A closed channel is reconfigured
 * and reopened, a busy background scan delays opening until the scan state changes, and a dead
 * channel is acquired again when new channels become available. All mutable state sits in one
 * DiscoveryState object, which is read and written only while its monitor is held.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorType;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.HashSet;
import java.util.Set;

/**
 * Built only through the two factories below, which set the network type, frequency, message
 * period and bidirectional slave channel type.
 */
public class ANTChannelManagerDiscovery extends ANTChannelManager {

    /**
     * Both result callbacks run while the state lock is held, so a slow implementation holds up
     * every other operation on this manager.
     */
    interface ChannelResultListener {

        @NonNull
        Context getContext();

        /**
         * This class always passes false for stale.
         */
        void onDeviceFound(@NonNull ANTSensorType type, int deviceNumber, int transmissionType, boolean stale);

        /**
         * Called for every data message that carries a dBm reading, not only the first one from a
         * device.
         */
        void onRssiFound(@NonNull ANTSensorType type, int deviceNumber, int transmissionType, int rssi);

    }

    private class DiscoveryState {

        /**
         * Null when no channel is held; acquireChannel sets it, and releaseChannel and
         * onAntChannelDeath clear it.
         */
        ANTChannel antChannel;
        boolean started = false;
        /**
         * Set when opening failed because a background scan was in use;
         * onAntBackgroundScanStateChange reopens the channel once that scan ends.
         */
        boolean waitingForBackgroundScan = false;
        /**
         * When true, the next CHANNEL_CLOSED event releases the channel instead of reopening it,
         * and the flag is reset.
         */
        boolean releaseRequested = false;

        /**
         * Channel IDs already reported through onDeviceFound since the scan started; stopScan
         * clears it.
         */
        @NonNull
        Set<ChannelId> seenChannelIds = new HashSet<>();

        /**
         * Either 0 or a value from 1 to 10, passed to setProximityThreshold each time
         * configureChannel runs.
         */
        int proximityThreshold = 0;
    }

    @NonNull
    private final ChannelResultListener resultListener;

    @NonNull
    private final DiscoveryState state = new DiscoveryState();

    @NonNull
    private final Logger logger;

    private ANTChannelManagerDiscovery(@NonNull ANTChannelCfg channelCfg, @NonNull ChannelResultListener channelDeviceListener) {
        super(channelCfg);
        this.resultListener = channelDeviceListener;
        // The tag includes the network type so instances from the two factories log separately;
        // toString returns the same tag.
        this.logger = new Logger("ANTChannelManagerDiscovery-" + channelCfg.getANTNetworkType());
    }

    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

    //
    // Sensitivity
    //

    int increaseSensitivity() {
        // Steps through 1, 4, 7, 10 and then 0, and stops at 0; for example 7 becomes 10 and 10
        // becomes 0. The new value only reaches the radio the next time configureChannel runs.
        synchronized (state) {
            int prevSensitivity = state.proximityThreshold;

            if (state.proximityThreshold == 0) {
                // already max sensitivity
            } else if (state.proximityThreshold == 10) {
                state.proximityThreshold = 0; // max sensitivity mode
            } else {
                state.proximityThreshold += 3;
                // The cap keeps values off the step sequence in range; for example 8 + 3 = 11 is
                // clamped to 10.
                state.proximityThreshold = Math.min(state.proximityThreshold, 10);
            }

            logger.i("increaseSensitivity", prevSensitivity, "to", state.proximityThreshold);
            return state.proximityThreshold;
        }
    }

    int decreaseSensitivity() {
        // Walks the same sequence backwards: 0 becomes 10, then 7, 4 and 1, and it stays at 1; for
        // example 2 - 3 = -1 is clamped to 1.
        synchronized (state) {
            int prevSensitivity = state.proximityThreshold;

            if (state.proximityThreshold == 0) {
                state.proximityThreshold = 10;
            } else if (state.proximityThreshold == 1) {
                // already min sensitivity
            } else {
                state.proximityThreshold -= 3;
                state.proximityThreshold = Math.max(state.proximityThreshold, 1);
            }

            logger.i("decreaseSensitivity", prevSensitivity, "to", state.proximityThreshold);
            return state.proximityThreshold;
        }
    }

    @Override
    protected void onAntNewChannelsAvailable(int availableChannels) {
        synchronized (state) {
            // Acquires again only while a scan is running and no channel is held, such as after
            // onAntChannelDeath or a failed start.
            if (state.started && state.antChannel == null) {
                try {
                    acquireChannel(mANTChannelCfg, "onAntNewChannelsAvailable");
                    configureChannel(mANTChannelCfg, "onAntNewChannelsAvailable");
                    openChannel("onAntNewChannelsAvailable");
                } catch (ChannelNotAvailableException e) {
                    logger.e("onAntNewChannelsAvailable", "ChannelNotAvailableException", e);
                } catch (AntCommandFailedException e) {
                    logger.e("onAntNewChannelsAvailable", toHrString(e));
                    // Releasing after a command failure leaves antChannel null, so the next
                    // availability event can try again.
                    releaseChannel("onAntNewChannelsAvailable");
                }
            }
        }
    }

    @Override
    protected void onAntReceiveDataMessage(@NonNull DataMessage msg) {
        // The channel ID and RSSI come only as extended data, which configureChannel turns on
        // through the library config; messages without it are dropped.
        if (msg.hasExtendedData()) {
            ExtendedData data = msg.getExtendedData();

            if (data != null) {
                Rssi rssi = extractRssiFromDataMessage(msg);
                if (rssi == null) {
                    logger.w("onAntReceiveDataMessage", "extractRssiFromDataMessage FAILED");
                } else {
                    ChannelId channelId = data.getChannelId();
                    if (channelId == null) {
                        logger.w("onAntReceiveDataMessage", "getChannelId FAILED");
                    } else {
                        int deviceType = channelId.getDeviceType();
                        synchronized (state) {
                            // A null result means this network has no sensor type for the device
                            // type, so the message is logged and skipped.
                            ANTSensorType type = ANTSensorType.toAntSensorType(mANTChannelCfg.getANTNetworkType(), deviceType);
                            if (type == null) {
                                logger.w("onAntReceiveDataMessage", "unsupported deviceType", deviceType, channelId, rssi);
                            } else {
                                int deviceNumber = channelId.getDeviceNumber();
                                int transmissionType = channelId.getTransmissionType();
                                String s = type + ":" + deviceNumber;

                                // add returns true only when no equal ChannelId is already in the
                                // set, so onDeviceFound fires once per channel ID per scan, while
                                // RSSI below is reported for every message.
                                if (state.seenChannelIds.add(channelId)) {
                                    logger.d("onAntReceiveDataMessage", "device found", s);
                                    resultListener.onDeviceFound(type, deviceNumber, transmissionType, false);
                                }

                                Rssi.RssiMeasurementType measurementType = rssi.getMeasurementType();
                                // Readings in any other measurement type are not forwarded.
                                if (Rssi.RssiMeasurementType.DBM == measurementType) {
                                    int rssiDbm = rssi.getRssiValue();
                                    logger.v("onAntReceiveDataMessage", "rssi found", s, rssiDbm);
                                    resultListener.onRssiFound(type, deviceNumber, transmissionType, rssiDbm);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onAntBackgroundScanStateChange(@NonNull BackgroundScanState backgroundScanState) {
        String optag = "onAntBackgroundScanStateChange (" + toHrString(backgroundScanState) + ")";

        synchronized (state) {
            if (!state.started) {
                logger.e(optag, "not started, ignore");
            } else if (!state.waitingForBackgroundScan) {
                logger.v(optag, "not waiting for background scan event, ignore");
            } else if (backgroundScanState.isInProgress()) {
                logger.v(optag, "background scan in progress, ignore");
            } else {
                logger.i(optag);
                // Cleared before reopening so a repeated event does not reopen twice; openChannel
                // sets it again if the background scan is still busy.
                state.waitingForBackgroundScan = false;

                try {
                    openChannel(optag);
                } catch (AntCommandFailedException e) {
                    // Purposely ignoring any exceptions.
                    logger.e(optag, toHrString(e));
                    releaseChannel(optag);
                }
            }
        }
    }

    @Override
    protected void onAntReceiveChannelEventMessage(@NonNull EventCode event, @NonNull ChannelEventMessage msg) {
        logger.v("onAntReceiveChannelEventMessage", event);
        switch (event) {
            case CHANNEL_CLOSED:
                synchronized (state) {
                    // This branch runs before the started check, so a requested release wins even
                    // while a scan is running.
                    if (state.releaseRequested) {
                        logger.d("onAntReceiveChannelEventMessage CHANNEL_CLOSED", "releaseChannel found");
                        state.releaseRequested = false;
                        releaseChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                    } else if (state.started) {
                        logger.d("onAntReceiveChannelEventMessage CHANNEL_CLOSED", "isStarted found, keep searching");
                        try {
                            // Reconfiguring before reopening also applies any sensitivity change
                            // made since the channel was last configured.
                            configureChannel(mANTChannelCfg, "onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                            openChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                        } catch (AntCommandFailedException e) {
                            // Purposely ignoring any exceptions.
                            logger.e("onAntReceiveChannelEventMessage CHANNEL_CLOSED", toHrString(e));
                            releaseChannel("onAntReceiveChannelEventMessage CHANNEL_CLOSED");
                        }
                    } else {
                        logger.d("onAntReceiveChannelEventMessage CHANNEL_CLOSED", "channel closed, not searching");
                    }
                }
                break;
            default:
                logger.v("processReceivedMessage ignore channel event", event);
                break;
        }
    }

    @Override
    protected void onAntChannelDeath() {
        synchronized (state) {
            // Drops the reference without releasing it; while started, onAntNewChannelsAvailable
            // acquires a new channel.
            state.antChannel = null;
        }
    }

    /**
     * Does nothing when there is no channel or it is already open. A RemoteException releases the
     * channel and returns normally, BACKGROUND_SCAN_IN_USE is handled by waiting, and any other
     * command failure is rethrown for the caller to release.
     */
    private void openChannel(@NonNull String optag) throws AntCommandFailedException {
        optag += " openChannel";
        synchronized (state) {
            if (state.antChannel == null) {
                logger.d(optag, "no channel");
            } else if (state.antChannel.isStateOpen()) {
                logger.d(optag, "already open");
            } else {
                logger.d(optag);

                try {
                    state.antChannel.open(0, 0, 0);
                } catch (RemoteException e) {
                    logger.e(optag, "RemoteException", e);
                    e.printStackTrace();
                    releaseChannel(optag);
                } catch (AntCommandFailedException e) {
                    logger.e(optag, toHrString(e));

                    AntCommandFailureReason failureReason = e.getFailureReason();
                    assert failureReason != null;

                    switch (failureReason) {
                        case BACKGROUND_SCAN_IN_USE:
                            logger.w(optag, "wait for background scan state to change");
                            // Not rethrown, so callers treat this case as success, and the open is
                            // retried from onAntBackgroundScanStateChange.
                            state.waitingForBackgroundScan = true;
                            break;
                        default:
                            throw e;
                    }
                }
            }
        }
    }

    private void acquireChannel(@NonNull ANTChannelCfg channelCfg, @NonNull String optag) throws ChannelNotAvailableException {
        optag += " acquireChannel";
        synchronized (state) {
            if (state.antChannel != null) {
                logger.d(optag, "already acquired");
            } else {
                Capabilities capabilities = new Capabilities();
                // Background-scanning capability is requested to match the extended assignment
                // made below.
                capabilities.supportBackgroundScanning(true);

                logger.d(optag, channelCfg.getANTNetworkType());
                state.antChannel = ANTService.acquireChannel(resultListener.getContext(), channelCfg.getANTNetworkType(), capabilities);

                if (state.antChannel == null) {
                    logger.e(optag, "acquireRawChannel FAILED");
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Acquire failed");
                }

                try {
                    AntChannel antRawChannel = state.antChannel.raw();

                    // The handlers are set before assign so that events from the channel reach
                    // this manager's receivers from the start.
                    antRawChannel.setAdapterEventHandler(mAdapterEventReceiver);
                    antRawChannel.setChannelEventHandler(mChannelEventReceiver);

                    ExtendedAssignment extendedAssignment = new ExtendedAssignment();
                    extendedAssignment.enableBackgroundScanning();

                    try {
                        antRawChannel.assign(channelCfg.getChannelType(), extendedAssignment);
                    } catch (UnsupportedFeatureException e) {
                        logger.e(optag, "UnsupportedFeatureException", e);
                        throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Unexpected UnsupportedFeatureException");
                    }
                } catch (RemoteException e) {
                    logger.e(optag, "RemoteException", e);
                    // Releasing before rethrowing leaves antChannel null, so a later attempt
                    // acquires a fresh channel.
                    releaseChannel(optag);
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "ANT Service error");
                } catch (AntCommandFailedException e) {
                    logger.e(optag, toHrString(e));
                    releaseChannel(optag);
                    throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "Assign failed");
                }
            }
        }
    }

    /**
     * Applies the frequency, message period and current proximity threshold to the raw channel
     * after each acquire and after each close while started. Command failures propagate, and a
     * RemoteException releases the channel instead.
     */
    private void configureChannel(@NonNull ANTChannelCfg channelCfg, @NonNull String optag) throws AntCommandFailedException {
        optag += " configureChannel";
        synchronized (state) {
            if (state.antChannel == null) {
                logger.e(optag, "no channel");
            } else {
                try {
                    AntChannel antRawChannel = state.antChannel.raw();

                    antRawChannel.disableEventBuffer();
                    antRawChannel.setRfFrequency(channelCfg.getFrequency());
                    antRawChannel.setPeriod(channelCfg.getMessagePeriod());
                    antRawChannel.setProximityThreshold(state.proximityThreshold);

                    LibConfig libConfig = new LibConfig();
                    libConfig.setEnableChannelIdOutput(true); // include channelId info in received messages
                    libConfig.setEnableRssiOutput(true); // include rssi info in received messages
                    antRawChannel.setAdapterWideLibConfig(libConfig);
                } catch (RemoteException e) {
                    // Purposely ignoring any exceptions.
                    logger.e(optag, "RemoteException", e);
                    e.printStackTrace();
                    releaseChannel(optag);
                }
            }
        }
    }

    /**
     * Calling it twice does no harm, because the second call finds no channel and only logs.
     * Clearing waitingForBackgroundScan makes a later background scan event be ignored.
     */
    private void releaseChannel(@NonNull String optag) {
        optag += " releaseChannel";
        synchronized (state) {
            state.waitingForBackgroundScan = false;

            if (state.antChannel == null) {
                logger.v(optag, "already released");
            } else {
                logger.i(optag);
                state.antChannel.release();
                state.antChannel = null;
            }
        }
    }

    //
    // Top level start/stop search interface
    //

    boolean startScan() {
        // Start time for the duration log at the end of a start.
        final long ms = TimePeriod.upTimeMs();
        boolean ok = true;

        synchronized (state) {
            // ok stays true in this branch, so a second start also returns true.
            if (state.started) {
                logger.e("start", "already started");
            } else {
                ANTChecker.ANTStatus status = ANTChecker.checkStatus(resultListener.getContext());
                if (status != ANTChecker.ANTStatus.SUPPORTED) {
                    logger.e("start", "not supported", status);
                    ok = false;
                } else {
                    logger.i("start");
                    // Set before acquiring and left true if acquisition fails, so
                    // onAntNewChannelsAvailable can retry; stopScan is still needed to end the
                    // scan.
                    state.started = true;

                    mANTChannelIntentListener.start(resultListener.getContext());

                    try {
                        acquireChannel(mANTChannelCfg, "start");
                        configureChannel(mANTChannelCfg, "start");
                        openChannel("start");
                    } catch (ChannelNotAvailableException e) {
                        logger.e("start", "ChannelNotAvailableException", e);
                        ok = false;
                    } catch (AntCommandFailedException e) {
                        logger.e("start", toHrString(e));
                        releaseChannel("start");
                        ok = false;
                    }

                    logger.ie(ok, "start", "took", (TimePeriod.upTimeMs() - ms), "ms");
                }
            }
        }

        return ok;
    }

    void stopScan() {
        synchronized (state) {
            if (!state.started) {
                logger.i("stop already stopped");
            } else {
                logger.i("stop");
                // Cleared first so that a CHANNEL_CLOSED event arriving afterwards does not reopen
                // the channel.
                state.started = false;

                mANTChannelIntentListener.stop();

                releaseChannel("stop");
                // Clearing the set lets the next scan report the same devices again.
                state.seenChannelIds.clear();
                // A null token removes every pending callback and message on the handler.
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    //
    // Object
    //

    @NonNull
    public static ANTChannelManagerDiscovery createAntPlus(@NonNull ChannelResultListener channelDeviceListener) {
        // The two factories differ only in network type and message period.
        ANTChannelCfg antNetworkCfg = new ANTChannelCfg(ANTNetworkType.ANT_PLUS, ANTChannelCfg.RADIO_FREQUENCY_ANT, 0, ANTChannelCfg.MESSAGE_PERIOD_ANT,
                ChannelType.BIDIRECTIONAL_SLAVE);
        return new ANTChannelManagerDiscovery(antNetworkCfg, channelDeviceListener);
    }

    @NonNull
    public static ANTChannelManagerDiscovery createShimano(@NonNull ChannelResultListener channelDeviceListener) {
        ANTChannelCfg antNetworkCfg = new ANTChannelCfg(ANTNetworkType.SHIMANO, ANTChannelCfg.RADIO_FREQUENCY_ANT, 0, ANTChannelCfg.MESSAGE_PERIOD_SHIM,
                ChannelType.BIDIRECTIONAL_SLAVE);
        return new ANTChannelManagerDiscovery(antNetworkCfg, channelDeviceListener);
    }

    @Override
    public String toString() {
        // Same tag as the logger, which names the network type.
        return logger.getTag();
    }
}

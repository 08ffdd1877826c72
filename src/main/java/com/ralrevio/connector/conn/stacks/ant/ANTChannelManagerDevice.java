/*
 * Drives one ANT channel for one sensor. start() acquires, configures and opens a channel. Events
 * from the adapter move the device state between CLOSED, SEARCHING and TRACKING, and received
 * pages, burst payloads and RSSI go to a Parent. All mutable state sits in one ChannelState2
 * object, and the methods here lock on it, so library callbacks, handler runnables and public
 * calls see it one at a time. A failure on the acquire → configure → open path releases the
 * channel and reports CLOSED. An unexpected close while started runs configure and open again.
 * Acknowledged sends are posted to mHandler and claim a single pending slot. That slot is freed by
 * a TRANSFER_TX event, by channel death, by stop() or by an immediate failure.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.ChannelNotAvailableReason;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.pages.ANTDataPage;
import com.ralrevio.connector.util.ant.ANTChecker;

import java.util.Arrays;

/**
 * Wrapper that does ant channel stuff for a SENSOR.
 * Starts in searching mode and moves moves into a tracking state.
 * Notifies parent of EVENTS.
 */
public final class ANTChannelManagerDevice extends ANTChannelManager {

    /**
     * Parent receives everything this manager produces. onDeviceStateChanged runs from a runnable
     * posted to mHandler. The other callbacks run on the calling thread, and
     * onAcknowledgedMessageBlocked runs while the state lock is held.
     */
    public interface Parent {

        /**
         * The context is used for the ANT support check, for acquiring a channel and for starting
         * the intent listener.
         */
        @NonNull
        Context getContext();

        /**
         * The value is true when there is no channel, when the channel is not tracking, after a
         * RemoteException, or while a burst transmit is in progress.
         */
        void onAcknowledgedMessageBlocked(boolean blocked);

        void onDeviceStateChanged(@NonNull DeviceState deviceState);

        void onANTDataPage(@NonNull ANTDataPage antDataPageReceived);

        /**
         * Called with the same payload that is then also parsed into a page for onANTDataPage, and
         * before the state is set to TRACKING.
         */
        void onBurstDataReceived(@NonNull byte[] burstDataReceived);

        /**
         * Called only when an RSSI value could be extracted from the data message.
         */
        void onRssiUpdate(@NonNull Rssi rssiReceived);
    }

    @NonNull
    private final Logger logger;

    @NonNull
    private final Parent parent;

    @NonNull
    private final ANTSensorConnectionParams connectionParams;

    /**
     * Holds all mutable channel state. Every access in this class synchronizes on this object.
     * "started" stays true from start() until stop(), even if
     * no channel could be acquired.
     */
    private class ChannelState2 {
        /**
         * Set by start() and cleared by stop(). While it is true, onAntNewChannelsAvailable and an
         * unexpected CHANNEL_CLOSED both try to bring a channel back.
         */
        boolean started = false;

        /**
         * Read by the CHANNEL_CLOSED handler. True means the close is released as normal; false
         * means the channel is reopened if started, or marked CLOSED if not.
         */
        boolean closeExpected = false;

        @NonNull
        DeviceState deviceState = DeviceState.CLOSED;

        /**
         * Null when no channel is held. acquireChannel sets it; releaseChannel and
         * onAntChannelDeath clear it.
         */
        ANTChannel channel;

        /**
         * The single pending acknowledged send. Each completion path reports a result to it and
         * then sets it back to null, so only one send is in flight at a time.
         */
        IAckCallback ackCallback = null;
    }

    /**
     * This object is also the lock that every synchronized block in this class uses.
     */
    @NonNull
    private final ChannelState2 state = new ChannelState2();

    public ANTChannelManagerDevice(@NonNull ANTChannelCfg antChannelCfg,
                                   @NonNull ANTSensorConnectionParams connectionParams,
                                   @NonNull Parent parent) {
        super(antChannelCfg);

        this.parent = parent;
        this.connectionParams = connectionParams;
        // The sensor name is in the logger tag so that logs from several managers can be told
        // apart.
        this.logger = new Logger("ANTChannelManagerDevice-" + connectionParams.getName());
    }

    /**
     * Acquires, configures and opens a channel if started and no channel is held.
     */
    @Override
    protected void onAntNewChannelsAvailable(int numChannelsAvailable) {
        // Acts only when started and holding no channel. A manager whose start failed, or whose
        // channel died, therefore picks up a newly freed channel here. A
        // ChannelNotAvailableException needs no release because acquireChannel has already
        // released. A command failure during configure or open releases the channel, which reports
        // CLOSED.
        synchronized (state) {
            if (state.started && (state.channel == null)) {

                try {
                    acquireChannel(mANTChannelCfg, "onAntNewChannelsAvailable");
                    configureChannel(mANTChannelCfg, "onAntNewChannelsAvailable");
                    openChannel("onAntNewChannelsAvailable");
                } catch (ChannelNotAvailableException e) {
                    logger.e("onAntNewChannelsAvailable", "ChannelNotAvailableException", e);
                } catch (AntCommandFailedException e) {
                    logger.e("onAntNewChannelsAvailable", toHrString(e));
                    releaseChannel("onAntNewChannelsAvailable");
                }
            }
        }
    }

    @Override
    protected void onAntBackgroundScanStateChange(@NonNull BackgroundScanState backgroundScanState) {
        // A change in background scan state may change whether an acknowledged send can go out, so
        // the blocked status is worked out again and sent to the parent.
        notifyAcknowledgedMessageBlocked("onAntBackgroundScanStateChange");
    }

    @Override
    protected void onAntAdapterBurstStateChange(@NonNull BurstState burstState) {
        notifyAcknowledgedMessageBlocked("onAntAdapterBurstStateChange");
    }

    @Override
    protected void onAntReceiveChannelEventMessage(@NonNull EventCode eventCode, @NonNull ChannelEventMessage returnMessage) {
        logger.v("onAntReceiveChannelEventMessage", eventCode);

        switch (eventCode) {
            // The channel lost the device and went back to searching, so the state leaves
            // TRACKING.
            case RX_FAIL_GO_TO_SEARCH:
                setDeviceState(DeviceState.SEARCHING, "onAntReceiveChannelEventMessage");
                break;

            // The pending acknowledged send was delivered: it reports SUCCESS and frees the slot
            // for the next send.
            case TRANSFER_TX_COMPLETED:
                synchronized (state) {
                    if (state.ackCallback != null) {
                        state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.SUCCESS);
                        state.ackCallback = null;
                    } else {
                        logger.e("onAntReceiveChannelEventMessage", "Burst Transfer finished, but bursting not handled");
                    }
                }
                break;

            // The device did not acknowledge. This is reported as FAIL_NO_ACK and the slot is
            // freed.
            case TRANSFER_TX_FAILED:
                synchronized (state) {
                    if (state.ackCallback != null) {
                        state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NO_ACK);
                        state.ackCallback = null;
                    } else {
                        logger.e("onAntReceiveChannelEventMessage", "Burst Transfer finished, but bursting not handled");
                    }
                }
                break;

            case CHANNEL_CLOSED:
                synchronized (state) {
                    if (state.closeExpected) {
                        // Normal close
                        state.closeExpected = false;
                        releaseChannel("onAntReceiveChannelEventMessage");
                    } else {
                        // Our search channel has closed somehow
                        if (state.started) {
                            // If we still think we are supposed to be open we can try to reopen
                            try {
                                // The channel object is still held, so only configure and open are
                                // repeated, without acquiring again. If either command fails, the
                                // channel is released and the state becomes CLOSED.
                                configureChannel(mANTChannelCfg, "onAntReceiveChannelEventMessage");
                                openChannel("onAntReceiveChannelEventMessage");
                            } catch (AntCommandFailedException e) {
                                logger.e("onAntReceiveChannelEventMessage", toHrString(e));
                                releaseChannel("onAntReceiveChannelEventMessage");
                            }
                        } else {
                            // The close came while stopped, so the state is settled at CLOSED and
                            // nothing is reopened.
                            setDeviceState(DeviceState.CLOSED, "onAntReceiveChannelEventMessage");
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * We have had a channel but it has died somehow.
     */
    @Override
    protected void onAntChannelDeath() {
        logger.i("onAntChannelDeath");
        synchronized (state) {
            // The dead channel is dropped without calling release. Because channel is now null,
            // onAntNewChannelsAvailable can acquire a replacement if still started.
            state.channel = null;
            failPendingAck();
            // Reports SEARCHING rather than CLOSED, and a pending send has already been failed
            // with FAIL_NOT_CONNECTED.
            setDeviceState(DeviceState.SEARCHING, "onAntChannelDeath");
        }
    }

    /**
     * Reports a pending acknowledged send as not connected and frees the pending slot.
     */
    private void failPendingAck() {
        // The slot is cleared before the callback runs. Since the lock is reentrant, a callback
        // that starts another send on the same thread finds the slot free.
        synchronized (state) {
            if (state.ackCallback != null) {
                final IAckCallback pending = state.ackCallback;
                state.ackCallback = null;
                pending.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
            }
        }
    }

    /*--------------------------------------------------------------------------------------------------------------*\
     * HELPERS
    \*--------------------------------------------------------------------------------------------------------------*/

    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

    @Override
    protected void onAntReceiveDataMessage(@NonNull DataMessage dataMessage) {
        byte[] dataMessagePayload = dataMessage.getPayload();
        assert (dataMessagePayload != null);

        // A burst payload goes to the parent twice: raw through onBurstDataReceived, and parsed as
        // a page through onANTDataPage.
        final boolean isBurst = (dataMessage instanceof BurstTransferDataMessage);
        if (isBurst) {
            parent.onBurstDataReceived(dataMessagePayload);
        }
        // Any data message means the device is being heard. Because setDeviceState ignores a
        // repeat of the same state, only the first message after SEARCHING posts a notification.
        setDeviceState(DeviceState.TRACKING, "onAntReceiveDataMessage");

        ANTDataPage antDataPage = new ANTDataPage(dataMessagePayload);
        parent.onANTDataPage(antDataPage);

        final Rssi rssi = extractRssiFromDataMessage(dataMessage);

        if (rssi != null) {
            parent.onRssiUpdate(rssi);
        }
    }

    /**
     * Only a real transition is logged and posted. For example, SEARCHING → TRACKING posts once,
     * and later TRACKING → TRACKING calls do nothing. The field is updated at once, so
     * getDeviceState can be ahead of what the parent has been told.
     */
    private void setDeviceState(@NonNull final DeviceState newState, final @NonNull String logTag) {
        final String str = logTag + "setDeviceState";

        synchronized (state) {
            if (state.deviceState != newState) {
                logger.d(str, state.deviceState, "to", newState);
                state.deviceState = newState;

                logger.v(">> HANDLER post in setDeviceState");
                // Each runnable captures its own newState, so the parent receives every transition
                // in posting order, after the lock has been released. stop() clears runnables that
                // are still queued.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        logger.v("<< HANDLER run in setDeviceState");
                        parent.onDeviceStateChanged(newState);

                        // Auto acknowledged burst notify the parent OPENING a channel might make transmission impossible
                        notifyAcknowledgedMessageBlocked(str);
                    }
                });
            }
        }
    }

    /**
     * @param logTag A new channel should already have been requested.
     */
    private void openChannel(final @NonNull String logTag) throws AntCommandFailedException {
        // Does nothing when there is no channel or the channel is already open. It is therefore
        // safe to call after a configureChannel that released the channel.
        String str = logTag + " openChannel";

        synchronized (state) {
            if (state.channel == null) {
                logger.d(str, "no channel");
                return;
            }
            if (state.channel.isStateOpen()) {
                logger.d(str, "already open");
                return;
            }

            logger.d(str, "open");

            try {
                // The device number and transmission type come from the sensor's connection
                // parameters; the device type comes from the channel configuration.
                final int deviceNumber = connectionParams.getDeviceNumber();
                final int deviceType = mANTChannelCfg.getDeviceType();
                final int transmissionType = connectionParams.getTransmissionType();

                state.channel.open(deviceType, deviceNumber, transmissionType);

                // Do this AFTER calling open
                setDeviceState(DeviceState.SEARCHING, str);
            } catch (RemoteException e) {
                // On a RemoteException the channel is released, which reports CLOSED, and nothing
                // is thrown. The caller then sees a normal return with no channel held.
                logger.e(str, "RemoteException", e);
                e.printStackTrace();
                releaseChannel(str);
            }
        }
    }

    /**
     * Acquires and assigns a new channel if none is held.
     */
    private void acquireChannel(final @NonNull ANTChannelCfg antChannelCfg, @NonNull String logTag) throws ChannelNotAvailableException {
        // Does nothing if a channel is already held. Otherwise the caller either gets an assigned
        // channel or a ChannelNotAvailableException with no channel left behind.
        String str = logTag + " acquireChannel";

        synchronized (state) {
            if (state.channel != null) {
                logger.v(str, "already acquired");
                return;
            }

            // A null result from the service means no channel could be had. It is turned into a
            // ChannelNotAvailableException with reason UNKNOWN.
            state.channel = ANTService.acquireChannel(parent.getContext(), antChannelCfg.getANTNetworkType(), null);

            if (state.channel == null) {
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "acquireChannel FAILED");
            }
            try {
                AntChannel antChannel = state.channel.raw();

                // Both event handlers are attached before assign, so events for this channel reach
                // this manager's receivers.
                antChannel.setAdapterEventHandler(mAdapterEventReceiver);
                antChannel.setChannelEventHandler(mChannelEventReceiver);
                antChannel.assign(antChannelCfg.getChannelType());

            } catch (RemoteException e) /* Failure will throw */ {
                logger.e(str, "RemoteException", e);
                e.printStackTrace();
                // Releasing first resets the channel to null and the state to CLOSED. Both failure
                // types are then rethrown as one ChannelNotAvailableException with reason UNKNOWN.
                releaseChannel(str);

                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "RemoteException");
            } catch (AntCommandFailedException e) /* Failure will throw */ {
                logger.e(str, toHrString(e));
                releaseChannel(str);
                throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "AntCommandFailedException");
            }
        }
    }

    /**
     * Sets up the channel so that it is ready to open.
     */
    protected void configureChannel(final @NonNull ANTChannelCfg antChannelCfg, @NonNull String logTag) throws AntCommandFailedException {
        // Does nothing when no channel is held. The search timeout is a low-priority ten seconds.
        // Adapter-wide RSSI output is switched on so that data messages can carry RSSI for
        // onRssiUpdate.
        String str = logTag + " configureChannel";

        synchronized (state) {
            if (state.channel == null) {
                logger.v(str, "no channel");
                return;
            }

            logger.v(str);

            try {
                final AntChannel antChannel = state.channel.raw();

                antChannel.disableEventBuffer();
                antChannel.setRfFrequency(antChannelCfg.getFrequency());
                antChannel.setPeriod(antChannelCfg.getMessagePeriod());
                antChannel.setSearchTimeout(LowPrioritySearchTimeout.TEN_SECONDS);

                // Ask adapter to send RSSI values
                LibConfig libConfig = new LibConfig();
                libConfig.setEnableRssiOutput(true);
                antChannel.setAdapterWideLibConfig(libConfig);

            } catch (RemoteException e) {
                logger.e(str, "RemoteException", e);
                e.printStackTrace();
                // A RemoteException releases the channel but is not rethrown. The openChannel call
                // that follows in each caller then finds no channel and returns.
                releaseChannel(str);
            }
        }
    }

    /**
     * Releases channel without shutting down the adapter.
     */
    private void releaseChannel(@NonNull String logTag) {
        // Can be called any number of times: with or without a channel, it ends with channel null
        // and the state CLOSED.
        final String str = logTag + " releaseChannel";

        synchronized (state) {
            if (state.channel == null) {
                logger.i(str, "already released");

                setDeviceState(DeviceState.CLOSED, str);
                return;
            }

            logger.i(str);

            state.channel.release();
            state.channel = null;

            // Do this AFTER calling release
            setDeviceState(DeviceState.CLOSED, str);
        }
    }

    /*--------------------------------------------------------------------------------------------------------------*\
     * PUBLIC API
    \*--------------------------------------------------------------------------------------------------------------*/

    /**
     * @return true if started OR if already started.
     */
    public boolean start() {
        // Returns true at once if already started, and false without changing anything if ANT is
        // not supported.
        long t0 = TimePeriod.upTimeMs();

        synchronized (state) {
            if (state.started) {
                logger.i(" start", "already running");
                return true;
            }

            if (ANTChecker.checkStatus(parent.getContext()) != ANTChecker.ANTStatus.SUPPORTED) {
                logger.w(" start", "ANT not supported");
                return false;
            }

            logger.i(" start");
            // started is set before any channel work, so it stays true even when acquiring fails.
            // Example: no free channel makes start() return false, a second start() then returns
            // true as "already running", and the retry is left to onAntNewChannelsAvailable.
            state.started = true;

            // SEARCHING is reported before a channel exists. A later failure moves it to CLOSED
            // through releaseChannel.
            setDeviceState(DeviceState.SEARCHING, " start");
            mANTChannelIntentListener.start(parent.getContext());

            boolean ok;

            try /* All of these MAY throw */ {
                acquireChannel(mANTChannelCfg, " start");

                configureChannel(mANTChannelCfg, " start");

                openChannel(" start");

                ok = true;
            } catch (ChannelNotAvailableException e) {
                logger.i(" start", "ChannelNotAvailableException", e);
                e.printStackTrace();

                ok = false;
            } catch (AntCommandFailedException e) {
                logger.e(" start", toHrString(e));
                // A command failure during configure or open releases the channel, but started
                // stays true.
                releaseChannel(" start");

                ok = false;
            }

            logger.ie(ok, " start", "took", (TimePeriod.upTimeMs() - t0), "ms");

            return ok;
        }
    }

    /**
     * End all processing, scheduled tasks etc. release all ANT channels.
     */
    public void stop() {
        synchronized (state) {
            if (!state.started) {
                logger.i("stop", "already stopped");
                return;
            }

            // started is cleared first. A CHANNEL_CLOSED that arrives later and was not expected
            // then takes the CLOSED branch instead of reopening.
            state.started = false;

            logger.i("stop");

            mANTChannelIntentListener.stop();

            // The channel is released before the pending send is failed with FAIL_NOT_CONNECTED.
            releaseChannel("stop");
            failPendingAck();

            // Drops every runnable still queued on the handler, including state notifications and
            // sendAcknowledgedData work posted before stop.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @NonNull
    public ANTSensorConnectionParams getConnectionParams() {
        return connectionParams;
    }

    @NonNull
    public DeviceState getDeviceState() {
        // Returns the field value, which may differ from the last state delivered to the parent,
        // because notifications are posted.
        synchronized (state) {
            return state.deviceState;
        }
    }

    /**
     * @return true if broadcast was set.
     */
    public boolean setBroadcast(@NonNull byte[] dataMessagePayload) {
        // Returns false when no channel is held, or after a RemoteException, which also releases
        // the channel.
        synchronized (state) {
            if (state.channel == null) {
                logger.e("setBroadcast", "no channel");
                return false;
            }

            logger.v("setBroadcast", Arrays.toString(dataMessagePayload));

            try {
                state.channel.raw().setBroadcastData(dataMessagePayload);
            } catch (RemoteException e) {
                logger.e("setBroadcast", "RemoteException", e);
                e.printStackTrace();
                releaseChannel("setBroadcast");
                return false;
            }

            return true;
        }
    }

    /**
     * Returns at once. The send runs later on mHandler, and its result comes only through the
     * callback, either from that runnable or from a later TRANSFER_TX event.
     */
    public void sendAcknowledgedData(@NonNull final ANTDataPage dataPage, @NonNull final IAckCallback callback) {
        logger.v("sendAcknowledgedData", dataPage);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                processSendAcknowledgedData(dataPage, callback, "sendAcknowledgedData");
            }
        });
    }

    /**
     * Notify interested parties if we can send or not.
     */
    private void notifyAcknowledgedMessageBlocked(@NonNull String logTag) {
        // Sending counts as unblocked only when a channel is held, it is tracking, and no burst
        // transmit is in progress. For example, a tracking channel with a null burst state reports
        // false.
        final String str = logTag + " notifyAcknowledgedMessageBlocked";

        synchronized (state) {
            if (state.channel == null) {
                logger.e(str, "no channel");
                parent.onAcknowledgedMessageBlocked(true);
                return;
            }

            if (!state.channel.isStateTracking()) {
                logger.v(str, "not tracking");
                parent.onAcknowledgedMessageBlocked(true);
                return;
            }

            try {
                BurstState burstState = state.channel.raw().getBurstState();
                boolean blocked = (burstState != null) && burstState.isTransmitInProgress();

                logger.v(str, "blocked=" + blocked, "burstState=" + burstState);
                parent.onAcknowledgedMessageBlocked(blocked);

            } catch (RemoteException e) {
                logger.e(str, "RemoteException", e);
                e.printStackTrace();
                releaseChannel(str);
                parent.onAcknowledgedMessageBlocked(true);
            }
        }
    }

    private void processSendAcknowledgedData(@NonNull ANTDataPage dataPage, @NonNull IAckCallback callback, @NonNull String logTag) {
        final String str = logTag + " processSendAcknowledgedData";

        synchronized (state) {
            logger.v(str, dataPage);

            // A second send while one is pending is rejected with FAIL_EXISTING_ACK_PENDING, and
            // the existing slot is left untouched.
            if (state.ackCallback != null) {
                // Another acknowledged message is still pending, reject the new one
                callback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_EXISTING_ACK_PENDING);
                return;
            } else {
                state.ackCallback = callback;
            }

            // Each early failure below reports FAIL_NOT_CONNECTED and frees the slot again in the
            // same call.
            if (state.channel == null) {
                logger.e(str, "no channel");
                state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
                state.ackCallback = null;
                return;
            }

            if (!state.channel.isStateTracking()) {
                logger.e(str, "not tracking");
                state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
                state.ackCallback = null;
                return;
            }

            try {
                BurstState burstState = state.channel.raw().getBurstState();

                // A burst transmit in progress means the adapter cannot start the send, so the
                // result is FAIL_BLOCKED right away.
                if ((burstState != null) && burstState.isTransmitInProgress()) {
                    state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_BLOCKED);
                    state.ackCallback = null;
                } else {
                    // On success the slot stays claimed until TRANSFER_TX_COMPLETED or
                    // TRANSFER_TX_FAILED arrives, the channel dies, or stop() runs.
                    state.channel.raw().startSendAcknowledgedData(dataPage.getDataMessagePayload());
                }

            } catch (RemoteException e) {
                logger.e(str, "RemoteException", e);
                e.printStackTrace();
                // Released before the callback runs, so the parent learns of the failure with the
                // channel already gone.
                releaseChannel(str);
                state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
                state.ackCallback = null;
            } catch (AntCommandFailedException e) {
                logger.e(str, toHrString(e));

                final AntCommandFailureReason reportedReason = e.getFailureReason();
                // A null reason is mapped to UNKNOWN, because a Java switch on a null enum throws
                // NullPointerException.
                final AntCommandFailureReason failureReason = reportedReason == null ? AntCommandFailureReason.UNKNOWN : reportedReason;

                switch (failureReason) {
                    // TRANSFER_FAILED maps to FAIL_NO_ACK and TRANSFER_IN_PROGRESS to
                    // FAIL_BLOCKED; the channel is kept for both.
                    case TRANSFER_FAILED:
                        state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NO_ACK);
                        state.ackCallback = null;
                        break;

                    case TRANSFER_IN_PROGRESS:
                        state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_BLOCKED);
                        state.ackCallback = null;
                        break;

                    case CANCELLED:
                        state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.CANCELLED);
                        state.ackCallback = null;
                        break;

                    // These two reasons report FAIL_NOT_CONNECTED without releasing; UNKNOWN and
                    // IO_ERROR below also release the channel.
                    case BACKGROUND_SCAN_IN_USE:
                    case CHANNEL_RELEASING:
                        state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
                        state.ackCallback = null;
                        break;

                    case UNKNOWN:
                        releaseChannel(str);
                        state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
                        state.ackCallback = null;
                        break;

                    case IO_ERROR:
                        releaseChannel(str);
                        state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
                        state.ackCallback = null;
                        break;

                    // An invalid request is treated as a programming error: the channel is
                    // released and an AssertionError is thrown.
                    case INVALID_REQUEST:
                        releaseChannel(str);
                        throw new AssertionError(e.getFailureReason());

                    case CHANNEL_RESPONSE:
                        ChannelResponseMessage channelResponseMessage = e.getResponseMessage();
                        // A missing response message or a missing response code is treated as
                        // UNKNOWN before the inner switch.
                        ResponseCode responseCode = ResponseCode.UNKNOWN;
                        if (channelResponseMessage != null) {
                            responseCode = channelResponseMessage.getResponseCode();
                            if (responseCode == null) {
                                responseCode = ResponseCode.UNKNOWN;
                            }
                        }
                        switch (responseCode) {
                            // These codes mean the message itself was malformed, so the channel is
                            // released and an AssertionError is thrown.
                            case CHANNEL_ID_NOT_SET:
                            case INVALID_LIST_ID:
                            case INVALID_MESSAGE:
                            case INVALID_PARAMETER_PROVIDED:
                            case MESSAGE_SIZE_EXCEEDS_LIMIT:
                                releaseChannel(str);
                                throw new AssertionError("Bad message " + e.getFailureReason());

                            // UNKNOWN releases the channel and then falls through into default.
                            // Both cases end with FAIL_NOT_CONNECTED, but only UNKNOWN releases.
                            case UNKNOWN:
                                releaseChannel(str);
                            default:
                                state.ackCallback.onAcknowledgedDataResultReceived(SendAcknowledgedDataResult.FAIL_NOT_CONNECTED);
                                state.ackCallback = null;
                                break;

                            // A failed command carrying a no-error response is treated as
                            // impossible and thrown as an AssertionError.
                            case RESPONSE_NO_ERROR:
                                throw new AssertionError("AntCommandFailedException but RESPONSE_NO_ERROR");
                        }
                }
            }
        }
    }

    /**
     * Receives the outcome of one sendAcknowledgedData call, either from the posted runnable or
     * later from a channel event, channel death or stop().
     */
    public interface IAckCallback {
        void onAcknowledgedDataResultReceived(@NonNull SendAcknowledgedDataResult sendResult);
    }

    /**
     * SUCCESS comes only from TRANSFER_TX_COMPLETED. FAIL_NO_ACK comes from TRANSFER_TX_FAILED or
     * a TRANSFER_FAILED reason. FAIL_BLOCKED means a burst transmit was in progress.
     * FAIL_NOT_CONNECTED covers a missing, non-tracking, dead or released channel.
     */
    public enum SendAcknowledgedDataResult {
        SUCCESS,
        FAIL_NO_ACK,
        FAIL_NOT_CONNECTED,
        FAIL_EXISTING_ACK_PENDING,
        FAIL_BLOCKED,
        CANCELLED
    }
}

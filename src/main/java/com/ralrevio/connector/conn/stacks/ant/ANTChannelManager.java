/*
 * Abstract base that receives ANT adapter and channel callbacks and reposts most of them onto
 * mHandler, where they reach overridable onAnt* hooks whose defaults do nothing. Callbacks that
 * carry a null argument are dropped, so the hooks only ever get non-null values. Data messages are
 * parsed from the parcel inside the posted Runnable. Channel status messages, event buffer changes
 * and lib config changes are only logged. New-channel notices from mANTChannelIntentListener call
 * their hook directly, without posting. Subclasses supply the logger through L() and override the
 * hooks they need. Static helpers format failures and scan states for logs and read RSSI from data
 * messages.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ExtendedData;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ResponseCode;
import com.dsi.ant.message.Rssi;
import com.dsi.ant.message.fromant.AcknowledgedDataMessage;
import com.dsi.ant.message.fromant.BroadcastDataMessage;
import com.dsi.ant.message.fromant.BurstTransferDataMessage;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.ChannelResponseMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.DataMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.fromhost.MessageFromHostType;
import com.dsi.ant.message.ipc.AntMessageParcel;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;

public abstract class ANTChannelManager {

    /**
     * Every hook except onAntNewChannelsAvailable runs through this handler, in the order its
     * callback arrived.
     */
    @NonNull
    protected final Handler mHandler = Handler.main("ANTChannelManager");

    @NonNull
    protected final ANTChannelCfg mANTChannelCfg;

    public ANTChannelManager(@NonNull ANTChannelCfg channelCfg) {
        mANTChannelCfg = channelCfg;
    }

    /**
     * Only the new-channels notice is forwarded, and it is called on the listener's receiving
     * thread rather than posted to mHandler.
     */
    @NonNull
    protected final ANTChannelIntentListener mANTChannelIntentListener = new ANTChannelIntentListener() {
        @Override
        protected void onNewChannelsAvailable(int numChannelsAvailable) {
            // L() is called only when an event arrives, after the subclass is constructed, not
            // while this field is initialized.
            L().v("<< ANT onNewChannelsAvailable", numChannelsAvailable);
            ANTChannelManager.this.onAntNewChannelsAvailable(numChannelsAvailable);
        }
    };

    @NonNull
    protected final IAntAdapterEventHandler mAdapterEventReceiver = new IAntAdapterEventHandler() {

        @Override
        public void onBackgroundScanStateChange(final BackgroundScanState backgroundScanState) {
            // The log line comes before the null check, so a null state is still logged as "null"
            // by toHrString.
            L().v("<< ANT onBackgroundScanStateChange", toHrString(backgroundScanState));
            // Null is dropped here so onAntBackgroundScanStateChange keeps its @NonNull contract.
            if (backgroundScanState == null) return;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAntBackgroundScanStateChange(backgroundScanState);
                }
            });
        }

        @Override
        public void onBurstStateChange(final BurstState burstState) {
            L().v("<< ANT onBurstStateChange", burstState);
            // Same null filter as the scan state, for the same reason.
            if (burstState == null) return;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAntAdapterBurstStateChange(burstState);
                }
            });
        }

        @Override
        public void onEventBufferSettingsChange(EventBufferSettings eventBufferSettings) {
            // Event buffer and lib config changes have no hook; they are only logged.
            L().v("<< ANT onEventBufferSettingsChange", eventBufferSettings);
        }

        @Override
        public void onLibConfigChange(LibConfig libConfig) {
            L().v("<< ANT onLibConfigChange", libConfig);
        }

    };

    @NonNull
    protected final IAntChannelEventHandler mChannelEventReceiver = new IAntChannelEventHandler() {

        @Override
        public void onChannelDeath() {
            L().v("<< onChannelDeath");
            // Posting keeps the death hook after any data hooks that were already queued.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onAntChannelDeath();
                }
            });
        }

        @Override
        public void onReceiveMessage(MessageFromAntType messageType, final AntMessageParcel antParcel) {
            // Both values are needed to build a message, so a callback missing either one is
            // ignored.
            if (messageType == null || antParcel == null) return;
            switch (messageType) {
                case BROADCAST_DATA:
                    L().v("<< ANT onReceiveMessage ", messageType);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The parcel is wrapped inside the Runnable, so parsing happens on the
                            // handler thread.
                            onAntReceiveDataMessage(new BroadcastDataMessage(antParcel));
                        }
                    });
                    break;
                case ACKNOWLEDGED_DATA:
                    L().v("<< ANT onReceiveMessage ", messageType);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // All three data kinds go to the same hook as a DataMessage, so a
                            // subclass that cares must check the concrete type.
                            onAntReceiveDataMessage(new AcknowledgedDataMessage(antParcel));
                        }
                    });
                    break;
                case BURST_TRANSFER_DATA:
                    L().v("<< ANT onReceiveMessage ", messageType);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAntReceiveDataMessage(new BurstTransferDataMessage(antParcel));
                        }
                    });
                    break;
                case CHANNEL_STATUS:
                    // Status messages are parsed at once just for logging and never reach a hook.
                    ChannelStatusMessage message = new ChannelStatusMessage(antParcel);
                    L().v("<< ANT ChannelStatusMessage", message.getChannelState());
                    break;
                case CHANNEL_EVENT:
                    final ChannelEventMessage eventMessage = new ChannelEventMessage(antParcel);
                    // The event code is read before posting and passed into the hook alongside its
                    // message.
                    final EventCode eventCode = eventMessage.getEventCode();
                    assert (eventCode != null);
                    L().v("<< ANT onReceiveMessage ", messageType, eventCode);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAntReceiveChannelEventMessage(eventCode, eventMessage);
                        }
                    });
                    break;
                // Any other message type from the channel is ignored.
                default:
                    break;
            }
        }
    };

    /**
     * Supplies the logger used by every receiver above.
     */
    @NonNull
    protected abstract Logger L();

    /**
     * The default hooks do nothing, so a subclass overrides only the ones it needs.
     */
    protected void onAntReceiveDataMessage(@NonNull DataMessage dataMessage) {}

    protected void onAntBackgroundScanStateChange(@NonNull BackgroundScanState backgroundScanState) {}

    protected void onAntAdapterBurstStateChange(@NonNull BurstState burstState) {}

    protected void onAntReceiveChannelEventMessage(@NonNull EventCode eventCode,
            @NonNull ChannelEventMessage message) {}

    protected void onAntChannelDeath() {}

    protected void onAntNewChannelsAvailable(int numChannelsAvailable) {}

    @Nullable
    protected static Rssi extractRssiFromDataMessage(@NonNull DataMessage message) {
        Rssi rssi = null;
        if (message.hasExtendedData()) {
            ExtendedData extendedData = message.getExtendedData();
            if (extendedData != null) {
                rssi = extendedData.getRssi();
            }
        }
        return rssi;
    }

    /**
     * For a CHANNEL_RESPONSE failure the result is "type reason responseCode"; otherwise it is
     * "type reason". Concatenation prints "null" for any missing part, so an absent response
     * message gives a trailing "null".
     */
    protected static String toHrString(@NonNull AntCommandFailedException e) {
        MessageFromHostType attemptedMessageType = e.getAttemptedMessageType();
        AntCommandFailureReason failureReason = e.getFailureReason();

        String rval;

        if (failureReason == AntCommandFailureReason.CHANNEL_RESPONSE) {
            ResponseCode responseCode = null;
            ChannelResponseMessage responseMessage = e.getResponseMessage();
            if (responseMessage != null) {
                responseCode = responseMessage.getResponseCode();
            }
            rval = attemptedMessageType + " " + failureReason + " " + responseCode;
        } else {
            rval = attemptedMessageType + " " + failureReason;
        }

        return rval;
    }

    @NonNull
    protected static String toHrString(@Nullable BackgroundScanState backgroundScanState) {
        // InProgress is checked before Configured, so a state that is both reads as "InProgress",
        // and one that is neither reads as "Nothing".
        if (backgroundScanState == null) {
            return "null";
        } else if (backgroundScanState.isInProgress()) {
            return "InProgress";
        } else if (backgroundScanState.isConfigured()) {
            return "Configured";
        } else {
            return "Nothing";
        }
    }

}

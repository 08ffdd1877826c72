package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;

/**
 * Listens for the ANT channel-provider state broadcast and caches the last reported number of
 * available channels.
 */
public class ANTChannelIntentListener extends GlobalIntentListener {

    /**
     * This holder exists to serve as the lock object, because the int count cannot be synchronized
     * on by itself.
     */
    private static class ChannelCountHolder {
        int numChannelsAvailable = 0;
    }

    @NonNull
    private final ChannelCountHolder channelCounts = new ChannelCountHolder();

    public int getNumChannelsAvailable() {
        synchronized (channelCounts) {
            return channelCounts.numChannelsAvailable;
        }
    }

    /**
     * Override this method to receive the corresponding updates when the ANT adapter state
     * changes.
     * 
     * @param isNewChannelsAvailable true when new channels have become available.
     * @param numChannelsAvailable The number of channels currently available.
     */
    protected void onStateChange(boolean isNewChannelsAvailable, int numChannelsAvailable) {}

    /**
     * Override this method to receive new channels available updates.
     * 
     * @param numChannelsAvailable The number of channels currently available
     */
    protected void onNewChannelsAvailable(int numChannelsAvailable) {}

    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
    }

    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (action.equals("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED")) {
            // If an extra is missing, the defaults are false and 0. A broadcast without a count
            // therefore resets the cached value to 0.
            boolean isNewChannelsAvailable = intent.getBooleanExtra(
                    "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);

            int numChannelsAvailable = intent.getIntExtra(
                    "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);

            // The count is stored before the callbacks run, so getNumChannelsAvailable called from
            // an override already returns the new value.
            synchronized (channelCounts) {
                channelCounts.numChannelsAvailable = numChannelsAvailable;
            }

            // onStateChange fires on every matching broadcast. onNewChannelsAvailable fires only
            // when the flag is set, and always after onStateChange.
            this.onStateChange(isNewChannelsAvailable, numChannelsAvailable);

            if (isNewChannelsAvailable) {
                this.onNewChannelsAvailable(numChannelsAvailable);
            }
        }
    }

    /**
     * The intent carries no new-channels extra, so receivers read false and only onStateChange
     * fires, with numChannel as the count.
     */
    static void sendNumChannelsBroadcast(@NonNull Context context, int numChannel) {
        Intent intent = new Intent("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
        intent.putExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", numChannel);
        sendGlobalBroadcast(context, intent);
    }
}

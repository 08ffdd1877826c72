package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.ralrevio.common.log.Logger;

/**
 * The ANT service binding shared by the channel managers: ANTStack binds it, the managers acquire
 * their channels through it.
 */
final class ANTService {

    @NonNull
    private static final Logger logger = new Logger("ANTService");

    @Nullable
    private static volatile AntServiceBinder binder;

    static synchronized void bind(@NonNull Context context) {
        if (binder == null) {
            binder = new AntServiceBinder(context);
            binder.bind();
        }
    }

    static synchronized void unbind() {
        if (binder != null) {
            binder.unbind();
            binder = null;
        }
    }

    static boolean isBound() {
        final AntServiceBinder antServiceBinder = binder;
        return antServiceBinder != null && antServiceBinder.getAntService() != null;
    }

    /**
     * Null when the service is not bound or has no channel to give.
     */
    @Nullable
    static ANTChannel acquireChannel(@NonNull Context context, @NonNull ANTNetworkType networkType,
                                     @Nullable Capabilities capabilities) {
        final AntServiceBinder antServiceBinder = binder;
        final AntChannelProvider channelProvider = antServiceBinder != null ? antServiceBinder.getAntChannelProvider() : null;
        if (channelProvider == null) {
            logger.e("acquireChannel no channel provider");
            return null;
        }

        // The Shimano network key is not held here, so Shimano channels go on the public network.
        final PredefinedNetwork network = networkType == ANTNetworkType.ANT_PLUS ? PredefinedNetwork.ANT_PLUS_1
                : PredefinedNetwork.PUBLIC;
        try {
            return new ANTChannel(channelProvider.acquireChannel(context, network, capabilities, null));
        } catch (RemoteException e) {
            logger.e("acquireChannel RemoteException", e);
            antServiceBinder.handleRemoteException();
        } catch (ChannelNotAvailableException e) {
            logger.e("acquireChannel ChannelNotAvailableException", e);
        } catch (UnsupportedFeatureException e) {
            logger.e("acquireChannel UnsupportedFeatureException", e);
        }
        return null;
    }

    /**
     * A dBm reading is below 0, and 0 stands for an unknown RSSI in the connection params, so a
     * reading of 0 or more is taken as -1 dBm.
     */
    static int fixRssi(int rssi) {
        return Math.min(rssi, -1);
    }
}

// Stand-in for the ANT Radio Service's AntChannelProvider: hands out channels of an adapter with 8.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AntChannelProvider
{
    private static final int NUM_CHANNELS = 8;

    /**
     * Stand-in: the channels handed out and not yet released, so a test can reach them.
     */
    public static final List<AntChannel> CHANNELS = new CopyOnWriteArrayList<>();

    public AntChannel acquireChannel(Context context, PredefinedNetwork network, Capabilities requiredCapabilities,
            Capabilities desiredCapabilities) throws RemoteException, ChannelNotAvailableException, UnsupportedFeatureException
    {
        if (getNumChannelsAvailable() == 0)
        {
            throw new ChannelNotAvailableException(ChannelNotAvailableReason.UNKNOWN, "All channels in use");
        }
        AntChannel channel = new AntChannel(CHANNELS.size());
        CHANNELS.add(channel);
        return channel;
    }

    public int getNumChannelsAvailable() throws RemoteException
    {
        return NUM_CHANNELS - CHANNELS.size();
    }
}

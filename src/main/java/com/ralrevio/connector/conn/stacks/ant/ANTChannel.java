/*
 * Wraps one ANT AntChannel so that status and version queries return plain values instead of
 * throwing. fetchChannelStatus and requestAntVersion catch RemoteException and
 * AntCommandFailedException, log them and return null. getChannelState maps that null to
 * ChannelState.INVALID, so isStateOpen and isStateTracking just return false on failure. open and
 * release pass straight through to the channel and let its exceptions propagate. Each state check
 * sends a fresh status request, and nothing is cached.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.ralrevio.common.log.Logger;

public class ANTChannel {
    
    @NonNull
    private static final Logger log = new Logger("ANTChannel");
    
    /**
     * The only state in this wrapper; every method here delegates to it.
     */
    @NonNull
    private final AntChannel channel;
    
    public ANTChannel(@NonNull AntChannel channel) {
        this.channel = channel;
    }

    @NonNull
    public ChannelState getChannelState() {
        // A new status request goes to the channel on every call, so two checks in a row can see
        // different states.
        final ChannelStatusMessage channelStatusMessage = fetchChannelStatus();
        if (channelStatusMessage == null) {
            log.e("getChannelState getChannelStatusMessage FAILED");
            // INVALID matches neither SEARCHING nor TRACKING, so a failed query makes both state
            // checks return false.
            return ChannelState.INVALID;
        }

        final ChannelState channelState = channelStatusMessage.getChannelState();
        if (channelState == null) {
            log.e("getChannelState getChannelState FAILED");
            return ChannelState.INVALID;
        }
        return channelState;
    }
    
    @Nullable
    public String getVersionString() {
        final AntVersionMessage antVersionMessage = requestAntVersion();
        // Null when the version request failed and was logged in requestAntVersion.
        return antVersionMessage != null ? antVersionMessage.getVersionString() : null;
    }
    
    /**
     * @return true if channel is searching or tracking
     */
    public boolean isStateOpen() {
        // The state is fetched once, so both comparisons test the same answer, and only one
        // request is sent.
        ChannelState channelState = getChannelState();
        return channelState == ChannelState.SEARCHING || channelState == ChannelState.TRACKING;
    }
    
    /**
     * @return true if channel is tracking
     */
    public boolean isStateTracking() {
        return getChannelState() == ChannelState.TRACKING;
    }

    public void open(int deviceType, int deviceNumber, int transmissionType) throws RemoteException, AntCommandFailedException {
        // ChannelId takes the device number first and then the device type, which is the reverse
        // of this method's parameter order.
        ChannelId channelId = new ChannelId(deviceNumber, deviceType, transmissionType);
        // The id is set before open() so that the channel opens with it.
        channel.setChannelId(channelId);
        channel.open();
    }
    
    @NonNull
    public AntChannel raw() {
        // Calls made through the raw channel skip the logging and null handling done here.
        return channel;
    }
    
    public void release() {
        log.i("release");
        channel.release();
    }
   
    @Nullable
    public AntVersionMessage requestAntVersion() {
        AntVersionMessage rval = null;
        try {
            // Either failure is logged and swallowed, leaving rval null.
            rval = channel.requestAntVersion();
        } catch (RemoteException e) {
            log.e("requestAntVersion RemoteException", e);
            e.printStackTrace();
        } catch (AntCommandFailedException e) {
            log.e("requestAntVersion AntCommandFailedException", e);
            e.printStackTrace();
        } 
        return rval;
    }

    @Nullable
    private ChannelStatusMessage fetchChannelStatus() {
        ChannelStatusMessage rval = null;
        try {
            rval = channel.requestChannelStatus();
        } catch (RemoteException e) {
            log.e("getChannelStatusMessage RemoteException", e);
            e.printStackTrace();
        } catch (AntCommandFailedException e) {
            log.e("getChannelStatusMessage AntCommandFailedException", e);
            e.printStackTrace();
        } 
        return rval;
    }
 
    /**
     * Bundles both ANT handler interfaces so one object can handle both adapter and channel
     * events.
     */
    public interface Parent extends IAntAdapterEventHandler, IAntChannelEventHandler {}
}

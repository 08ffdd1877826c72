// Stand-in for the ANT Radio Service's AntChannel. There is no radio here: commands only move the
// channel's state, and nothing is sent. A test hands the channel an incoming message with
// receive(), which passes it to the event handler the code registered, as the radio would.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.AntVersionMessage;
import com.dsi.ant.message.fromant.ChannelStatusMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.nio.charset.StandardCharsets;

public class AntChannel
{
    private final int mChannelNumber;
    private ChannelState mState = ChannelState.UNASSIGNED;
    private IAntChannelEventHandler mChannelEventHandler;

    AntChannel(int channelNumber)
    {
        mChannelNumber = channelNumber;
    }

    /**
     * Stand-in: delivers a message from the (absent) radio. A data message means the channel
     * tracks a device.
     */
    public void receive(MessageFromAntType messageType, AntMessageParcel antParcel)
    {
        if (messageType != MessageFromAntType.CHANNEL_EVENT && messageType != MessageFromAntType.CHANNEL_STATUS)
        {
            mState = ChannelState.TRACKING;
        }
        if (mChannelEventHandler != null)
        {
            mChannelEventHandler.onReceiveMessage(messageType, antParcel);
        }
    }

    /**
     * The handler is dropped, so no adapter events such as burst or background scan changes ever
     * reach it, whereas the real channel registers it.
     */
    public void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException
    {
    }

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException
    {
        mChannelEventHandler = handler;
    }

    public void assign(ChannelType channelType) throws RemoteException, AntCommandFailedException
    {
        mState = ChannelState.ASSIGNED;
    }

    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment)
            throws RemoteException, AntCommandFailedException, UnsupportedFeatureException
    {
        mState = ChannelState.ASSIGNED;
    }

    public void disableEventBuffer() throws RemoteException, AntCommandFailedException
    {
    }

    public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException
    {
    }

    public void setPeriod(int period) throws RemoteException, AntCommandFailedException
    {
    }

    public void setProximityThreshold(int threshold) throws RemoteException, AntCommandFailedException
    {
    }

    public void setSearchTimeout(LowPrioritySearchTimeout timeout) throws RemoteException, AntCommandFailedException
    {
    }

    public void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException, AntCommandFailedException
    {
    }

    public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException
    {
    }

    public void open() throws RemoteException, AntCommandFailedException
    {
        mState = ChannelState.SEARCHING;
    }

    public void release()
    {
        mState = ChannelState.UNASSIGNED;
        AntChannelProvider.CHANNELS.remove(this);
    }

    /**
     * Built from this stub's own tracked state instead of asking the adapter; the status byte
     * holds only the state, so after open() it carries SEARCHING's raw 2.
     */
    public ChannelStatusMessage requestChannelStatus() throws RemoteException, AntCommandFailedException
    {
        return new ChannelStatusMessage(new AntMessageParcel(
                new byte[] { (byte) mChannelNumber, (byte) mState.getRawValue() }));
    }

    public AntVersionMessage requestAntVersion() throws RemoteException, AntCommandFailedException
    {
        return new AntVersionMessage(new AntMessageParcel(
                "STAND-IN\0".getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Always reports no burst in progress.
     */
    public BurstState getBurstState() throws RemoteException
    {
        return new BurstState(false);
    }

    public void setBroadcastData(byte[] payload) throws RemoteException
    {
    }

    public void startSendAcknowledgedData(byte[] payload) throws RemoteException, AntCommandFailedException
    {
    }
}

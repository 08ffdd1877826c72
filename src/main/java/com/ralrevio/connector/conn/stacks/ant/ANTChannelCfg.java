/*
 * Immutable bundle of the parameters used to set up an ANT channel: network type, radio frequency,
 * device type, message period and channel type. Three shared presets are built from the constants
 * below. Two of them are on the ANT+ network and differ only in device type, and one is on the
 * Shimano network with its own message period.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.support.annotation.NonNull;

import com.dsi.ant.message.ChannelType;

/**
 * Container class holds the parameters required for connecting to devices.
 */
public class ANTChannelCfg {
    
    /**
     * Message period used by both ANT+ presets.
     */
    public static final int MESSAGE_PERIOD_ANT  = 8192;
    
    /**
     * Message period used only by the Shimano preset.
     */
    public static final int MESSAGE_PERIOD_SHIM = 8198;

    /**
     * Frequency value shared by all three presets.
     */
    public static final int RADIO_FREQUENCY_ANT = 57;
    
    /**
     * Shimano network preset, with the DI2 raw device type and MESSAGE_PERIOD_SHIM.
     */
    @NonNull
    public static final ANTChannelCfg CHANNEL_CONFIG_SHIM = new ANTChannelCfg(ANTNetworkType.SHIMANO, 
            RADIO_FREQUENCY_ANT, ANTDeviceTypeShim.DI2.getRawDeviceType(), MESSAGE_PERIOD_SHIM,
            ChannelType.BIDIRECTIONAL_SLAVE);

    /**
     * ANT+ preset for the muscle oxygen device type.
     */
    @NonNull
    public static final ANTChannelCfg CHANNEL_CONFIG_MOXY = new ANTChannelCfg(ANTNetworkType.ANT_PLUS, 
            RADIO_FREQUENCY_ANT, ANTDeviceTypeAnt.MUSCLE_OXYGEN.getCode(), MESSAGE_PERIOD_ANT,
            ChannelType.BIDIRECTIONAL_SLAVE);

    /**
     * Same as the muscle oxygen preset except for the shifting device type.
     */
    @NonNull
    public static final ANTChannelCfg CHANNEL_CONFIG_SHIFTING = new ANTChannelCfg(ANTNetworkType.ANT_PLUS, 
            RADIO_FREQUENCY_ANT, ANTDeviceTypeAnt.SHIFTING.getCode(), MESSAGE_PERIOD_ANT,
            ChannelType.BIDIRECTIONAL_SLAVE);

    private final int frequency;
    private final int deviceType;
    private final int messagePeriod;
    
    @NonNull private final ANTNetworkType networkType;
    @NonNull private final ChannelType channelType;

    /**
     * Values are stored as given without range checks, and the getters return them unchanged.
     */
    public ANTChannelCfg(@NonNull ANTNetworkType networkType, int frequency, 
            int deviceType, int messagePeriod, @NonNull ChannelType channelType) {
        this.networkType = networkType;
        this.frequency = frequency;
        this.deviceType = deviceType;
        this.messagePeriod = messagePeriod;
        this.channelType = channelType;
    }

    @NonNull
    public ANTNetworkType getANTNetworkType() {
        return networkType;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getMessagePeriod() {
        return messagePeriod;
    }
    
    @NonNull
    public ChannelType getChannelType() {
        return channelType;
    }

}

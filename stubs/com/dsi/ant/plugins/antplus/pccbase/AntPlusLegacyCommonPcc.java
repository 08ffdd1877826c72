// Stand-in for the ANT+ plugin library's AntPlusLegacyCommonPcc: a pcc of a device that sends the
// older background pages of its own profile instead of the ANT+ common pages.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc
{
    public interface IManufacturerAndSerialReceiver
    {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags, int manufacturerID,
                int serialNumber);
    }

    public interface IVersionAndModelReceiver
    {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareVersion,
                int softwareVersion, int modelNumber);
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver)
    {
        subscribe(IManufacturerAndSerialReceiver.class, receiver);
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver)
    {
        subscribe(IVersionAndModelReceiver.class, receiver);
    }

    /**
     * True when the subscription took.
     */
    public boolean subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver receiver)
    {
        subscribe(AntPlusCommonPcc.IRssiReceiver.class, receiver);
        return true;
    }
}

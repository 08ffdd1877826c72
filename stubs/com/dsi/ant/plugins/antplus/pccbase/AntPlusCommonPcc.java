// Stand-in for the ANT+ plugin library's AntPlusCommonPcc: a pcc of a device that sends the ANT+
// common pages.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;

import java.math.BigDecimal;
import java.util.EnumSet;

public abstract class AntPlusCommonPcc extends AntPluginPcc
{
    public interface IBatteryStatusReceiver
    {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver
    {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision,
                int manufacturerID, int modelNumber);
    }

    public interface IManufacturerSpecificDataReceiver
    {
        void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags, byte[] rawDataBytes);
    }

    public interface IProductInformationReceiver
    {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags, int mainSoftwareRevision,
                int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IRequestFinishedReceiver
    {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    public interface IRssiReceiver
    {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver)
    {
        subscribe(IBatteryStatusReceiver.class, receiver);
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver)
    {
        subscribe(IManufacturerIdentificationReceiver.class, receiver);
    }

    public void subscribeManufacturerSpecificDataEvent(IManufacturerSpecificDataReceiver receiver)
    {
        subscribe(IManufacturerSpecificDataReceiver.class, receiver);
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver)
    {
        subscribe(IProductInformationReceiver.class, receiver);
    }

    /**
     * True when the subscription took.
     */
    public boolean subscribeRssiEvent(IRssiReceiver receiver)
    {
        subscribe(IRssiReceiver.class, receiver);
        // Always true; the library returns false when the installed plugin service is too old to
        // report RSSI.
        return true;
    }
}

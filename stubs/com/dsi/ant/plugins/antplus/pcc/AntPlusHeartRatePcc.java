// Stand-in for the ANT+ plugin library's AntPlusHeartRatePcc: a heart rate monitor (see
// AntPluginPcc for what the stand-in does).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPlusLegacyCommonPcc
{
    public enum DataState
    {
        LIVE_DATA,
        ZERO_DETECTED
    }

    public interface IHeartRateDataReceiver
    {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver)
    {
        // Grants at once with SUCCESS and ignores the context, device number and threshold; the
        // library first searches for the monitor.
        grantAccess(new AntPlusHeartRatePcc(), resultReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver)
    {
        subscribe(IHeartRateDataReceiver.class, receiver);
    }
}

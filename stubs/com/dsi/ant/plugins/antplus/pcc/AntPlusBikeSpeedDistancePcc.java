// Stand-in for the ANT+ plugin library's AntPlusBikeSpeedDistancePcc: a bike speed sensor, or the
// speed half of a combined speed and cadence sensor (see AntPluginPcc for what the stand-in does).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeSpeedDistancePcc extends AntPlusLegacyCommonPcc
{
    public interface IRawSpeedAndDistanceDataReceiver
    {
        void onNewRawSpeedAndDistanceData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal timestampOfLastEvent, long cumulativeRevolutions);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver)
    {
        grantAccess(new AntPlusBikeSpeedDistancePcc(), resultReceiver);
    }

    public void subscribeRawSpeedAndDistanceDataEvent(IRawSpeedAndDistanceDataReceiver receiver)
    {
        subscribe(IRawSpeedAndDistanceDataReceiver.class, receiver);
    }
}

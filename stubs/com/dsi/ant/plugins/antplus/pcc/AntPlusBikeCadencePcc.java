// Stand-in for the ANT+ plugin library's AntPlusBikeCadencePcc: a bike cadence sensor, or the
// cadence half of a combined speed and cadence sensor (see AntPluginPcc for what the stand-in does).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikeCadencePcc extends AntPlusLegacyCommonPcc
{
    public interface IRawCadenceDataReceiver
    {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            boolean isSpdCadCombinedSensor, IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver)
    {
        grantAccess(new AntPlusBikeCadencePcc(), resultReceiver);
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver)
    {
        subscribe(IRawCadenceDataReceiver.class, receiver);
    }
}

// Stand-in for the ANT+ plugin library's AntPlusStrideSdmPcc: a stride-based speed and distance
// monitor (see AntPluginPcc for what the stand-in does).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusStrideSdmPcc extends AntPlusCommonPcc
{
    public interface IStrideCountReceiver
    {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousCadenceReceiver
    {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IInstantaneousSpeedReceiver
    {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IDistanceReceiver
    {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver)
    {
        // Grants at once with SUCCESS and ignores the context, device number and threshold; the
        // library first searches for the sensor.
        grantAccess(new AntPlusStrideSdmPcc(), resultReceiver);
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver)
    {
        subscribe(IStrideCountReceiver.class, receiver);
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver)
    {
        subscribe(IInstantaneousCadenceReceiver.class, receiver);
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver)
    {
        subscribe(IInstantaneousSpeedReceiver.class, receiver);
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver)
    {
        subscribe(IDistanceReceiver.class, receiver);
    }
}

// Stand-in for the ANT+ plugin library's AntPlusBikePowerPcc: a bike power meter (see AntPluginPcc
// for what the stand-in does). The requests are only kept: a test answers them through the
// receivers given (getSubscriber).
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusBikePowerPcc extends AntPlusCommonPcc
{
    /**
     * Where a calculated value comes from.
     */
    public enum DataSource
    {
        POWER_ONLY_DATA,
        INITIAL_VALUE_POWER_ONLY_DATA,
        WHEEL_TORQUE_DATA,
        INITIAL_VALUE_WHEEL_TORQUE_DATA,
        CRANK_TORQUE_DATA,
        INITIAL_VALUE_CRANK_TORQUE_DATA,
        CTF_DATA,
        INITIAL_VALUE_CTF_DATA,
        INVALID_CTF_CAL_REQ,
        COAST_OR_STOP_DETECTED
    }

    public enum CalibrationId
    {
        GENERAL_CALIBRATION_SUCCESS,
        CTF_ZERO_OFFSET
    }

    public enum CrankLengthSetting
    {
        MANUAL_CRANK_LENGTH
    }

    public enum CrankLengthStatus
    {
        INVALID_CRANK_LENGTH,
        DEFAULT_USED,
        SET_MANUALLY,
        SET_AUTOMATICALLY
    }

    public static class CalibrationMessage
    {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;
        public final Integer ctfOffset;

        public CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset)
        {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
        }
    }

    public static class CrankParameters
    {
        private final BigDecimal mFullCrankLength;
        private final CrankLengthStatus mCrankLengthStatus;
        private final boolean mAutoCrankLengthSupported;

        public CrankParameters(BigDecimal fullCrankLength, CrankLengthStatus crankLengthStatus,
                boolean autoCrankLengthSupported)
        {
            mFullCrankLength = fullCrankLength;
            mCrankLengthStatus = crankLengthStatus;
            mAutoCrankLengthSupported = autoCrankLengthSupported;
        }

        public BigDecimal getFullCrankLength()
        {
            return mFullCrankLength;
        }

        public CrankLengthStatus getCrankLengthStatus()
        {
            return mCrankLengthStatus;
        }

        public boolean isAutoCrankLengthSupported()
        {
            return mAutoCrankLengthSupported;
        }
    }

    public interface ICalculatedPowerReceiver
    {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedPower);
    }

    public interface ICalculatedTorqueReceiver
    {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                BigDecimal calculatedTorque);
    }

    public interface ICalibrationMessageReceiver
    {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags,
                CalibrationMessage calibrationMessage);
    }

    public interface ICrankParametersReceiver
    {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    public interface IInstantaneousCadenceReceiver
    {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource,
                int instantaneousCadence);
    }

    public interface IMeasurementOutputDataReceiver
    {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes,
                int dataType, BigDecimal timeStamp, BigDecimal measurementValue);
    }

    public interface IPedalPowerBalanceReceiver
    {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator,
                int pedalPowerPercentage);
    }

    public interface IPedalSmoothnessReceiver
    {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness,
                BigDecimal rightPedalSmoothness);
    }

    public interface IRawCrankTorqueDataReceiver
    {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface IRawCtfDataReceiver
    {
        void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags, long ctfUpdateEventCount,
                BigDecimal instantaneousSlope, BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp);
    }

    public interface IRawPowerOnlyDataReceiver
    {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                int instantaneousPower, long accumulatedPower);
    }

    public interface IRawWheelTorqueDataReceiver
    {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface ITorqueEffectivenessReceiver
    {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount,
                BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness);
    }

    public static void requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver)
    {
        // Access is granted at once with SUCCESS, and the context, device number and proximity
        // threshold go unused; the library instead binds its plugin service and searches for the
        // meter, and can report a failure.
        grantAccess(new AntPlusBikePowerPcc(), resultReceiver);
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver)
    {
        subscribe(ICalculatedPowerReceiver.class, receiver);
    }

    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver)
    {
        subscribe(ICalculatedTorqueReceiver.class, receiver);
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver)
    {
        subscribe(IInstantaneousCadenceReceiver.class, receiver);
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver)
    {
        subscribe(IPedalPowerBalanceReceiver.class, receiver);
    }

    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver)
    {
        subscribe(IPedalSmoothnessReceiver.class, receiver);
    }

    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver)
    {
        subscribe(IRawCrankTorqueDataReceiver.class, receiver);
    }

    public void subscribeRawCtfDataEvent(IRawCtfDataReceiver receiver)
    {
        subscribe(IRawCtfDataReceiver.class, receiver);
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver)
    {
        subscribe(IRawPowerOnlyDataReceiver.class, receiver);
    }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver)
    {
        subscribe(IRawWheelTorqueDataReceiver.class, receiver);
    }

    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver)
    {
        subscribe(ITorqueEffectivenessReceiver.class, receiver);
    }

    /**
     * True when the request was sent.
     */
    public boolean requestCrankParameters(IRequestFinishedReceiver requestFinishedReceiver,
            ICrankParametersReceiver crankParametersReceiver)
    {
        // All three requests keep their finish receiver in the one IRequestFinishedReceiver slot,
        // so each request replaces the receiver kept by the one before.
        subscribe(IRequestFinishedReceiver.class, requestFinishedReceiver);
        subscribe(ICrankParametersReceiver.class, crankParametersReceiver);
        // Always true, even while an earlier request is unanswered; the library returns false when
        // it does not send the request, as while another is still pending.
        return true;
    }

    public boolean requestSetCrankParameters(CrankLengthSetting crankLengthSetting, BigDecimal fullCrankLength,
            IRequestFinishedReceiver requestFinishedReceiver)
    {
        subscribe(IRequestFinishedReceiver.class, requestFinishedReceiver);
        // The crank length setting and length are dropped, so no later crank parameters answer
        // reflects them unless a test passes them in.
        return true;
    }

    public boolean requestManualCalibration(IRequestFinishedReceiver requestFinishedReceiver,
            ICalibrationMessageReceiver calibrationMessageReceiver,
            IMeasurementOutputDataReceiver measurementOutputDataReceiver)
    {
        subscribe(IRequestFinishedReceiver.class, requestFinishedReceiver);
        subscribe(ICalibrationMessageReceiver.class, calibrationMessageReceiver);
        subscribe(IMeasurementOutputDataReceiver.class, measurementOutputDataReceiver);
        return true;
    }
}

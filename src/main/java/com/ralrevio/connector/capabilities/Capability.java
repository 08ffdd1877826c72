/*
 * Root type for sensor capabilities in this package. CapabilityType names each kind of capability,
 * and Data is the timestamped base that the capability Data interfaces extend.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;

public interface Capability {

    /*
     ********************************************************************************************
     *
     * Data
     * 
     *******************************************************************************************
     */

    public enum CapabilityType {
        /**
         * The constants carry no codes, so ordinal() depends on position; adding a constant
         * anywhere but the end shifts the ordinal of every constant after it.
         */
        CrankRevs,
        Heartrate,
        WheelRevs,
        FirmwareUpgrade,
        Battery,
        BatteryPercent,
        Rflkt,
        FirmwareDebug,
        BikeTrainer,
        ManualZeroCalibration,
        CrankLength,
        BikeTorque,
        BikePower,
        BikeDeadSpotAngles,
        BikeEnergy,
        BikeExtremeMagnitudes,
        BikePedalPowerBalance,
        BikePedalPowerContribution,
        BikePedalSmoothness,
        BikeTorqueEffectiveness,
        DeviceInfo,
        ConfirmConnection,
        RunStepRate,
        RunSpeed,
        RunDistance,
        RunStride,
        RunSteps,
        RunMotion,
        ActivityDownload,
        RunSmoothness,
        DeviceTap,
        ActivityControl,
        Connection,
        RunCalibration,
        FirmwareVersion,
        Environment,
        Elevation,
        XMotion,
        Gps,
        BoltWifi,
        BoltCfg,
        PressureCapability,
        TemperatureCapability,
        BoltShare,
        BoltWorkout,
        Accelerometer,
        SpinDown,
        Kickr,
        BoltNotif,
        BoltSensor,
        FEMeasurement,
        FEType,
        FEState,
        FEStateName,
        FEProgramName,
        FESensorInput,
        ButtonInput,
        FEUserDataControlPoint,
        GearSelection,
        SaturatedHemoglobin,
        HemoglobinConcentration,
        SpinDownAdvanced,
        BoltFit,
        SessionStateControlPoint,
        GenericSpeed,
        GenericCadence,
        GenericPower,
        GenericGrade,
    }

    /**
     * Supplies the time of a reading in two forms, a TimeInstant and a millisecond count.
     */
    interface Data {

        /**
         * Declared non-null, so every reading has a time.
         */
        @NonNull
        TimeInstant getTime();

        /**
         * In CapabilityData this returns time.asMs(), so there the two getters describe the same
         * instant.
         */
        long getTimeMs();

    }

}

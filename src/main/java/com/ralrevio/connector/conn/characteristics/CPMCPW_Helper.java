/*
 * Drives a trainer over a Bluetooth LE control-point characteristic. The send methods encode
 * request packets and write them through executeWriteCommand, and processPacket takes each reply,
 * updates one shared TrainerState and fans the outcome out to listeners. Setters work in two
 * steps: a pending value is recorded when the write is issued and confirmed when the matching
 * reply arrives, so getters expose only confirmed values. Every read and write of TrainerState
 * holds the lock on that object, and listener callbacks are posted as Runnables to
 * mCallbackHandler rather than called directly from processPacket.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_AssignDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeErgPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeSimPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeStdPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.util.PendingValue;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Serves three capability interfaces from one control point. Each interface has its own listener
 * set, but all three share the same TrainerState and the same lock, so a value confirmed through
 * one reply path is seen by the getters of every interface.
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer, Kickr, SpinDown {

    /**
     * Shared by all instances. It only logs requests and notifications; it plays no part in
     * control flow.
     */
    @NonNull
    private static final Logger LOG = new Logger("CPMCPW_Helper");

    /**
     * Used only by notifySpindownComplete, which passes it to GoogleAnalytics together with the
     * product type and the spindown time.
     */
    @NonNull
    private final Context context;

    /**
     * The observer supplies the product type and the current DeviceInfo capability later on, so it
     * must answer those calls for as long as this helper receives packets.
     */
    public CPMCPW_Helper(@NonNull Observer observer, @NonNull Context context) {
        // Binds this helper to the Wahoo control-point characteristic type, so the base class
        // routes that characteristic's packets to processPacket.
        super(observer, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
        this.context = context;
    }

    //*********************************************************************************************
    // BikeTrainer
    //*********************************************************************************************

    @NonNull
    private final CopyOnWriteArraySet<BikeTrainer.Listener> bikeTrainerListeners = new CopyOnWriteArraySet<BikeTrainer.Listener>();

    /**
     * The three listener sets are CopyOnWriteArraySets, so a duplicate add is ignored and each
     * notify loop walks a snapshot taken when the loop starts. A listener removed while a posted
     * Runnable is running can still get that one call.
     */
    @NonNull
    private final CopyOnWriteArraySet<SpinDown.Listener> spinDownListeners = new CopyOnWriteArraySet<SpinDown.Listener>();

    /**
     * Receives mode, grade, rolling resistance, wind and wheel circumference results. BikeTrainer
     * listeners do not get these callbacks, even though BikeTrainer getters read the same state.
     */
    @NonNull
    private final CopyOnWriteArraySet<Kickr.Listener> kickrListeners = new CopyOnWriteArraySet<Kickr.Listener>();

    /**
     * Holds everything learned from the trainer. The object itself is the lock that every getter,
     * every setter's write-and-pend sequence and processPacket synchronise on. Packet fields stay
     * null until a successful reply of that type arrives and are then replaced by each later
     * successful reply.
     */
    private static class TrainerState {

        /**
         * Null until a successful ReadMode or SetMode reply arrives. Every mode-specific getter
         * compares against it, so a confirmed value from an earlier mode reads as the sentinel
         * once the mode changes.
         */
        BikeTrainerMode mode;

        /**
         * Set only when a factory-calibrate reply reports success. A failed reply leaves the
         * earlier packet and its strain ticks in place.
         */
        CPMCPWR_FactoryCalibratePacket factoryCalibratePacket;

        /**
         * True from a successful InitSpindown reply until a SpindownResult packet arrives. A
         * failed init reply also sets it to false.
         */
        boolean spindownInProgress;

        /**
         * The packet objects are stored and returned directly, because each one also implements
         * the matching BikeTrainer info interface that the getters return.
         */
        CPMCPWR_ReadAcceleromoterPacket accelerometerPacket;
        CPMCPWR_ReadCalibrationPacket calibrationPacket;
        CPMCPWR_ReadDeviceCapabilitiesPacket deviceCapabilitiesPacket;
        CPMCPWR_ReadDeviceInfoPacket deviceInfoPacket;
        CPMCPWR_ReadTemperaturePacket temperaturePacket;
        /**
         * Replaced on every SpindownResult packet, including the all-zero result that is reported
         * to listeners as a failure.
         */
        SpinDownResultImpl lastSpinDownResult;
        /**
         * Stored on arrival with no success check and no notification; no shown getter reads it.
         */
        SerialNumberPacket serialNumberPacket;

        /**
         * Each PendingValue pairs the value sent in a request with the value confirmed by the
         * trainer's reply. Getters only use isConfirmed and getConfirmed, so a value that is still
         * pending reads as the sentinel.
         */
        @NonNull
        final PendingValue<Integer> ergWatts = new PendingValue<Integer>();

        /**
         * Confirmed with the value echoed in a SetModeRes reply when the reply carries one,
         * otherwise with a no-argument confirm.
         */
        @NonNull
        final PendingValue<Float> resistance = new PendingValue<Float>();

        /**
         * Confirmed by a successful CPMCPWR SetGrade reply, and also by any CPMCPW SetGrade
         * packet, which does not carry a success flag here.
         */
        @NonNull
        final PendingValue<Float> simGrade = new PendingValue<Float>();

        /**
         * Confirmed by a successful SetModeSim reply and by every SetRollingResistance reply,
         * whether that reply reports success or not.
         */
        @NonNull
        final PendingValue<Float> rollingResistance = new PendingValue<Float>();

        /**
         * Confirmed only as part of a successful SetModeSim reply; no separate weight request
         * exists in this class.
         */
        @NonNull
        final PendingValue<Float> simWeight = new PendingValue<Float>();

        /**
         * Confirmed by a successful SetModeSim reply and by every SetWindResistance reply,
         * whatever its success flag says.
         */
        @NonNull
        final PendingValue<Float> windResistance = new PendingValue<Float>();

        /**
         * Confirmed only by SetWindSpeed replies. SetModeSim does not touch it, so wind speed
         * keeps its own lifecycle within SIM mode.
         */
        @NonNull
        final PendingValue<Float> windSpeed = new PendingValue<Float>();

        /**
         * Unlike the mode values, slope is not gated on the current mode when read.
         */
        @NonNull
        final PendingValue<Float> slope = new PendingValue<Float>();

        /**
         * Holds a level from 0 to 9, as enforced by sendSetStandardMode. It is confirmed with the
         * echoed level when the reply includes one.
         */
        @NonNull
        final PendingValue<Integer> standardLevel = new PendingValue<Integer>();

        /**
         * Like slope, this value is read without any mode check.
         */
        @NonNull
        final PendingValue<Float> tempSlope = new PendingValue<Float>();

        /**
         * Confirmed on every SetWheelCircumference reply, and read regardless of mode.
         */
        @NonNull
        final PendingValue<Float> wheelCircumference = new PendingValue<Float>();
    }

    /**
     * Final and created once, so the lock object never changes over the helper's lifetime.
     */
    @NonNull
    private final TrainerState state = new TrainerState();

    /**
     * Takes the state lock, so adding a listener cannot interleave with a processPacket call.
     * Dispatch itself happens later, in the posted Runnables.
     */
    @Override // BikeTrainer
    public void addListener(BikeTrainer.Listener listener) {
        synchronized (state) {
            bikeTrainerListeners.add(listener);
        }
    }

    /**
     * Returns the last successful accelerometer reply, or null if none has arrived yet. A failed
     * read does not clear an earlier value.
     */
    @Override // BikeTrainer
    public BikeTrainer.AccelerometerInfo getAccelerometerInfo() {
        synchronized (state) {
            return state.accelerometerPacket;
        }
    }

    /**
     * Returns null until a mode has been read or set successfully.
     */
    @Override
    public Kickr.BikeTrainerMode getBikeTrainerMode() {
        synchronized (state) {
            return state.mode;
        }
    }

    @Override // BikeTrainer
    public BikeTrainer.CalibrationInfo getCalibrationInfo() {
        synchronized (state) {
            return state.calibrationPacket;
        }
    }

    /**
     * Returns Integer.MIN_VALUE as a sentinel until a successful capabilities reply has been
     * stored.
     */
    @Override // BikeTrainer
    public int getDeviceCapabilities() {
        synchronized (state) {
            return (state.deviceCapabilitiesPacket != null) ? state.deviceCapabilitiesPacket.getDeviceCapabilities() : Integer.MIN_VALUE;
        }
    }

    @Override // BikeTrainer
    public BikeTrainer.DeviceInfo getDeviceInfo() {
        synchronized (state) {
            return state.deviceInfoPacket;
        }
    }

    /**
     * Returns the confirmed ERG power only while the mode is ERG. For example, if 200 W was
     * confirmed and a later SIM reply switched the mode, the result is Integer.MIN_VALUE.
     */
    @Override
    public int getErgModePower() {
        synchronized (state) {
            return (state.mode == BikeTrainerMode.ERG && state.ergWatts.isConfirmed()) ? state.ergWatts.getConfirmed() : Integer.MIN_VALUE;
        }
    }

    /**
     * Returns Integer.MIN_VALUE until a factory calibration succeeds. After that it keeps the last
     * successful strain ticks, even if a later calibration fails.
     */
    @Override
    public int getFactoryCalibrateStrainTicks() {
        synchronized (state) {
            return (state.factoryCalibratePacket != null) ? state.factoryCalibratePacket.getStrainTicks() : Integer.MIN_VALUE;
        }
    }

    /**
     * Returns null before any SpindownResult packet arrives. After that it returns the latest
     * result, including one that listeners were told was a failure.
     */
    @Override
    public SpinDownResult getLastSpinDownResult() {
        synchronized (state) {
            return (state.lastSpinDownResult != null) ? state.lastSpinDownResult : null;
        }
    }

    /**
     * Float.MIN_VALUE is the smallest positive float, not a negative number, so callers must test
     * for the sentinel by equality. The same sentinel is used by every float getter below.
     */
    @Override
    public float getResistanceModeResistance() {
        synchronized (state) {
            return (state.mode == BikeTrainerMode.RESISTANCE && state.resistance.isConfirmed()) ? state.resistance.getConfirmed() : Float.MIN_VALUE;
        }
    }

    /**
     * Mode-gated like the other SIM getters: the mode must be SIM and the grade must have been
     * confirmed.
     */
    @Override
    public float getSimModeGrade() {
        synchronized (state) {
            return (state.mode == BikeTrainerMode.SIM && state.simGrade.isConfirmed()) ? state.simGrade.getConfirmed() : Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeRollingResistanceCoefficient() {
        synchronized (state) {
            return (state.mode == BikeTrainerMode.SIM && state.rollingResistance.isConfirmed()) ?
                    state.rollingResistance.getConfirmed() : Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeWeight() {
        synchronized (state) {
            return (state.mode == BikeTrainerMode.SIM && state.simWeight.isConfirmed()) ?
                    state.simWeight.getConfirmed() : Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeWindResistanceCoefficient() {
        synchronized (state) {
            return (state.mode == BikeTrainerMode.SIM && state.windResistance.isConfirmed()) ?
                    state.windResistance.getConfirmed() : Float.MIN_VALUE;
        }
    }

    @Override
    public float getSimModeWindSpeed() {
        synchronized (state) {
            return (state.mode == BikeTrainerMode.SIM && state.windSpeed.isConfirmed()) ?
                    state.windSpeed.getConfirmed() : Float.MIN_VALUE;
        }
    }

    /**
     * Not part of an interface here. It reads the confirmed slope with no mode check and returns
     * Float.MIN_VALUE until a SetSlope reply confirms it.
     */
    public float getSlope() {
        synchronized (state) {
            return state.slope.isConfirmed() ?
                    state.slope.getConfirmed() : Float.MIN_VALUE;
        }
    }

    /**
     * Returns Integer.MIN_VALUE unless the mode is STANDARD and a level has been confirmed.
     */
    @Override
    public int getStandardModeLevel() {
        synchronized (state) {
            return (state.mode == BikeTrainerMode.STANDARD && state.standardLevel.isConfirmed()) ? state.standardLevel.getConfirmed() : Integer.MIN_VALUE;
        }
    }

    /**
     * Returns Integer.MIN_VALUE until a successful temperature reply has been stored.
     */
    @Override
    public int getTemperature() {
        synchronized (state) {
            return (state.temperaturePacket != null) ? state.temperaturePacket.getTemperature() : Integer.MIN_VALUE;
        }
    }

    /**
     * Reads the confirmed temperature slope with no mode check.
     */
    public float getTempSlope() {
        synchronized (state) {
            return state.tempSlope.isConfirmed() ?
                    state.tempSlope.getConfirmed() : Float.MIN_VALUE;
        }
    }

    /**
     * Reads the confirmed circumference with no mode check, using the same Float.MIN_VALUE
     * sentinel.
     */
    @Override
    public float getWheelCircumference() {
        synchronized (state) {
            return state.wheelCircumference.isConfirmed() ?
                    state.wheelCircumference.getConfirmed() : Float.MIN_VALUE;
        }
    }

    /**
     * Holds the state lock so the flag is read consistently with processPacket, which sets it.
     */
    @Override
    public boolean isSpindownInProgress() {
        synchronized (state) {
            return state.spindownInProgress;
        }
    }

    /**
     * Calls the base class first, then registers capabilities. BikeTrainer is always registered,
     * while Kickr and SpinDown depend on the product type reported by the observer.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // Registered for every product this helper is attached to.
        registerCapability(Capability.CapabilityType.BikeTrainer);

        // For example, KINETIC_IN_RIDE is not a Kickr product type but still gets both Kickr and
        // SpinDown, while any other non-Kickr type gets BikeTrainer only.
        final ProductType productType = getObserver().getProductType();
        if (productType.isKickr() || productType == ProductType.KINETIC_IN_RIDE) {
            registerCapability(Capability.CapabilityType.Kickr);
            registerCapability(Capability.CapabilityType.SpinDown);
        }
    }

    /**
     * Dispatches on packet type and casts to the matching class, so each Packet.Type must only
     * ever be produced for its own packet class. State is updated before the notify call, so a
     * getter called from a listener sees the new value. Unlisted types are ignored.
     */
    @Override // ControlPointHelper
    public void processPacket(@NonNull Packet packet) {
        // The whole dispatch runs under the state lock, so a setter that holds the lock across its
        // write and pend cannot have its reply confirmed before the value is marked pending.
        synchronized (state) {
            switch (packet.getType()) {
                // On failure the previous calibration packet is kept, and listeners receive
                // Integer.MIN_VALUE as the strain ticks.
                case CPMCPWR_FactoryCalibratePacket:
                    final CPMCPWR_FactoryCalibratePacket factoryCalibratePacket = (CPMCPWR_FactoryCalibratePacket) packet;
                    if (factoryCalibratePacket.success()) {
                        state.factoryCalibratePacket = factoryCalibratePacket;
                        notifyFactoryCalibrateResponse(true, factoryCalibratePacket.getStrainTicks());
                    } else {
                        notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
                    }
                    break;
                // The init reply's success flag becomes the in-progress flag directly, so a failed
                // reply also clears a spindown already marked as running.
                case CPMCPWR_InitSpindownPacket:
                    final CPMCPWR_InitSpindownPacket initSpindownPacket = (CPMCPWR_InitSpindownPacket) packet;
                    state.spindownInProgress = initSpindownPacket.success();
                    if (state.spindownInProgress) {
                        notifySpindownStarted();
                    } else {
                        // A rejected init reply is always reported as a Bluetooth connectivity
                        // error; the packet gives no finer cause.
                        notifySpindownFailed(ErrorCode.BLUETOOTH_CONNECTIVITY_ERROR);
                    }
                    break;
                // Assign-device-info, ANT-radio, factory-calibrate, slope and temperature-slope
                // replies reach no listener; their notify methods only log.
                case CPMCPWR_AssignDeviceInfoPacket:
                    notifyAssignDeviceInfoResponse(((CPMCPWR_AssignDeviceInfoPacket) packet).success());
                    break;
                // Each read reply follows the same pattern: store and report the packet on
                // success, or report a typed null on failure while keeping the old stored packet.
                // The casts on null pick the right notify overload.
                case CPMCPWR_ReadAccelerometerPacket:
                    final CPMCPWR_ReadAcceleromoterPacket cpmcpwrReadAcceleromoterPacket = (CPMCPWR_ReadAcceleromoterPacket) packet;
                    if (cpmcpwrReadAcceleromoterPacket.success()) {
                        state.accelerometerPacket = cpmcpwrReadAcceleromoterPacket;
                        notifyReadAccelerometerResponse(true, cpmcpwrReadAcceleromoterPacket);
                    } else {
                        notifyReadAccelerometerResponse(false, (AccelerometerInfo) null);
                    }
                    break;
                case CPMCPWR_ReadCalibrationPacket:
                    final CPMCPWR_ReadCalibrationPacket cpmcpwrReadCalibrationPacket = (CPMCPWR_ReadCalibrationPacket) packet;
                    if (cpmcpwrReadCalibrationPacket.success()) {
                        state.calibrationPacket = cpmcpwrReadCalibrationPacket;
                        notifyReadCalibrationResponse(true, cpmcpwrReadCalibrationPacket);
                    } else {
                        notifyReadCalibrationResponse(false, (CalibrationInfo) null);
                    }
                    break;
                case CPMCPWR_ReadDeviceCapabilitiesPacket:
                    final CPMCPWR_ReadDeviceCapabilitiesPacket cpmcpwrReadDeviceCapabilitiesPacket = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
                    if (cpmcpwrReadDeviceCapabilitiesPacket.success()) {
                        state.deviceCapabilitiesPacket = cpmcpwrReadDeviceCapabilitiesPacket;
                        notifyReadDeviceCapabilitiesResponse(true, cpmcpwrReadDeviceCapabilitiesPacket.getDeviceCapabilities());
                    } else {
                        notifyReadDeviceCapabilitiesResponse(false, Integer.MIN_VALUE);
                    }
                    break;
                case CPMCPWR_ReadDeviceInfoPacket:
                    final CPMCPWR_ReadDeviceInfoPacket cpmcpwrReadDeviceInfoPacket = (CPMCPWR_ReadDeviceInfoPacket) packet;
                    if (cpmcpwrReadDeviceInfoPacket.success()) {
                        state.deviceInfoPacket = cpmcpwrReadDeviceInfoPacket;
                        notifyReadDeviceInfoResponse(true, cpmcpwrReadDeviceInfoPacket);
                    } else {
                        notifyReadDeviceInfoResponse(false, (BikeTrainer.DeviceInfo) null);
                    }
                    break;
                // The mode comes from the reply, so reading the mode can change which mode-gated
                // getters return real values.
                case CPMCPWR_ReadModePacket:
                    final CPMCPWR_ReadModePacket readModePacket = (CPMCPWR_ReadModePacket) packet;
                    if (readModePacket.success()) {
                        state.mode = readModePacket.getBikeTrainerMode();
                        notifyReadModeResponse(true, state.mode);
                    } else {
                        notifyReadModeResponse(false, (Kickr.BikeTrainerMode) null);
                    }
                    break;
                case CPMCPWR_ReadTemperaturePacket:
                    final CPMCPWR_ReadTemperaturePacket cpmcpwrReadTemperaturePacket = (CPMCPWR_ReadTemperaturePacket) packet;
                    if (cpmcpwrReadTemperaturePacket.success()) {
                        state.temperaturePacket = cpmcpwrReadTemperaturePacket;
                        notifyReadTemperatureResponse(true, cpmcpwrReadTemperaturePacket.getTemperature());
                    } else {
                        notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
                    }
                    break;
                // Logged only; no state is kept for the ANT radio.
                case CPMCPWR_EnableAntRadioPacket:
                    notifyEnableAntRadioResponse(((CPMCPWR_EnableAntRadioPacket) packet).success());
                    break;
                // Confirms the grade only when the reply reports success; a failed reply leaves
                // the grade pending.
                case CPMCPWR_SetGradePacket:
                    if (((CPMCPWR_SetGradePacket) packet).success()) {
                        state.simGrade.confirm();
                        notifySetGradeResponse(true);
                    } else {
                        notifySetGradeResponse(false);
                    }
                    break;
                // This packet type has no success check: the grade is confirmed and success is
                // reported every time it arrives.
                case CPMCPW_SetGradePacket:
                    state.simGrade.confirm();
                    notifySetGradeResponse(true);
                    break;
                // The three SetMode branches below share one rule: on success the mode is switched
                // and the mode's value is confirmed; on failure the mode and pending value are
                // left as they were and listeners get a null mode.
                case CPMCPWR_SetModeErgPacket:
                    final CPMCPWR_SetModeErgPacket setModeErgPacket = (CPMCPWR_SetModeErgPacket) packet;
                    if (setModeErgPacket.success()) {
                        state.mode = BikeTrainerMode.ERG;
                        // When the reply echoes the wattage, that echoed number is what gets
                        // confirmed, so the getter reports the trainer's figure. For example, a
                        // request for 250 W answered with 240 W reads back as 240.
                        if (setModeErgPacket.hasErgWatts()) {
                            state.ergWatts.confirm(setModeErgPacket.getErgWatts());
                        } else {
                            state.ergWatts.confirm();
                        }
                        notifySetBikeTrainerModeResponse(true, BikeTrainerMode.ERG);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                // Same pattern as ERG, using the resistance fraction.
                case CPMCPWR_SetModeResPacket:
                    final CPMCPWR_SetModeResPacket setModeResPacket = (CPMCPWR_SetModeResPacket) packet;
                    if (setModeResPacket.success()) {
                        state.mode = BikeTrainerMode.RESISTANCE;
                        if (setModeResPacket.hasResistance()) {
                            state.resistance.confirm(setModeResPacket.getResistance());
                        } else {
                            state.resistance.confirm();
                        }
                        notifySetBikeTrainerModeResponse(true, BikeTrainerMode.RESISTANCE);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                // A successful SIM reply confirms weight, rolling resistance and wind resistance
                // together. Grade and wind speed keep whatever state they had.
                case CPMCPWR_SetModeSimPacket:
                    if (((CPMCPWR_SetModeSimPacket) packet).success()) {
                        state.mode = BikeTrainerMode.SIM;
                        state.simWeight.confirm();
                        state.rollingResistance.confirm();
                        state.windResistance.confirm();
                        notifySetBikeTrainerModeResponse(true, BikeTrainerMode.SIM);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                // The coefficient is confirmed before the success flag is looked at, so a rejected
                // reply still confirms it while listeners receive false.
                case CPMCPWR_SetRollingResistancePacket:
                    final CPMCPWR_SetRollingResistancePacket setRollingResistancePacket = (CPMCPWR_SetRollingResistancePacket) packet;
                    state.rollingResistance.confirm();
                    notifySetRollingResistanceResponse(setRollingResistancePacket.success());
                    break;
                // This variant carries no success flag here and leaves the pending value
                // untouched; it only reports true.
                case CPMCPW_SetRollingResistancePacket:
                    notifySetRollingResistanceResponse(true);
                    break;
                // Slope, temperature slope, wheel circumference, wind resistance and wind speed
                // all confirm before checking the reply's success flag, like rolling resistance
                // above.
                case CPMCPWR_SetSlopePacket:
                    final CPMCPWR_SetSlopePacket setSlopePacket = (CPMCPWR_SetSlopePacket) packet;
                    state.slope.confirm();
                    notifySetSlopeResponse(setSlopePacket.success());
                    break;
                // Same pattern as ERG; the echoed level, when present, replaces the requested one.
                case CPMCPWR_SetModeStdPacket:
                    final CPMCPWR_SetModeStdPacket setModeStdPacket = (CPMCPWR_SetModeStdPacket) packet;
                    if (setModeStdPacket.success()) {
                        state.mode = BikeTrainerMode.STANDARD;
                        if (setModeStdPacket.hasLevel()) {
                            state.standardLevel.confirm(setModeStdPacket.getLevel());
                        } else {
                            state.standardLevel.confirm();
                        }
                        notifySetBikeTrainerModeResponse(true, BikeTrainerMode.STANDARD);
                    } else {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                // Confirmed and then logged only; no listener hears about temperature-slope
                // replies.
                case CPMCPWR_SetTempSlopePacket:
                    final CPMCPWR_SetTempSlopePacket setTempSlopePacket = (CPMCPWR_SetTempSlopePacket) packet;
                    state.tempSlope.confirm();
                    notifySetTempSlopeResponse(setTempSlopePacket.success());
                    break;
                // Kickr listeners receive the result, but the value is confirmed even when success
                // is false.
                case CPMCPWR_SetWheelCircumferencePacket:
                    final CPMCPWR_SetWheelCircumferencePacket setWheelCircumferencePacket = (CPMCPWR_SetWheelCircumferencePacket) packet;
                    state.wheelCircumference.confirm();
                    notifySetWheelCircumferenceResponse(setWheelCircumferencePacket.success());
                    break;
                case CPMCPWR_SetWindResistancePacket:
                    final CPMCPWR_SetWindResistancePacket setWindResistancePacket = (CPMCPWR_SetWindResistancePacket) packet;
                    state.windResistance.confirm();
                    notifySetWindResistanceResponse(setWindResistancePacket.success());
                    break;
                case CPMCPWR_SetWindSpeedPacket:
                    final CPMCPWR_SetWindSpeedPacket setWindSpeedPacket = (CPMCPWR_SetWindSpeedPacket) packet;
                    state.windSpeed.confirm();
                    notifySetWindSpeedResponse(setWindSpeedPacket.success());
                    break;
                // The optical test result goes to BikeTrainer listeners, not Kickr ones.
                case CPMCPWR_TestOpPacket:
                    final CPMCPWR_TestOpPacket testOpPacket = (CPMCPWR_TestOpPacket) packet;
                    notifyTestOpticalResponse(testOpPacket.success());
                    break;
                // Builds the result from the packet plus the serial number and firmware revision
                // of the observer's current DeviceInfo capability. It then ends the spindown and
                // reports either completion or failure.
                case CPMCPW_SpindownResultPacket:
                    final CPMCPW_SpindownResultPacket spindownResultPacket = (CPMCPW_SpindownResultPacket) packet;

                    // The capability may be absent, in which case both strings stay null inside
                    // the stored result.
                    final com.ralrevio.connector.capabilities.DeviceInfo deviceInfo = (com.ralrevio.connector.capabilities.DeviceInfo) getObserver()
                            .getCurrentCapability(Capability.CapabilityType.DeviceInfo);

                    String serialNumber = null;
                    String firmwareVersion = null;

                    if (deviceInfo != null) {
                        serialNumber = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
                        firmwareVersion = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
                    }

                    // The result is stored before the failure check, so getLastSpinDownResult
                    // returns it even when listeners are told the spindown failed.
                    state.lastSpinDownResult = new SpinDownResultImpl(spindownResultPacket.getResultOffset(),
                            spindownResultPacket.getResultTemp(),
                            spindownResultPacket.getResultTime(),
                            firmwareVersion,
                            serialNumber);
                    // Cleared whatever the outcome, so a new spindown can be started after any
                    // result packet.
                    state.spindownInProgress = false;

                    // A time of zero together with a temperature of zero is read as a failed run.
                    // For example, time 0 and temp 0 reports CONTINUED_SPEEDUP_DURING_SPINDOWN,
                    // while time 0 with temp 21.5 still counts as complete.
                    if ((spindownResultPacket.getResultTime() == 0) && (spindownResultPacket.getResultTemp() == 0)) {
                        notifySpindownFailed(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    } else {
                        notifySpindownComplete(state.lastSpinDownResult);
                    }
                    break;
                // Kept without a success check or notification.
                case SerialNumberPacket:
                    state.serialNumberPacket = (SerialNumberPacket) packet;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Takes the state lock like the matching addListener. A Runnable already posted may still call
     * the removed listener once, because it iterates a snapshot.
     */
    @Override // BikeTrainer
    public void removeListener(BikeTrainer.Listener listener) {
        synchronized (state) {
            bikeTrainerListeners.remove(listener);
        }
    }

    /**
     * Fire-and-forget: the result of executeWriteCommand is discarded, and the reply only reaches
     * the log.
     */
    public void sendAssignDeviceInfo(int deviceID, long serial) {
        LOG.i("sendAssignDeviceInfo", deviceID, serial);
        // The same literal 64748 is passed to several encodeRequest methods in this class; its
        // meaning is fixed by the packet classes, not by this helper.
        executeWriteCommand(CPMCPWR_AssignDeviceInfoPacket.encodeRequest(64748, deviceID, serial), Packet.Type.CPMCPWR_AssignDeviceInfoPacket);
    }

    public void sendEnableAntRadio(boolean enable) {
        LOG.i("sendEnableAntRadio", enable);
        executeWriteCommand(CPMCPWR_EnableAntRadioPacket.encodeRequest(enable), Packet.Type.CPMCPWR_EnableAntRadioPacket);
    }

    /**
     * The reply is handled in processPacket, which stores the packet only when calibration
     * succeeds.
     */
    public void sendFactoryCalibrateRequest(byte potTicks) {
        LOG.i("sendFactoryCalibrateRequest", potTicks);
        executeWriteCommand(CPMCPWR_FactoryCalibratePacket.encodeRequest(64748, potTicks), Packet.Type.CPMCPWR_FactoryCalibratePacket);
    }

    @Override // BikeTrainer
    public void sendGetAccelerometerInfo() {
        LOG.i("sendGetAccelerometerInfo");
        executeWriteCommand(CPMCPWR_ReadAcceleromoterPacket.encodeRequest(), Packet.Type.CPMCPWR_ReadAcceleromoterPacket);
    }

    /**
     * The returned boolean reflects only the result of executeWriteCommand. The mode itself
     * arrives later through processPacket and Kickr listeners.
     */
    @Override // Kickr
    public boolean sendGetBikeTrainerMode() {
        LOG.i("sendGetBikeTrainerMode");
        return executeWriteCommand(CPMCPWR_ReadModePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadModePacket).success();
    }

    @Override // BikeTrainer
    public void sendGetCalibrationInfo() {
        LOG.i("sendGetCalibrationInfo");
        // Reads like this one ignore the write result. Callers learn the outcome only through the
        // BikeTrainer listener callback.
        executeWriteCommand(CPMCPWR_ReadCalibrationPacket.encodeRequest(64748), Packet.Type.CPMCPWR_ReadCalibrationPacket);
    }

    @Override // BikeTrainer
    public void sendGetDeviceCapabilities() {
        LOG.i("sendGetDeviceCapabilities");
        executeWriteCommand(CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(64748), Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket);
    }

    @Override // BikeTrainer
    public void sendGetDeviceInfo() {
        LOG.i("sendGetDeviceInfo");
        executeWriteCommand(CPMCPWR_ReadDeviceInfoPacket.encodeRequest(64748), Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
    }

    @Override
    public void sendGetTemperature() {
        LOG.i("sendGetTemperature");
        executeWriteCommand(CPMCPWR_ReadTemperaturePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadTemperaturePacket);
    }

    /**
     * The write and the pending update happen inside one locked block. That way processPacket,
     * which needs the same lock, cannot confirm this request before it is marked pending.
     */
    @Override
    public boolean sendSetErgMode(int powerWatts) {
        LOG.i("sendSetErgMode", powerWatts);
        synchronized (state) {
            // If the write fails, nothing is marked pending and false is returned. The previously
            // confirmed wattage stays readable as long as the mode is still ERG.
            if (executeWriteCommand(CPMCPWR_SetModeErgPacket.encodeRequest(powerWatts),
                    Packet.Type.CPMCPWR_SetModeErgPacket).success()) {
                state.ergWatts.pending(powerWatts);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The range check runs before any write or lock, so an out-of-range value such as 1.2 throws
     * and sends nothing.
     */
    @Override
    public boolean sendSetResistanceMode(float resistance) {
        LOG.i("sendSetResistanceMode", resistance);
        // Both ends are inclusive: 0 and 1 are accepted.
        if (resistance < 0 || resistance > 1) {
            throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");
        }
        synchronized (state) {
            if (executeWriteCommand(CPMCPWR_SetModeResPacket.encodeRequest(resistance),
                    Packet.Type.CPMCPWR_SetModeResPacket).success()) {
                state.resistance.pending(resistance);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * All three values are marked pending together, matching the SetModeSim reply that confirms
     * all three together.
     */
    @Override
    public boolean sendSetSimMode(float weight, float rollingResistanceCoeff, float windResistanceCoeff) {
        LOG.i("sendSetSimMode", weight, rollingResistanceCoeff, windResistanceCoeff, windResistanceCoeff);

        synchronized (state) {
            if (executeWriteCommand(CPMCPWR_SetModeSimPacket.encodeRequest(weight,
                    rollingResistanceCoeff, windResistanceCoeff), Packet.Type.CPMCPWR_SetModeSimPacket).success()) {
                state.simWeight.pending(weight);
                state.rollingResistance.pending(rollingResistanceCoeff);
                state.windResistance.pending(windResistanceCoeff);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Grade is limited to the inclusive range -1 to 1; for example, -1.5 throws before anything is
     * written.
     */
    @Override
    public boolean sendSetSimModeGrade(float grade) {
        LOG.i("sendSetSimModeGrade", grade);
        if (grade < -1 || grade > 1) {
            throw new IllegalArgumentException("sendSetSimModeGrade Input must be between -1 & 1");
        }
        synchronized (state) {
            if (executeWriteCommand(CPMCPWR_SetGradePacket.encodeRequest(grade), Packet.Type.CPMCPWR_SetGradePacket).success()) {
                state.simGrade.pending(grade);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same write-then-pend-under-lock pattern as ERG mode.
     */
    @Override
    public boolean sendSetSimModeRollingResistance(float rollingResistanceCoeff) {
        LOG.i("sendSetSimModeRollingResistance", rollingResistanceCoeff);
        synchronized (state) {
            if (executeWriteCommand(CPMCPWR_SetRollingResistancePacket.encodeRequest(rollingResistanceCoeff), Packet.Type.CPMCPWR_SetRollingResistancePacket).success()) {
                state.rollingResistance.pending(rollingResistanceCoeff);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same pattern; the reply confirms the value even when it reports failure.
     */
    @Override
    public boolean sendSetSimModeWindResistance(float windResistanceCoeff) {
        LOG.i("sendSetWindResistence", windResistanceCoeff);
        synchronized (state) {
            if (executeWriteCommand(CPMCPWR_SetWindResistancePacket.encodeRequest(windResistanceCoeff), Packet.Type.CPMCPWR_SetWindResistancePacket).success()) {
                state.windResistance.pending(windResistanceCoeff);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Wind speed is only ever set here and is independent of sendSetSimMode.
     */
    @Override
    public boolean sendSetSimModeWindSpeed(float windSpeedMetersPerSecond) {
        LOG.i("sendSetSimModeWindSpeed", windSpeedMetersPerSecond);
        synchronized (state) {
            if (executeWriteCommand(CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeedMetersPerSecond), Packet.Type.CPMCPWR_SetWindSpeedPacket).success()) {
                state.windSpeed.pending(windSpeedMetersPerSecond);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns nothing. The write happens outside the lock and the pending value is recorded
     * afterwards, whatever executeWriteCommand returned.
     */
    public void sendSetSlope(float slopePercent) {
        LOG.i("sendSetSlope", slopePercent);
        // A reply handled before the pending call below would confirm the previous pending value,
        // because the write is not covered by the lock here.
        executeWriteCommand(CPMCPWR_SetSlopePacket.encodeRequest(slopePercent, 64748), Packet.Type.CPMCPWR_SetSlopePacket);
        synchronized (state) {
            state.slope.pending(slopePercent);
        }
    }

    /**
     * The level must be an integer from 0 to 9 inclusive; for example, 10 throws before anything
     * is written.
     */
    @Override
    public boolean sendSetStandardMode(int level) {
        LOG.i("sendSetStandardMode", level);
        // Checked outside the lock so invalid input fails fast without touching state.
        if (level < 0 || level > 9) {
            throw new IllegalArgumentException("sendSetStandardMode Input must be between 0 & 9");
        }
        synchronized (state) {
            if (executeWriteCommand(CPMCPWR_SetModeStdPacket.encodeReq(level), Packet.Type.CPMCPWR_SetModeStdPacket).success()) {
                state.standardLevel.pending(level);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Same structure as sendSetSlope: the write happens outside the lock, then the value is marked
     * pending.
     */
    public void sendSetTempSlope(float temperatureSlopePercent) {
        LOG.i("sendSetTempSlope", temperatureSlopePercent);
        executeWriteCommand(CPMCPWR_SetTempSlopePacket.encodeRequest(temperatureSlopePercent, 64748), Packet.Type.CPMCPWR_SetTempSlopePacket);
        synchronized (state) {
            state.tempSlope.pending(temperatureSlopePercent);
        }
    }

    /**
     * Same write-then-pend-under-lock pattern. Kickr listeners hear the reply, but BikeTrainer
     * listeners do not.
     */
    @Override
    public boolean sendSetWheelCircumference(float circumferenceMm) {
        LOG.i("sendSetWheelCircumference", circumferenceMm);
        synchronized (state) {
            if (executeWriteCommand(CPMCPWR_SetWheelCircumferencePacket.encodeRequest(circumferenceMm),
                    Packet.Type.CPMCPWR_SetWheelCircumferencePacket).success()) {
                state.wheelCircumference.pending(circumferenceMm);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Unlike the BikeTrainer overload, this one does not take the state lock; it relies on the
     * concurrent set alone.
     */
    @Override // SpinDown
    public void addListener(@NonNull SpinDown.Listener listener) {
        spinDownListeners.add(listener);
    }

    /**
     * Returns the write result only. The in-progress flag is set by the InitSpindown reply in
     * processPacket, not here.
     */
    @Override // SpinDown
    public boolean sendStartSpinDown() {
        LOG.i("sendStartSpindown");
        return executeWriteCommand(CPMCPWR_InitSpindownPacket.encodeRequest(), Packet.Type.CPMCPWR_InitSpindownPacket).success();
    }

    /**
     * The result goes to BikeTrainer listeners through notifyTestOpticalResponse.
     */
    public void sendTestOptical() {
        LOG.i("sendTestOptical");
        executeWriteCommand(CPMCPWR_TestOpPacket.encodeRequest(), Packet.Type.CPMCPWR_TestOpPacket);
    }

    /**
     * Does not take the state lock; the set handles concurrent access itself.
     */
    @Override
    public void removeListener(@NonNull SpinDown.Listener listener) {
        spinDownListeners.remove(listener);
    }

    /**
     * Empties all three listener sets. Runnables already posted keep their snapshots and may still
     * deliver one more callback.
     */
    @Override // ControlPointHelper
    protected void clearListeners() {
        bikeTrainerListeners.clear();
        spinDownListeners.clear();
        kickrListeners.clear();
    }

    /**
     * Kickr listeners receive every mode and SIM-parameter reply.
     */
    @Override // Kickr
    public void addListener(Kickr.Listener listener) {
        kickrListeners.add(listener);
    }

    @Override // Kickr
    public void removeListener(Kickr.Listener listener) {
        kickrListeners.remove(listener);
    }

    //*********************************************************************************************
    // NOTIFY
    //*********************************************************************************************

    private void notifyAssignDeviceInfoResponse(final boolean success) {
        // Logging only; no listener is informed of assign-device-info results.
        LOG.i("notifyAssignDeviceInfoResponse", success);
    }

    /**
     * Logging only, like the assign-device-info response.
     */
    private void notifyEnableAntRadioResponse(final boolean success) {
        LOG.i("notifyEnableAntRadioResponse", success);
    }

    private void notifyFactoryCalibrateResponse(final boolean success, final int strainTicks) {
        LOG.i("notifyFactoryCalibrateResponse", success, strainTicks);
    }

    /**
     * Each dispatching notify below follows the same shape: log, return early when its listener
     * set is empty, otherwise post one Runnable that loops over the set. The arguments are final
     * so the Runnable can capture them.
     */
    private void notifyReadAccelerometerResponse(final boolean success, final BikeTrainer.AccelerometerInfo accelerometerInfo) {
        LOG.i("notifyReadAcceleromoterResponse", success, accelerometerInfo);
        // The emptiness check is made now, but the loop runs later, so a listener added in between
        // is also called.
        if (bikeTrainerListeners.isEmpty()) {
            return;
        }
        // Posting instead of calling directly means listener code runs outside processPacket's
        // state lock.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy-on-write snapshot, so listeners may add or remove themselves
                // during the loop without breaking iteration.
                for (BikeTrainer.Listener listener : bikeTrainerListeners) {
                    listener.onGetAccelerometerInfoResponse(success, accelerometerInfo);
                }
            }
        });
    }

    /**
     * On failure, info is null; listeners must check success before using it.
     */
    private void notifyReadCalibrationResponse(final boolean success, final BikeTrainer.CalibrationInfo info) {
        LOG.i("notifyReadCalibrationResponse", success, info);
        if (bikeTrainerListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : bikeTrainerListeners) {
                    listener.onGetCalibrationInfoResponse(success, info);
                }
            }
        });
    }

    private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int capabilities) {
        LOG.i("notifyReadDeviceCapabilitiesResponse", success, capabilities);
        if (bikeTrainerListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : bikeTrainerListeners) {
                    listener.onGetDeviceCapabilitiesResponse(success, capabilities);
                }
            }
        });
    }

    private void notifyReadDeviceInfoResponse(final boolean success, final BikeTrainer.DeviceInfo info) {
        LOG.i("notifyReadDeviceInfoResponse", success, info);
        if (bikeTrainerListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : bikeTrainerListeners) {
                    listener.onGetDeviceInfoResponse(success, info);
                }
            }
        });
    }

    /**
     * On failure, mode is null. This goes to Kickr listeners even though the read was issued
     * through the Kickr interface method sendGetBikeTrainerMode.
     */
    private void notifyReadModeResponse(final boolean success, final BikeTrainerMode mode) {
        LOG.i("notifyReadModeResponse", success, mode);
        if (kickrListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : kickrListeners) {
                    listener.onGetBikeTrainerModeResponse(success, mode);
                }
            }
        });
    }

    private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
        LOG.i("notifyReadTemperatureResponse", success, temperature);
        if (bikeTrainerListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : bikeTrainerListeners) {
                    listener.onGetTemperatureResponse(success, temperature);
                }
            }
        });
    }

    /**
     * Shared by ERG, RESISTANCE, SIM and STANDARD replies. The mode argument is null whenever
     * success is false.
     */
    private void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode mode) {
        LOG.i("notifySetBikeTrainerModeResponse", success, mode);
        if (kickrListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : kickrListeners) {
                    listener.onSetBikeTrainerModeResponse(success, mode);
                }
            }
        });
    }

    /**
     * Called for both grade reply variants; the CPMCPW variant always passes true.
     */
    private void notifySetGradeResponse(final boolean success) {
        LOG.i("notifySetGradeResponse", success);
        if (kickrListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : kickrListeners) {
                    listener.onSetSimModeGradeResponse(success);
                }
            }
        });
    }

    private void notifySetRollingResistanceResponse(final boolean success) {
        LOG.i("notifySetRollingResistanceResponse", success);
        if (kickrListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : kickrListeners) {
                    listener.onSetSimModeRollingResistanceResponse(success);
                }
            }
        });
    }

    /**
     * Logging only; slope replies reach no listener.
     */
    private void notifySetSlopeResponse(final boolean success) {
        LOG.i("notifySetSlopeResponse", success);
    }

    private void notifySetTempSlopeResponse(final boolean success) {
        LOG.i("notifySetTempSlopeResponse", success);
    }

    private void notifySetWheelCircumferenceResponse(final boolean success) {
        LOG.i("notifySetWheelCircumferenceResponse", success);
        if (kickrListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : kickrListeners) {
                    listener.onSetWheelCircumferenceResponse(success);
                }
            }
        });
    }

    private void notifySetWindResistanceResponse(final boolean success) {
        LOG.i("notifySetWindResistanceResponse", success);
        if (kickrListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : kickrListeners) {
                    listener.onSetSimModeWindResistanceResponse(success);
                }
            }
        });
    }

    private void notifySetWindSpeedResponse(final boolean success) {
        LOG.i("notifySetWindSpeedResponse", success);
        if (kickrListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Kickr.Listener listener : kickrListeners) {
                    listener.onSetSimModeWindSpeedResponse(success);
                }
            }
        });
    }

    /**
     * The analytics call sits inside the Runnable after the empty check, so it is only made when
     * at least one SpinDown listener is registered.
     */
    private void notifySpindownComplete(final SpinDownResultImpl result) {
        LOG.i("notifySpindownComplete", result);
        if (spinDownListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // The float result time is cast to long, which truncates toward zero; for example,
                // 12.7 is sent as 12.
                GoogleAnalytics.spindownComplete(context, getObserver().getProductType(), (long) result.getResultTime());
                for (SpinDown.Listener listener : spinDownListeners) {
                    listener.onSpindownComplete(result);
                }
            }
        });
    }

    /**
     * Used both for a rejected init reply and for an all-zero spindown result, with different
     * error codes.
     */
    private void notifySpindownFailed(final ErrorCode errorCode) {
        LOG.i("notifySpindownFailed");
        if (spinDownListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDown.Listener listener : spinDownListeners) {
                    listener.onSpindownFailed(errorCode);
                }
            }
        });
    }

    /**
     * Called only when the init reply reports success.
     */
    private void notifySpindownStarted() {
        LOG.i("notifySpindownStarted");
        if (spinDownListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDown.Listener listener : spinDownListeners) {
                    listener.onSpindownStarted();
                }
            }
        });
    }

    /**
     * Goes to BikeTrainer listeners, unlike most set-style replies, which go to Kickr listeners.
     */
    private void notifyTestOpticalResponse(final boolean success) {
        LOG.i("notifyTestOpticalResponse", success);
        if (bikeTrainerListeners.isEmpty()) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BikeTrainer.Listener listener : bikeTrainerListeners) {
                    listener.onTestOpticalResponse(success);
                }
            }
        });
    }

    /**
     * An immutable result object. Every field is final and set once from the SpindownResult packet
     * and the DeviceInfo capability.
     */
    private static class SpinDownResultImpl implements SpinDownResult {

        /**
         * Copied as received; zero time and zero temperature are kept even when the run is
         * reported as failed.
         */
        final int resultOffset;
        final float resultTemp;
        final float resultTime;
        /**
         * Either of these two strings may be null when no DeviceInfo capability was available.
         */
        final String firmwareVersion;
        final String serialNumber;

        /**
         * Private, so results are only created inside this helper's processPacket.
         */
        private SpinDownResultImpl(int resultOffset, float resultTemp, float resultTime,
                                   String firmwareVersion, String serialNumber) {
            this.resultOffset = resultOffset;
            this.resultTemp = resultTemp;
            this.resultTime = resultTime;
            this.firmwareVersion = firmwareVersion;
            this.serialNumber = serialNumber;
        }

        @Override
        public int getResultOffset() {
            return resultOffset;
        }

        @Override
        public float getResultTemp() {
            return resultTemp;
        }

        @Override
        public float getResultTime() {
            return resultTime;
        }

        @Override
        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        @Override
        public String getSerialNumber() {
            return serialNumber;
        }

        /**
         * Builds a one-line summary used when the result is logged, for example by
         * notifySpindownComplete; null strings print as null.
         */
        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + resultOffset + ", temp=" + resultTemp + ", time=" + resultTime + ", version=" + firmwareVersion + ", serial=" + serialNumber + "]";
        }

    }
}

/*
 * Adapts an ANT+ bike power sensor to the connector's packet pipeline. Once access is granted,
 * plugin event receivers fold raw crank, wheel, CTF, power-only, balance, smoothness and
 * effectiveness events into one shared PowerState, guarded by its own monitor. reportPower builds
 * power packets from whichever state fields are set. It runs when a calculated power arrives, when
 * crank coasting is detected, or on a pedal balance event while no calculated power has been seen;
 * cadence goes out separately as crank speed packets. Event-count fields drop repeated broadcasts,
 * and a nested accumulator turns CTF calculated torque into a running total.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.conn.characteristics.CPMCPA_Helper2;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CrankSpeedHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.stacks.ant.ANTSettings;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.EnumSet;

/**
 * All mutable sensor readings live in state, and every receiver that writes to it synchronizes on
 * that object, so reportPower reads a consistent set of fields written by different plugin
 * callbacks.
 */
class ANTDeviceBikePower extends ANTDevice {

    @NonNull
    private final Logger logger;

    /**
     * Turns the calculated torque values of CTF sensors into a running total, which
     * accumulateTorque then writes into state.
     */
    private final TorqueAccumulator torqueAccumulator = new TorqueAccumulator();

    @NonNull
    private final PowerState state = new PowerState();

    /**
     * Created in the constructor with the device number. It receives the plugin handle when the
     * access result arrives and is notified after each accepted crank torque event.
     */
    @NonNull
    private final CPMCPA_Helper2 powerHelper;

    /**
     * The device number from the connection parameters tags the logger and is passed to the power
     * helper.
     */
    public ANTDeviceBikePower(@NonNull Context context, @NonNull ANTSensorConnectionParams connectionParams, @NonNull BaseDevice.Observer observer) {
        super(context, connectionParams, observer);
        final int deviceNumber = connectionParams.getDeviceNumber();
        logger = new Logger("ANTDevicePower:" + deviceNumber);
        powerHelper = new CPMCPA_Helper2(deviceNumber, getHelperObserver());
    }

    /**
     * Hands the per-device logger built in the constructor to the base class.
     */
    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

    /**
     * Runs the base init first, then registers the two legacy helpers, which are created fresh on
     * each call, and the single power helper built in the constructor.
     */
    @Override
    public void init() {
        super.init();
        CPMM_Helper cpmmHelperDeprecated = new CPMM_Helper(getHelperObserver());
        CrankSpeedHelper crankSpeedHelperDeprecated = new CrankSpeedHelper(getHelperObserver());
        registerHelper(cpmmHelperDeprecated);
        registerHelper(crankSpeedHelperDeprecated);
        registerHelper(powerHelper);
    }

    @Override
    protected void requestAccess(@NonNull Context context) {

        // The search proximity threshold is read from stored ANT settings on each access request,
        // not cached.
        final int proximityThreshold = ANTSettings.getSearchProximityThreshold(context);

        logger.d(">> PCC requestAccess AntPlusBikePowerPcc");

        // The result arrives later in accessResultReceiver; device state changes go to the base
        // class receiver.
        AntPlusBikePowerPcc.requestAccess(context, getDeviceNumber(), proximityThreshold, accessResultReceiver, mDeviceStateChangeReceiver);
    }

    /**
     * Stores the torque total scaled by 32 and truncated to an int, together with its source, so
     * reportPower can attach it. For example, 2.5 becomes 80 and 2.51 also becomes 80. The crank,
     * wheel and CTF paths all call this, so the latest caller decides the source.
     */
    private void accumulateTorque(@NonNull BigDecimal accumulatedTorque, @NonNull BikeTorque.TorqueSource torqueSource) {
        synchronized (state) {
            state.accumulatedTorque = accumulatedTorque.multiply(new BigDecimal(32)).intValue();
            state.torqueSource = torqueSource;
        }
    }

    /**
     * Builds one power packet from the current state. It uses the calculated power once a
     * non-negative value has arrived, and otherwise the last instantaneous power-only reading,
     * which stays -1 until the first power-only event.
     */
    private void reportPower() {
        logger.v("reportPower");

        // The lock is held through processPacket, so no receiver can change state while the packet
        // is filled and handed on.
        synchronized (state) {
            // Nothing resets calculatedPower to -1, so after the first calculated value the
            // instantaneous reading is never used again.
            int power = (state.hasCalculatedPower() ? state.calculatedPower : state.instantaneousPower);
            long timestamp = System.currentTimeMillis();
            CPMMS_Packet cpmmPacket = new CPMMS_Packet(timestamp, power);

            // Balance is attached only after a non-negative percentage has been received; a
            // negative one clears it again.
            if (state.pedalPowerPercent != null) {
                cpmmPacket.setPedalPowerBalance(state.rightPedalIndicator, state.pedalPowerPercent);
            }
            // Combined smoothness wins over the left and right pair. The smoothness receiver keeps
            // at most one of the two forms non-null.
            if (state.pedalSmoothnessCombined != null) {
                cpmmPacket.setPedalSmoothnessCombined(state.pedalSmoothnessCombined.floatValue());
            } else if (state.pedalSmoothnessRight != null && state.pedalSmoothnessLeft != null) {
                cpmmPacket.setPedalSmoothnessLeftRight(state.pedalSmoothnessLeft.floatValue(), state.pedalSmoothnessRight.floatValue());
            }
            if (state.torqueEffectivenessLeft != null && state.torqueEffectivenessRight != null) {
                cpmmPacket.setTorqueEffectiveness(state.torqueEffectivenessLeft.floatValue(), state.torqueEffectivenessRight.floatValue());
            }
            // torqueSource starts as UNKNOWN and is only ever set to a non-null source, so this
            // waits for the first accumulated torque.
            if (state.accumulatedTorque != null && state.torqueSource != null) {
                cpmmPacket.setAccumulatedTorque(state.accumulatedTorque, state.torqueSource);
            }
            // Revolution data goes out only after a raw wheel event, or a raw crank or CTF event,
            // has set both the tick count and the converted period.
            if (state.wheelTicks != null && state.wheelRevs != null) {
                cpmmPacket.setWheelRevs(state.wheelTicks, state.wheelRevs);
            }
            if (state.crankTicks != null && state.crankRevs != null) {
                cpmmPacket.setCrankRevs(state.crankTicks, state.crankRevs);
            }
            processPacket(cpmmPacket);
        }
    }

    /**
     * Event counts start at -1, so a first event with a non-negative count is always treated as
     * new. Nullable fields stay null until their event type has been seen.
     */
    private class PowerState {
        long crankEventCount = -1;
        long wheelEventCount = -1;
        long ctfEventCount = -1;
        /**
         * Records the power-only event count at the last balance update, not a count of balance
         * events.
         */
        long pedalBalanceEventCount = -1;
        long powerOnlyEventCount = -1;
        /**
         * Both power fields use -1 for "no reading yet".
         */
        int instantaneousPower = -1;
        int calculatedPower = -1;
        @Nullable
        BigDecimal pedalSmoothnessCombined = null;
        @Nullable
        BigDecimal pedalSmoothnessLeft = null;
        @Nullable
        BigDecimal pedalSmoothnessRight = null;
        @Nullable
        BigDecimal torqueEffectivenessLeft = null;
        @Nullable
        BigDecimal torqueEffectivenessRight = null;
        /**
         * The balance receiver stores 100 minus the incoming percentage here, together with the
         * indicator it received.
         */
        boolean rightPedalIndicator = false;
        Float pedalPowerPercent = null;
        /**
         * Torque total in units of 1/32, as produced by accumulateTorque.
         */
        Integer accumulatedTorque = null;
        BikeTorque.TorqueSource torqueSource = BikeTorque.TorqueSource.UNKNOWN;
        /**
         * Tick counts and converted periods from the last raw events. wheelRevs and crankRevs sum
         * converted period deltas, while wheelPeriod and crankPeriod keep the raw accumulated
         * periods that the next delta is taken from.
         */
        Long wheelTicks = null;
        BigDecimal wheelPeriod = null;
        Integer wheelRevs = null;
        Integer crankTicks = null;
        Integer crankRevs = null;
        BigDecimal crankPeriod = null;
        /**
         * Plugin timestamp of the last new crank event or of the last coasting increment, used to
         * measure how long the event count has stalled.
         */
        long lastTimestamp = 0;

        /**
         * True once a non-negative calculated power has been stored.
         */
        boolean hasCalculatedPower() {
            return calculatedPower != -1;
        }
    }

    /**
     * Pairs each raw CTF event with the calculated torque carrying the same plugin timestamp.
     * Whichever half arrives second, with a timestamp equal to the one the first half stored,
     * triggers updateAccumulatedTorque.
     */
    private class TorqueAccumulator {
        @NonNull
        private final AccumulatorData data = new AccumulatorData();

        private class AccumulatorData {
            /**
             * eventCount is the latest CTF event count; lastEventCount is the count already folded
             * into the total, -1 before the first fold.
             */
            long eventCount;
            @NonNull
            BigDecimal accumulatedTorque = BigDecimal.ZERO;
            long lastEventCount = -1L;
            /**
             * Holds the timestamp from the last setter call whose timestamp did not match, for the
             * other setter to compare against.
             */
            long lastCtfEventCount = -1L;
            BigDecimal calculatedTorque = BigDecimal.ZERO;
        }

        /**
         * Folds only when the event count has moved since the last fold. The first fold takes the
         * calculated torque as the starting total. Later folds add the calculated torque times the
         * events elapsed: last count 10, new count 13 and torque 2.0 add 6.0. The total is then
         * pushed to state as crank torque.
         */
        private void updateAccumulatedTorque() {
            synchronized (data) {
                if (data.calculatedTorque != null && data.lastEventCount != data.eventCount) {
                    if (-1L == data.lastEventCount) {
                        data.lastEventCount = data.eventCount;
                        data.accumulatedTorque = data.calculatedTorque;
                    } else {
                        long eventCountDiff = data.eventCount - data.lastEventCount;
                        data.lastEventCount = data.eventCount;
                        data.accumulatedTorque = data.accumulatedTorque.add(data.calculatedTorque.multiply(new BigDecimal(eventCountDiff)));
                        logger.v("TorqueAccumulator.updateAccumulatedTorque: Using " + data.calculatedTorque + " for " + eventCountDiff + " events.");
                    }
                    accumulateTorque(data.accumulatedTorque, BikeTorque.TorqueSource.CRANK);
                }
            }
        }

        /**
         * Records the CTF event count, then either completes a pair whose calculated torque
         * carried the same timestamp, or stores this timestamp to wait for it. The CTF receiver
         * calls this while holding the state lock.
         */
        void setRawCtfData(long timestamp, long eventCount) {
            synchronized (data) {
                logger.v("TorqueAccumulator.setRawCtfData: " + timestamp + ":" + eventCount);
                data.eventCount = eventCount;
                // A matched timestamp is not cleared, so a later call with the same timestamp
                // reaches updateAccumulatedTorque again. There the event-count check stops the
                // same events from being added twice.
                if (timestamp == data.lastCtfEventCount) {
                    updateAccumulatedTorque();
                } else {
                    data.lastCtfEventCount = timestamp;
                }
            }
        }

        /**
         * Same pairing as setRawCtfData, from the torque side. The value is stored before the
         * check, so a completed pair uses it. It is called without the state lock; the data lock
         * is taken first, and then the state lock inside accumulateTorque.
         */
        void setCalculatedTorque(long timestamp, BigDecimal calculatedTorque) {
            synchronized (data) {
                logger.v("TorqueAccumulator.setCalculatedTorque: " + timestamp + ":" + calculatedTorque);
                data.calculatedTorque = calculatedTorque;
                if (timestamp == data.lastCtfEventCount) {
                    updateAccumulatedTorque();
                } else {
                    data.lastCtfEventCount = timestamp;
                }
            }
        }
    }

    /**
     * Handles the plugin's answer to requestAccess. A null result code is logged and dropped
     * before the base class sees it. Otherwise the base class is told the outcome and the helper
     * gets the handle before any subscription is made.
     */
    @NonNull
    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> accessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        @Override
        public void onResultReceived(AntPlusBikePowerPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            logger.i("<< PCC onResultReceived", resultCode, initialDeviceState);

            if (resultCode == null) {
                logger.e("onResultReceived requestAccessResult null");
                return;
            }

            onRequestAccessResult(result, resultCode, initialDeviceState);

            AntPlusBikePowerPcc antPlusBikePowerPcc = result;
            // The helper receives the handle even when it is null.
            powerHelper.setAntPlusBikePowerPcc(antPlusBikePowerPcc);

            // Every receiver declared below is subscribed here, so each plugin event type lands in
            // one of these callbacks.
            if (antPlusBikePowerPcc != null) {
                logger.d(">> PCC subscribeRawCrankTorqueDataEvent");
                antPlusBikePowerPcc.subscribeRawCrankTorqueDataEvent(rawCrankTorqueReceiver);

                logger.d(">> PCC subscribeRawWheelTorqueDataEvent");
                antPlusBikePowerPcc.subscribeRawWheelTorqueDataEvent(rawWheelTorqueReceiver);

                logger.d(">> PCC subscribeRawCtfDataEvent");
                antPlusBikePowerPcc.subscribeRawCtfDataEvent(rawCtfReceiver);

                logger.d(">> PCC subscribeRawPowerOnlyDataEvent");
                antPlusBikePowerPcc.subscribeRawPowerOnlyDataEvent(rawPowerOnlyReceiver);

                logger.d(">> PCC subscribePedalPowerBalanceEvent");
                antPlusBikePowerPcc.subscribePedalPowerBalanceEvent(pedalPowerBalanceReceiver);

                logger.d(">> PCC subscribePedalSmoothnessEvent");
                antPlusBikePowerPcc.subscribePedalSmoothnessEvent(pedalSmoothnessReceiver);

                logger.d(">> PCC subscribeTorqueEffectivenessEvent");
                antPlusBikePowerPcc.subscribeTorqueEffectivenessEvent(torqueEffectivenessReceiver);

                logger.d(">> PCC subscribeCalculatedPowerEvent");
                antPlusBikePowerPcc.subscribeCalculatedPowerEvent(calculatedPowerReceiver);

                logger.d(">> PCC subscribeCalculatedTorqueEvent");
                antPlusBikePowerPcc.subscribeCalculatedTorqueEvent(calculatedTorqueReceiver);

                logger.d(">> PCC subscribeInstantaneousCadenceEvent");
                antPlusBikePowerPcc.subscribeInstantaneousCadenceEvent(instantaneousCadenceReceiver);

                logger.d(">> PCC subscribeManufacturerSpecificDataEvent");
                antPlusBikePowerPcc.subscribeManufacturerSpecificDataEvent(manufacturerSpecificReceiver);
            } else {
                logger.e("onResultReceived antPlusBikePowerPcc null");
            }
        }
    };

    /**
     * Only logs manufacturer-specific pages; their bytes are neither interpreted nor stored.
     */
    @NonNull
    private final AntPlusCommonPcc.IManufacturerSpecificDataReceiver manufacturerSpecificReceiver = new AntPlusCommonPcc.IManufacturerSpecificDataReceiver() {
        @Override
        public void onNewManufacturerSpecificData(long estTimestamp,
                                                  EnumSet<EventFlag> eventFlags, byte[] manufacturerSpecificData) {
            logger.v("IManufacturerSpecificDataReceiver", "timestamp", estTimestamp, "eventFlags", eventFlags,
                    "bytes", manufacturerSpecificData);
        }
    };

    /**
     * Tracks crank ticks and the accumulated crank period, stores the accumulated torque, and
     * checks for coasting while the event count stays unchanged. Events with a null torque or
     * period are dropped before any state change. The power helper is notified after every event
     * that passes those checks, new or repeated.
     */
    @NonNull
    private final AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver rawCrankTorqueReceiver = new AntPlusBikePowerPcc.IRawCrankTorqueDataReceiver() {
        @Override
        public void onNewRawCrankTorqueData(long estTimestamp,
                                            EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount,
                                            long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod,
                                            BigDecimal accumulatedCrankTorque) {

            if (accumulatedCrankTorque == null) {
                logger.e("onNewRawCrankTorqueData accumulatedCrankTorque null");
                return;
            }

            if (accumulatedCrankPeriod == null) {
                logger.e("onNewRawCrankTorqueData accumulatedCrankPeriod null");
                return;
            }

            logger.v("IRawCrankTorqueDataReceiver", "timestamp", estTimestamp,
                    "eventFlags", eventFlags, "eventCount", crankTorqueUpdateEventCount, "ticks",
                    accumulatedCrankTicks, "period", accumulatedCrankPeriod, "torque",
                    accumulatedCrankTorque);

            synchronized (state) {
                if (crankTorqueUpdateEventCount == state.crankEventCount) {
                    // Current event is the same as the last processed - this indicates that the bike is no longer moving

                    // Seconds elapsed since the last new crank event
                    final double timeElapsed = (estTimestamp - state.lastTimestamp) / 1000.0f;

                    // No power for at least one second means coasting: record fake ticks so the speed can be determined
                    if (state.calculatedPower == 0 && timeElapsed >= 1.0) {
                        // calculatedPower stays -1 until a calculated power arrives, so coasting
                        // is only detected after a calculated power of exactly 0. For example,
                        // lastTimestamp 3500 and estTimestamp 5000 give 1.5 s.
                        logger.v("IRawCrankTorqueDataReceiver, Coasting, increment the crankRevTicks");
                        // The elapsed time goes through the same toFixed1024 conversion as real
                        // period deltas, so crankRevs keeps advancing while the event count is
                        // stuck.
                        int crankSpeedFixed1024 = SensorComponentMapper.toFixed1024(new BigDecimal(timeElapsed));
                        state.crankRevs = state.crankRevs + crankSpeedFixed1024;
                        // Moving lastTimestamp forward makes the next increment cover only the
                        // time since this one, e.g. 1.5 s now, then 1.0 s a second later.
                        state.lastTimestamp = estTimestamp;
                        reportPower();
                    }
                } else {
                    // On a first event crankEventCount is still -1; the delta is only used once
                    // ticks were already set.
                    final long deltaEventCount = crankTorqueUpdateEventCount - state.crankEventCount;
                    state.crankEventCount = crankTorqueUpdateEventCount;
                    state.lastTimestamp = estTimestamp;
                    accumulateTorque(accumulatedCrankTorque, BikeTorque.TorqueSource.CRANK);
                    // While crankTicks is null, the event only seeds ticks, converted period and
                    // raw period; deltas start with the next event.
                    if (state.crankTicks == null) {
                        state.crankTicks = (int) accumulatedCrankTicks;
                        state.crankRevs = SensorComponentMapper.toFixed1024(accumulatedCrankPeriod);
                        state.crankPeriod = accumulatedCrankPeriod;
                    } else {
                        BigDecimal deltaCrankPeriod = accumulatedCrankPeriod.subtract(state.crankPeriod);
                        assert (deltaCrankPeriod != null);

                        final long deltaCrankTicks = accumulatedCrankTicks - state.crankTicks;
                        BigDecimal deltaCrankPeriodFixed;
                        // When ticks and events advanced equally, the period delta is used as is.
                        // Otherwise it is scaled to the ticks: a period delta of 1.5 s over 3
                        // events but 2 ticks becomes 1.5 / 3 × 2 = 1.0 s.
                        if (deltaCrankTicks == deltaEventCount) {
                            deltaCrankPeriodFixed = deltaCrankPeriod;
                        } else {
                            deltaCrankPeriodFixed = deltaCrankPeriod
                                    .divide(new BigDecimal(deltaEventCount), MathContext.DECIMAL64)
                                    .multiply(new BigDecimal(deltaCrankTicks), MathContext.DECIMAL64);
                        }
                        assert (deltaCrankPeriodFixed != null);
                        state.crankTicks = (int) accumulatedCrankTicks;
                        // Converted deltas are added rather than converting the total again, so
                        // increments added while coasting are kept.
                        state.crankRevs += SensorComponentMapper.toFixed1024(deltaCrankPeriodFixed);
                        state.crankPeriod = accumulatedCrankPeriod;

                        logger.v("onNewRawCrankTorqueData timeMs=" + TimeInstant.nowMs(),
                                "accumCrankPeriodSec=" + accumulatedCrankPeriod, "crankRevsTicks_1_1024Sec=",
                                state.crankRevs, "deltaCrankPeriodSec=" + deltaCrankPeriod,
                                "deltaCrankPeriodFixedSec=" + deltaCrankPeriodFixed);
                    }
                }
            }
            powerHelper.setCrankPowerMeasurementReceived();

        }
    };

    /**
     * Same tick and period tracking as the crank receiver, with toFixed2048 and no coasting.
     * Repeated event counts return at once, and each new event stores the wheel torque total with
     * the WHEEL source.
     */
    @NonNull
    private final AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver rawWheelTorqueReceiver = new AntPlusBikePowerPcc.IRawWheelTorqueDataReceiver() {
        @Override
        public void onNewRawWheelTorqueData(long estTimestamp,
                                            EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount,
                                            long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod,
                                            BigDecimal accumulatedWheelTorque) {

            if (accumulatedWheelTorque == null) {
                logger.e("onNewRawWheelTorqueData accumulatedWheelTorque null");
                return;
            }

            if (accumulatedWheelPeriod == null) {
                logger.e("onNewRawWheelTorqueData accumulatedWheelPeriod null");
                return;
            }

            logger.v("IRawWheelTorqueDataReceiver", "timestamp=", estTimestamp, "flags=", eventFlags,
                    "count", wheelTorqueUpdateEventCount, "ticks", accumulatedWheelTicks,
                    "wheelPeriod", accumulatedWheelPeriod, "wheelTorque", accumulatedWheelTorque);

            synchronized (state) {
                if (wheelTorqueUpdateEventCount == state.wheelEventCount) return;

                final long deltaEventCount = wheelTorqueUpdateEventCount - state.wheelEventCount;
                state.wheelEventCount = wheelTorqueUpdateEventCount;
                accumulateTorque(accumulatedWheelTorque, BikeTorque.TorqueSource.WHEEL);
                if (state.wheelTicks == null) {
                    state.wheelTicks = accumulatedWheelTicks;
                    state.wheelRevs = SensorComponentMapper.toFixed2048(accumulatedWheelPeriod);
                    state.wheelPeriod = accumulatedWheelPeriod;
                } else {
                    BigDecimal deltaWheelPeriod = accumulatedWheelPeriod.subtract(state.wheelPeriod);
                    assert (deltaWheelPeriod != null);

                    final long deltaWheelTicks = accumulatedWheelTicks - state.wheelTicks;
                    // Scaled as for the crank: a period delta of 0.9 s over 3 events with 1 tick
                    // becomes 0.3 s before conversion.
                    if (deltaWheelTicks != deltaEventCount) {
                        deltaWheelPeriod = deltaWheelPeriod
                                .divide(new BigDecimal(deltaEventCount), MathContext.DECIMAL64)
                                .multiply(new BigDecimal(deltaWheelTicks), MathContext.DECIMAL64);
                    }
                    assert (deltaWheelPeriod != null);
                    state.wheelTicks = accumulatedWheelTicks;
                    state.wheelRevs += SensorComponentMapper.toFixed2048(deltaWheelPeriod);
                    state.wheelPeriod = accumulatedWheelPeriod;
                }
            }
        }
    };

    /**
     * For CTF sensors the event count serves as the crank tick count, and the accumulated
     * timestamp becomes crankRevs directly, replacing the earlier value rather than adding to it.
     * Every event, new or repeated, is then passed to the torque accumulator while the state lock
     * is held.
     */
    @NonNull
    private final AntPlusBikePowerPcc.IRawCtfDataReceiver rawCtfReceiver = new AntPlusBikePowerPcc.IRawCtfDataReceiver() {
        @Override
        public void onNewRawCtfData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                    long ctfUpdateEventCount, BigDecimal instantaneousSlope,
                                    BigDecimal accumulatedTimeStamp, long accumulatedTorqueTicksStamp) {

            if (accumulatedTimeStamp == null) {
                logger.e("onNewRawCtfData accumulatedTimeStamp null");
                return;
            }

            synchronized (state) {
                if (ctfUpdateEventCount != state.ctfEventCount) {
                    state.ctfEventCount = ctfUpdateEventCount;
                    // The int cast keeps only the low 32 bits of the event count.
                    state.crankTicks = (int) ctfUpdateEventCount;
                    state.crankRevs = SensorComponentMapper.toFixed1024(accumulatedTimeStamp);
                }
                torqueAccumulator.setRawCtfData(estTimestamp, ctfUpdateEventCount);
            }
        }
    };

    /**
     * Only CTF sources feed the accumulator. Torque computed from any other source is ignored, and
     * a calibration request is only logged.
     */
    @NonNull
    private final AntPlusBikePowerPcc.ICalculatedTorqueReceiver calculatedTorqueReceiver = new AntPlusBikePowerPcc.ICalculatedTorqueReceiver() {
        @Override
        public void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                          AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedTorque) {
            if (dataSource == null) {
                logger.e("onNewCalculatedTorque dataSource null");
                return;
            }

            if (calculatedTorque == null) {
                logger.e("onNewCalculatedTorque calculatedTorque null");
                return;
            }

            logger.v("ICalculatedTorqueReceiver", "timestamp", estTimestamp, "flags",
                    eventFlags, "source", dataSource, "calculatedToque", calculatedTorque);
            switch (dataSource) {
                case CTF_DATA:
                case INITIAL_VALUE_CTF_DATA:
                    torqueAccumulator.setCalculatedTorque(estTimestamp, calculatedTorque);
                    break;
                case INVALID_CTF_CAL_REQ:
                    logger.d("Calibration required before torque can be calculated");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Keeps the latest instantaneous power for each new event count and reports nothing itself;
     * the value goes out with a later reportPower call triggered elsewhere.
     */
    @NonNull
    private final AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver rawPowerOnlyReceiver = new AntPlusBikePowerPcc.IRawPowerOnlyDataReceiver() {
        @Override
        public void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                          long powerOnlyUpdateEventCount, int instantaneousPower, long accumulatedPower) {

            logger.v("IRawPowerOnlyDataReceiver", "timestamp", estTimestamp, "flags",
                    eventFlags, "eventCount", powerOnlyUpdateEventCount, "power",
                    instantaneousPower, "accumPower", accumulatedPower);

            synchronized (state) {
                if (powerOnlyUpdateEventCount == state.powerOnlyEventCount)
                    return;
                state.powerOnlyEventCount = powerOnlyUpdateEventCount;
                state.instantaneousPower = instantaneousPower;
            }
        }
    };

    /**
     * Forwards cadence as a crank speed packet stamped with wall-clock time, skipping -1 readings.
     * Cadence from power-only, wheel torque or coast detection is accepted. Cadence from crank
     * torque, CTF or any other source is rejected, so those sensors send no crank speed packet
     * from here.
     */
    @NonNull
    private final AntPlusBikePowerPcc.IInstantaneousCadenceReceiver instantaneousCadenceReceiver = new AntPlusBikePowerPcc.IInstantaneousCadenceReceiver() {
        @Override
        public void onNewInstantaneousCadence(long estTimestamp,
                                              EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.DataSource dataSource,
                                              int instantaneousCadence) {

            if (dataSource == null) {
                logger.e("onNewInstantaneousCadence dataSource null");
                return;
            }

            logger.v("IInstantaneousCadenceReceiver", "timestamp", estTimestamp,
                    "flags", eventFlags, "dataSource", dataSource, "cadence",
                    instantaneousCadence);

            if (instantaneousCadence != -1) {
                boolean acceptCadence;
                switch (dataSource) {
                    case INITIAL_VALUE_POWER_ONLY_DATA:  //< Incoming value is the initialization value for power only data
                    case POWER_ONLY_DATA:                //< Incoming value has been computed based on power only data
                        acceptCadence = true;
                        break;
                    case INITIAL_VALUE_WHEEL_TORQUE_DATA:  //< Incoming value is the initialization value for wheel torque data
                    case WHEEL_TORQUE_DATA:                //< Incoming value has been computed based on wheel torque data
                        acceptCadence = true;
                        break;
                    case INITIAL_VALUE_CRANK_TORQUE_DATA:  //< Incoming value is the initialization value for crank torque data
                    case CRANK_TORQUE_DATA:                //< Incoming value has been computed based on crank torque data
                        acceptCadence = false;
                        break;
                    case COAST_OR_STOP_DETECTED:
                        acceptCadence = true;
                        break;
                    case CTF_DATA:                   //< Incoming value has been computed based on crank torque frequency data
                    case INITIAL_VALUE_CTF_DATA:     //< Incoming value is the initialization value for crank torque frequency data
                    case INVALID_CTF_CAL_REQ:        //< Initial cadence values based on CTF data that need calibration
                    default:
                        acceptCadence = false;
                        break;
                }

                if (acceptCadence) {
                    CrankSpeedPacket crankSpeedPacket = new CrankSpeedPacket(System.currentTimeMillis(), instantaneousCadence);
                    processPacket(crankSpeedPacket);
                }
            }
        }
    };

    /**
     * Updates balance at most once per power-only event count. It records the current
     * powerOnlyEventCount and ignores later balance events until that count changes. Because both
     * counts start at -1, balance is ignored until the first power-only event.
     */
    @NonNull
    private final AntPlusBikePowerPcc.IPedalPowerBalanceReceiver pedalPowerBalanceReceiver = new AntPlusBikePowerPcc.IPedalPowerBalanceReceiver() {
        @Override
        public void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                           boolean rightPedalIndicator, int pedalPowerPercentage) {

            logger.v("IPedalPowerBalanceReceiver", "timestamp", estTimestamp, "flags",
                    eventFlags, "rightPedalIndicator", rightPedalIndicator, "pedalPercent",
                    pedalPowerPercentage);

            synchronized (state) {
                if (state.pedalBalanceEventCount == state.powerOnlyEventCount)
                    return;
                state.pedalBalanceEventCount = state.powerOnlyEventCount;
                // A negative percentage clears balance. Otherwise the stored value is 100 minus
                // the incoming one, so 48 becomes 52.
                if (pedalPowerPercentage < 0) {
                    state.rightPedalIndicator = false;
                    state.pedalPowerPercent = null;
                } else {
                    state.rightPedalIndicator = rightPedalIndicator;
                    state.pedalPowerPercent = (float) (100 - pedalPowerPercentage);
                }

                // This is the only place that reports instantaneous power; once a calculated value
                // exists, the calculated power receiver does the reporting instead.
                if (!state.hasCalculatedPower()) {
                    reportPower();
                }
            }
        }
    };

    /**
     * Keeps either the left and right pair or the combined value and clears the other form,
     * depending on whether the sensor reports separate smoothness. The event count is only logged,
     * so repeated events overwrite the stored values.
     */
    @NonNull
    private final AntPlusBikePowerPcc.IPedalSmoothnessReceiver pedalSmoothnessReceiver = new AntPlusBikePowerPcc.IPedalSmoothnessReceiver() {
        @Override
        public void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                         long powerOnlyUpdateEventCount, boolean separatePedalSmoothnessSupport,
                                         BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness) {

            logger.v("IPedalSmoothnessReceiver", "timestamp", estTimestamp, "flags",
                    eventFlags, "eventCount", powerOnlyUpdateEventCount, "separateSupport",
                    separatePedalSmoothnessSupport, "leftOrCombined",
                    leftOrCombinedPedalSmoothness, "right", rightPedalSmoothness);

            synchronized (state) {
                if (separatePedalSmoothnessSupport) {
                    state.pedalSmoothnessLeft = leftOrCombinedPedalSmoothness;
                    state.pedalSmoothnessRight = rightPedalSmoothness;
                    state.pedalSmoothnessCombined = null;
                } else {
                    state.pedalSmoothnessLeft = null;
                    state.pedalSmoothnessRight = null;
                    state.pedalSmoothnessCombined = leftOrCombinedPedalSmoothness;
                }
            }
        }
    };

    /**
     * Stores the latest left and right effectiveness on every event, with no event-count check;
     * reportPower attaches them only when both are non-null.
     */
    @NonNull
    private final AntPlusBikePowerPcc.ITorqueEffectivenessReceiver torqueEffectivenessReceiver = new AntPlusBikePowerPcc.ITorqueEffectivenessReceiver() {
        @Override
        public void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                             long powerOnlyUpdateEventCount, BigDecimal leftTorqueEffectiveness,
                                             BigDecimal rightTorqueEffectiveness) {

            logger.v("ITorqueEffectivenessReceiver", "timestamp", estTimestamp, "flags",
                    eventFlags, "eventCount", powerOnlyUpdateEventCount, "left",
                    leftTorqueEffectiveness, "right", rightTorqueEffectiveness);

            synchronized (state) {
                state.torqueEffectivenessLeft = leftTorqueEffectiveness;
                state.torqueEffectivenessRight = rightTorqueEffectiveness;
            }
        }
    };

    /**
     * For torque-based and CTF sources, the value is truncated to an int and, when non-negative,
     * stored and reported at once; a negative result is logged and nothing is reported. A
     * calibration request is logged, and any other source, including power-only data, is ignored.
     */
    @NonNull
    private final AntPlusBikePowerPcc.ICalculatedPowerReceiver calculatedPowerReceiver = new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
        @Override
        public void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                         AntPlusBikePowerPcc.DataSource dataSource, BigDecimal calculatedPower) {
            if (dataSource == null) {
                logger.e("onNewCalculatedPower dataSource null");
                return;
            }

            if (calculatedPower == null) {
                logger.e("onNewCalculatedPower calculatedPower null");
                return;
            }

            logger.v("ICalculatedPowerReceiver", "timestamp", estTimestamp, "flags",
                    eventFlags, "dataSource", dataSource, "power", calculatedPower);

            switch (dataSource) {
                case INITIAL_VALUE_CTF_DATA:        //< Incoming value is the initialization value for crank torque frequency data
                case CTF_DATA:
                case INITIAL_VALUE_CRANK_TORQUE_DATA: //< Incoming value is the initialization value for crank torque data
                case CRANK_TORQUE_DATA:  //< Incoming value has been computed based on crank torque data
                case INITIAL_VALUE_WHEEL_TORQUE_DATA: //< Incoming value is the initialization value for wheel torque data
                case WHEEL_TORQUE_DATA:  //< Incoming value has been computed based on wheel torque data
                    final int power = calculatedPower.intValue();
                    if (power < 0) {
                        logger.d("Invalid calculated power (" + calculatedPower + ")");
                        break;
                    } else {
                        // The lock is released before reportPower, which takes it again itself.
                        synchronized (state) {
                            state.calculatedPower = power;
                        }
                    }

                    reportPower();
                    break;

                case INVALID_CTF_CAL_REQ:        //< Initial cadence values based on CTF data that need calibration
                    logger.d("Calibration required before power can be calculated");
                    break;

                default:
                    break;
            }
        }
    };
}

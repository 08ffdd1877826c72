/*
 * Runs a two-pass spindown calibration on the connected device as a state machine, then computes a
 * brake factor and writes it back. Public calls such as start, abort and reset, and the device's
 * replies arriving through processPacket, become SpinDownEvent values handed to the current
 * SpinDownState. A Poller adds poll events carrying the elapsed poll time and the wheel speed.
 * Each state sends the next control-point write and moves on with gotoState, or falls back to
 * Ready with failAndReset. The machine's state, baselines and results live in SharedState, and
 * each public entry point and packet handler locks it before touching them, while listeners hear
 * state changes, each pass's result, the brake factor and failures.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Circle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.DeviceInfo;
import com.ralrevio.connector.capabilities.SpinDownAdvanced;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownBrakeOnPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetBrakeStrengthFactorPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeStdPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Builds SpinDownAdvanced on ControlPointHelper: requests go out through the inherited
 * executeWriteCommand, and the device's answers come back later as packets in processPacket.
 */
public class SpinDownAdvancedHelper extends ControlPointHelper implements SpinDownAdvanced {
    
    private static final Logger logger = new Logger("SpinDownAdvancedHelper");

    /**
     * Fixed 2.096 m circumference used only by getCurrentBikeSpeed to turn wheel angular speed
     * into linear speed, so every comparison against SPINUP_TARGET_SPEED depends on it.
     */
    private static final Circle wheelCircle = Circle.fromCircumference(Distance.fromMeters(2.096));

    /**
     * Single lock and storage for the machine. Java monitors are reentrant, so a state may call
     * gotoState or route another event through handleEvent while its caller already holds this
     * lock.
     */
    private class SharedState {
        SpinDownState            state = new ReadyState(); // state
        /**
         * Baselines are the inputs to the brake factor. gotoState clears both whenever it enters
         * the non-polling Ready state, so each factor is built from passes of the same run.
         */
        SpinDownResultImpl       brakeOnBaseline;          // baseline
        SpinDownResultImpl       brakeOffBaseline;         // baseline
        /**
         * Results, unlike baselines, survive the return to Ready, so the getters can report the
         * last completed passes even after a later failure.
         */
        SpinDownResultImpl       brakeOnResult;            // result
        SpinDownResultImpl       brakeOffResult;           // result
        /**
         * Stays 0 until a brake-on pass completes, and is not reset by later runs or failures.
         */
        double                   brakeFactor = 0;          // result
    }

    /**
     * Immutable record of one spindown pass, built in processPacket from the result packet plus
     * device info. Firmware and serial are null when no DeviceInfo capability exists. A time and a
     * temperature that are both 0 are read by the spindown states as continued speed-up.
     */
    private static class SpinDownResultImpl implements SpinDownAdvanced.SpinDownResult {

        final int offset;
        final float temp;
        final float time;
        final String firmwareVersion;
        final String serialNumber;

        private SpinDownResultImpl(int offset, float temp, float time, String firmwareVersion, String serialNumber) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.firmwareVersion = firmwareVersion;
            this.serialNumber = serialNumber;
        }

        @Override
        public int getResultOffset() {
            return offset;
        }

        @Override
        public float getResultTemp() {
            return temp;
        }

        @Override
        public float getResultTime() {
            return time;
        }

        @Override
        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        @Override
        public String getSerialNumber() {
            return serialNumber;
        }

        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time + ", version=" + firmwareVersion + ", serial=" + serialNumber + "]";
        }
    }

    /**
     * Inputs to the state machine. start, abort and reset_brake_strength come from public calls;
     * the warm-up, spindown-response, result and brake-factor events come from processPacket; poll
     * comes from the Poller; on_speed comes from a spin-up state that saw the target speed. Each
     * state's switch lists every value and throws AssertionError in default.
     */
    private enum SpinDownEvent {
        start,
        start_warmup_mode_set,
        start_warmup_mode_failed,
        start_spindown_rsp_ok,
        start_spindown_rsp_failed,
        on_speed,
        spindown_result, // BRAKE_OFF_SPINDOWN or BRAKE_ON_SPINDOWN finished
        set_brake_strength_factor_result_ok,
        set_brake_strength_factor_result_failed,
        abort, 
        reset_brake_strength,
        poll
    }

    /**
     * Base of the states. handleEvent returns true when the event advanced or continued the run,
     * or when Ready's reset write succeeded, and false otherwise. Only WarmingUpState reports
     * remaining warm-up time, and only ReadyState turns polling off.
     */
    private abstract class SpinDownState {

        abstract boolean handleEvent(SpinDownEvent event, Object... args);

        abstract SpinDownAdvanced.State getState();

        @Override
        abstract public String toString();
        
        TimePeriod remainingWarmupTime() {
            return null;
        }
        
        boolean isPollingActive() {
            return true;
        }

        /**
         * Listeners are told of the failure before the move to Ready, so a listener reading
         * getSpindownState from onSpindownFailed still sees the failing state. gotoState then
         * stops the poller and clears the baselines. The return is always false so callers can
         * pass it straight back as their result.
         */
        boolean failAndReset(SpinDownAdvanced.ErrorCode errorCode) {
            logger.e("handleFailureGoToReady", errorCode);

            for (SpinDownAdvanced.Listener listener : listeners) {
                listener.onSpindownFailed(errorCode);
            }

            gotoState(new ReadyState());
            return false;
        }
    }

    /**
     * SpinDown Ready to be started.
     */
    private class ReadyState extends SpinDownState {

        @Override
        public SpinDownAdvanced.State getState() {
            return State.READY;
        }

        @Override
        public String toString() {
            return "READY";
        }

        /**
         * Only start and reset_brake_strength do anything here. With warm-up the run begins by
         * asking for warm-up mode; without it the run goes straight to the brake-off request. A
         * failed write reports the matching request-failed code and stays in Ready. Replies that
         * arrive after an abort or failure land here and are only logged.
         */
        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {
            logger.d("handleEvent", event);
            boolean gotoState = false;

            switch (event) {

            case start:
                // args[0] is the boolean passed by startSpindown; a caller sending start without
                // it would fail on the index or the cast.
                boolean includeWarmup = (boolean) args[0];
                logger.i("handleEvent", event, "includeWarmup=" + includeWarmup);
                if (includeWarmup) {
                    if (startWarmup()) {
                        logger.i("handleEvent", event, "sendStartWarmupReq OK");
                        return gotoState(new WaitStartWarmupState());
                    } else {
                        logger.i("handleEvent", event, "sendStartWarmupReq FAILED");
                        return failAndReset(SpinDownAdvanced.ErrorCode.START_WARMUP_REQUEST_FAILED);
                    }
                } else {
                    if (sendStartBrakeOffRequest()) {
                        logger.i("handleEvent", event, "sendStartBrakeOffReq OK");
                        return gotoState(new WaitStartBrakeOffState());
                    } else {
                        logger.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                        return failAndReset(SpinDownAdvanced.ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                    }
                }

                // Ignore responses to requests sent prior to entering this state
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
                logger.e("handleEvent", event, "unexpected");
                break;

            // Abort while idle only logs and returns false. The other states return failAndReset's
            // false, so abortSpindown returns false in every state.
            case abort:
                logger.e("handleEvent", event, "unexpected");
                break;

            case poll:
                logger.e("handleEvent", event, "unexpected");
                break;

            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                logger.e("handleEvent", event, "unexpected");
                break;
            case reset_brake_strength:
                // Writes a brake strength factor of 1 through the same encoder sendBrakeFactor
                // uses. The return is the write's success, and the state does not change. This
                // works only while idle, because every other state logs and rejects this event.
                byte[] pkt = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(1);
                gotoState = executeWriteCommand(pkt, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket).success();
                break;
                
            default:
                throw new AssertionError(event.name());
            }

            return gotoState;
        }

        /**
         * The one non-polling state. gotoState stops the poller on entering it, and
         * isSpindownInProgress reports false only here.
         */
        @Override
        public boolean isPollingActive() {
            return false;
        }
    }

    /**
     * Waiting for a reply to the message asking the CPM to enter warmup mode.
     */
    private class WaitStartWarmupState extends SpinDownState {
        
        /**
         * Reports WARMING_UP like WarmingUpState but keeps the base null remaining time, so
         * getWarmupTimeRemaining is null until the device confirms warm-up mode.
         */
        @Override
        public State getState() {
            return State.WARMING_UP;
        }

        @Override
        public String toString() {
            return "WAIT_START_WARM_UP";
        }

        /**
         * Waits for the reply to the warm-up mode write, which processPacket turns into
         * start_warmup_mode_set or start_warmup_mode_failed. On success the move to WarmingUpState
         * restarts the poller, and warm-up is then measured on that poller's count.
         */
        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {
            boolean success = false;

            switch (event) {

            case start_warmup_mode_set:
                logger.i("handleEvent", event);
                success = gotoState(new WarmingUpState());
                break;

            case start_warmup_mode_failed:
                failAndReset(SpinDownAdvanced.ErrorCode.START_WARMUP_RSP_FAILED);
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            case poll: 
                synchronized (sharedState) {
                    // pollTimeMs is poller.getPollCountMs as passed by onPoll. The timeout test is
                    // strictly greater than 60000, so a poll at exactly 60000 still waits. The
                    // debug line appears only on exact multiples of 5000, such as 5000 and 10000
                    // but not 5500.
                    long pollTimeMs = (long) args[0];
                    if (pollTimeMs > 60000) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        success = failAndReset(SpinDownAdvanced.ErrorCode.START_WARMUP_RSP_TIMEOUT);
                    } else if ((pollTimeMs % 5000) == 0) {
                        logger.d("handleEvent", event, "still waiting");
                        success = true;
                    } else {
                        success = true;
                    }
                }
                break;

            // Ignore - unexpected
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
                logger.e("handleEvent", event, "unexpected");
                break;

            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
            case reset_brake_strength:
            case start:
                logger.e("handleEvent", event, "unexpected");
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }
    }

    /**
     * Warming up.
     */
    private class WarmingUpState extends SpinDownState {

        @Override
        State getState() {
            return State.WARMING_UP;
        }

        @Override
        public String toString() {
            return "WARMING_UP";
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {
            boolean success = false;

            switch (event) {

            // Warm-up has no device reply to wait for. It ends purely on time, once the poll count
            // reaches WARM_UP_DURATION (the bound is inclusive), by sending the brake-off spindown
            // request.
            case poll:
                long pollTimeMs = (long) args[0];
                if (pollTimeMs >= WARM_UP_DURATION.asMs()) {
                    // Send message to have KICKR go to Brake off SpinDown
                    logger.e("handleEvent", event, "State_3_WarmingUp, warmup complete, poll time: " + pollTimeMs);
                    if (sendStartBrakeOffRequest()) {
                        logger.i("handleEvent", event, "sendStartBreakOffReq OK");
                        success = gotoState(new WaitStartBrakeOffState());
                    } else {
                        logger.e("handleEvent", event, "sendStartBreakOffReq FAILED");
                        success = failAndReset(SpinDownAdvanced.ErrorCode.START_BRAKE_OFF_REQUEST_FAILED);
                    }
                } else if ((pollTimeMs % 5000) == 0) {
                    logger.d("handleEvent", event, "still waiting");
                    success = true;
                } else {
                    success = true;
                }
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            // ignore -- unexpected -- should never happen
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                logger.e("handleEvent", event, "unexpected");
                break;

            case start:
            case reset_brake_strength:
                logger.e("handleEvent", event, "unexpected");
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }

        @Override
        TimePeriod remainingWarmupTime() {
            final long pollTime_s = poller.getPollCountSec();
            final long remaining_s = (long) (WARM_UP_DURATION.asSeconds() - pollTime_s);
            return TimePeriod.fromSeconds(Math.max(remaining_s, 0));
        }
    }
    
    /** 
     * Waiting for a reply to the message asking the CPM to entering brake off spindown mode.
     */
    private class WaitStartBrakeOffState extends SpinDownState {

        @Override
        public State getState() {
            return State.BRAKE_OFF_SPINUP;
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_OFF_RESPONSE";
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {
            boolean success;

            switch (event) {

            // Both this state and BrakeOffSpinUpState report BRAKE_OFF_SPINUP, so gotoState sends
            // listeners no state-change notification for this step. The reply comes from a
            // CPMCPWR_InitSpindownPacket mapped in processPacket.
            case start_spindown_rsp_ok:
                success = gotoState(new BrakeOffSpinUpState());
                break;

            case start_spindown_rsp_failed:
                success = failAndReset(SpinDownAdvanced.ErrorCode.START_BRAKE_OFF_RSP_FAILED);
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            case poll:
                synchronized (sharedState) {
                    long pollTimeMs = (long) args[0];
                    // The device has 60 s to confirm brake-off mode, counted from the poller
                    // restart made when this state was entered.
                    if (pollTimeMs > 60000) {
                        logger.e("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, poll time: " + pollTimeMs);
                        success = failAndReset(SpinDownAdvanced.ErrorCode.START_BRAKE_OFF_RSP_TIMEOUT);
                    } else if ((pollTimeMs % 5000) == 0) {
                        logger.d("handleEvent", event, "still waiting");
                        success = true;
                    } else {
                        success = true;
                    }
                }
                break;

            // Ignore - unexpected
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                logger.e("handleEvent", event, "unexpected");
                success = false;
                break;

            case start:
            case reset_brake_strength:
                logger.e("handleEvent", event, "unexpected");
                success = false;
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }
    }

    /**
     * Spinning up without brake.
     */
    private class BrakeOffSpinUpState extends SpinDownState {

        @Override
        public State getState() {
            return State.BRAKE_OFF_SPINUP;
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_UP";
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {

            boolean success = false;

            switch (event) {

            // on_speed reaches this state only from its own poll branch below, once the wheel is
            // fast enough.
            case on_speed:
                success = gotoState(new BrakeOffSpinDownState());
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            case poll:
                synchronized (sharedState) {
                    long pollTimeMs = (long) args[0];
                    // The rider has 360 s to reach SPINUP_TARGET_SPEED before the run fails with
                    // BRAKE_OFF_SPINUP_TIMEOUT.
                    if (pollTimeMs > 360000) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        success = failAndReset(SpinDownAdvanced.ErrorCode.BRAKE_OFF_SPINUP_TIMEOUT);
                    } else {
                        // args[1] is the speed from onPoll, which substitutes Speed.ZERO for an
                        // unknown speed. From the poller, a missing speed therefore counts as too
                        // slow and the run keeps waiting rather than taking the no-data branch.
                        Speed speed = (Speed) args[1];
                        if (speed == null) {
                            success = failAndReset(SpinDownAdvanced.ErrorCode.KICKR_NOT_PROVIDING_DATA);
                        } else {
                            if (speed.asMps() >= SPINUP_TARGET_SPEED.asMps()) {
                                // sharedState.state is this state at this moment, so the on_speed
                                // case above makes the move to BrakeOffSpinDownState. success is
                                // set true whatever that nested call returns.
                                sharedState.state.handleEvent(SpinDownEvent.on_speed);
                                success = true;
                            } else if ((pollTimeMs % 5000) == 0){
                                logger.d("handleEvent", event, "still waiting");
                                success = true;
                            } else {
                                success = true;
                            }
                        }
                    }
                }
                break;

            // Ignore - unexpected
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case spindown_result:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                logger.e("handleEvent", event, "unexpected");
                break;

            case start:
            case reset_brake_strength:
                logger.e("handleEvent", event, "unexpected");
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }
    }

    /**
     * Spindown without brake.
     */
    private class BrakeOffSpinDownState extends SpinDownState {

        @Override
        public State getState() {
            return State.BRAKE_OFF_SPINDOWN;
        }

        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_DOWN";
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {

            boolean success = false;

            switch (event) {

            case spindown_result:
                // The result comes from processPacket and is cast without a null check. Both time
                // and temperature at 0 means continued speed-up and fails the run. Otherwise the
                // result is stored as both result and baseline, listeners get it, and the brake-on
                // request follows.
                SpinDownResultImpl result = (SpinDownResultImpl) args[0];
                if ((result.getResultTime() == 0) && (result.getResultTemp() == 0)) {
                    success = failAndReset(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                } else {
                    synchronized (sharedState) {
                        sharedState.brakeOffResult = result;
                        sharedState.brakeOffBaseline = result;
                    }
                    
                    notifyBrakeOffResult(result);
                    
                    // The brake-on request is written only after listeners have the brake-off
                    // result. If the write fails, the return to Ready clears the baseline, but
                    // brakeOffResult stays visible to getLastBrakeOffSpinDownResult.
                    if (sendStartBrakeOnRequest()) {
                        logger.i("handleEvent", event, "sendStartBrakeOffReq OK");
                        success = gotoState(new WaitStartBrakeOnState());
                    } else {
                        logger.e("handleEvent", event, "sendStartBrakeOffReq FAILED");
                        success = failAndReset(SpinDownAdvanced.ErrorCode.START_BRAKE_ON_REQUEST_FAILED);
                    }
                }
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            case poll:
                synchronized (sharedState) {
                    long pollTimeMs = (long) args[0];
                    // The device has 180 s to deliver the brake-off result. Here the debug log and
                    // success share one else branch, but the effect matches the other states.
                    if (pollTimeMs > 180000) {
                        logger.e("handleEvent", event, "State_6_BrakeOffSpinDown timeout, poll time: " + pollTimeMs);
                        success = failAndReset(SpinDownAdvanced.ErrorCode.BRAKE_OFF_SPINDOWN_TIMEOUT);
                    } else {
                        if ((pollTimeMs % 5000) == 0) {
                            logger.d("handleEvent", event, "still waiting");
                        }
                        success = true;
                    }
                }
                break;

            // Ignore - unexpected
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                logger.e("handleEvent", event, "unexpected");
                break;

            case start:
            case reset_brake_strength:
                logger.e("handleEvent", event, "unexpected");
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }
    }


    /**
     * Waiting for a reply to the message asking the CPM to entering brake on spindown mode.
     */
    private class WaitStartBrakeOnState extends SpinDownState {

        @Override
        public State getState() {
            return State.BRAKE_ON_SPINUP;
        }

        @Override
        public String toString() {
            return "WAIT_START_BRAKE_ON_RESPONSE";
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {
            boolean success;

            switch (event) {

            // The reply comes from a CPMCPWR_InitSpindownBrakeOnPacket, which processPacket maps
            // to the same event as the brake-off reply. BRAKE_ON_SPINUP is unchanged by this move,
            // so listeners are not notified.
            case start_spindown_rsp_ok:
                success = gotoState(new BrakeOnSpinUpState());
                break;

            case start_spindown_rsp_failed:
                success = failAndReset(SpinDownAdvanced.ErrorCode.START_BRAKE_ON_RSP_FAILED);
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            case poll:
                synchronized (sharedState) {
                    long pollTimeMs = (long) args[0];
                    // The device has 60 s to confirm brake-on mode.
                    if (pollTimeMs > 60000) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        success = failAndReset(SpinDownAdvanced.ErrorCode.START_BRAKE_ON_RSP_TIMEOUT);
                    } else if ((pollTimeMs % 5000) == 0){
                        logger.d("handleEvent", event, "still waiting");
                        success = true;
                    } else {
                        success = true;
                    }
                }
                break;

            // Ignore - unexpected
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case on_speed:
            case spindown_result:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                logger.e("handleEvent", event, "unexpected");
                success = false;
                break;

            case start:
            case reset_brake_strength:
                logger.e("handleEvent", event, "unexpected");
                success = false;
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }
    }

    /**
     * Spinning up with brake.
     */
    private class BrakeOnSpinUpState extends SpinDownState {

        @Override
        public State getState() {
            return State.BRAKE_ON_SPINUP;
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_UP";
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {

            boolean success = false;

            switch (event) {

            case on_speed:
                success = gotoState(new BrakeOnSpinDownState());
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            case poll:
                synchronized (sharedState) {
                    long pollTimeMs = (long) args[0];
                    // The same 360 s limit as the brake-off spin-up, now with the brake applied.
                    if (pollTimeMs > 360000) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        success = failAndReset(SpinDownAdvanced.ErrorCode.BRAKE_ON_SPINUP_TIMEOUT);
                    } else {
                        Speed speed = (Speed)args[1];
                        if (speed == null) {
                            success = failAndReset(SpinDownAdvanced.ErrorCode.KICKR_NOT_PROVIDING_DATA);
                        } else {
                            if (speed.asMps() >= SPINUP_TARGET_SPEED.asMps()) {
                                // Routed through the current state exactly as in the brake-off
                                // spin-up. Here success is the nested call's result, which is true
                                // because gotoState always returns true.
                                success = sharedState.state.handleEvent(SpinDownEvent.on_speed);
                            } else if ((pollTimeMs % 5000) == 0) {
                                logger.d("handleEvent", event, "still waiting");
                                success = true;
                            } else {
                                success = true;
                            }
                        }
                    }
                }
                break;

            // Ignore - unexpected
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case spindown_result:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                logger.e("handleEvent", event, "unexpected");
                break;

            case start:
            case reset_brake_strength:
                logger.e("handleEvent", event, "unexpected");
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }
    }

    /**
     * Spindown.
     */
    private class BrakeOnSpinDownState extends SpinDownState {

        @Override
        public State getState() {
            return State.BRAKE_ON_SPINDOWN;
        }

        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_DOWN";
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {

            boolean success = false;

            switch (event) {

            case spindown_result:
                synchronized (sharedState) {
                    SpinDownResultImpl result = (SpinDownResultImpl) args[0];
                    // A null result skips storing and goes straight to the baseline check. That
                    // check then uses whatever brakeOnBaseline holds, and in a run that never
                    // stored one it is null and the run aborts.
                    if(result != null){
                        if ((result.getResultTime() == 0) && (result.getResultTemp() == 0)) {
                            success = failAndReset(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                            // This break leaves the switch from inside the synchronized block,
                            // skipping the factor computation after the failure has reset to
                            // Ready.
                            break;
                        } else {
                            sharedState.brakeOnResult = result;
                            sharedState.brakeOnBaseline = result;
                            notifyBrakeOnResult(result);
                        } 
                    }
                    // Both baselines must come from this run. gotoState clears them on every
                    // return to Ready, so a run that lost its brake-off pass ends with ABORTED.
                    if(sharedState.brakeOffBaseline == null || sharedState.brakeOnBaseline == null){
                        logger.e("handleEvent", event, "");
                        success = failAndReset(ErrorCode.ABORTED);
                    }
                    else{
                        // Factor = (1/onTime − 1/offTime) / (−0.0006676·onTemp + 0.0819). For
                        // example, onTime 10, offTime 20 and onTemp 25 give (0.1 − 0.05) /
                        // (−0.01669 + 0.0819) = 0.05 / 0.06521 ≈ 0.767. The reciprocals are
                        // computed in float before widening to double, and only the brake-on
                        // temperature is used.
                        double brakeFactor = ((((double) (1 / sharedState.brakeOnBaseline.getResultTime()) - (1 / sharedState.brakeOffBaseline.getResultTime())) / 
                                          (-0.0006676 * sharedState.brakeOnBaseline.getResultTemp() + 0.0819)));
                        sharedState.brakeFactor = brakeFactor;
                        // The factor is stored and reported to listeners before the write's
                        // outcome is checked. A failed write still leaves brakeFactor and the
                        // onBrakeFactorCalculated call in place, then resets with
                        // SET_BRAKE_STRENGTH_RSP_FAILED.
                        boolean brakeFactorSent = sendBrakeFactor(brakeFactor);
                        notifyBrakeFactor(brakeFactor);
                        if (brakeFactorSent) {
                            success = gotoState(new FinalizingState());
                        } else {
                            logger.e("handleEvent", event, "sendSetBrakeFactor FAILED");
                            success = failAndReset(SpinDownAdvanced.ErrorCode.SET_BRAKE_STRENGTH_RSP_FAILED);
                        }
                    }

                }
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            case poll:
                synchronized (sharedState) {
                    long pollTimeMs = (long) args[0];
                    // The device has 180 s to deliver the brake-on result.
                    if (pollTimeMs > 180000) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        success = failAndReset(SpinDownAdvanced.ErrorCode.BRAKE_ON_SPINDOWN_TIMEOUT);
                    } else if ((pollTimeMs % 5000) == 0){
                        logger.d("handleEvent", event, "still waiting");
                        success = true;
                    } else {
                        success = true;
                    }
                }
                break;

            // Ignore - unexpected
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case set_brake_strength_factor_result_ok:
            case set_brake_strength_factor_result_failed:
                logger.e("handleEvent", event, "unexpected");
                break;
            case start:
            case reset_brake_strength:
                logger.e("handleEvent", event, "unexpected");
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }
    }

    /**
     * Setting brake factor.
     */
    private class FinalizingState extends SpinDownState {

        @Override
        public State getState() {
            return State.FINALIZING;
        }

        @Override
        public String toString() {
            return "FINALIZING";
        }

        @Override
        boolean handleEvent(SpinDownEvent event, Object... args) {
            boolean success = false;

            switch (event) {

            // The device's answer to the brake factor write ends the run. Success returns to
            // Ready, which keeps the results and the factor but clears the baselines.
            case set_brake_strength_factor_result_ok:
                success = gotoState(new ReadyState());
                break;

            case set_brake_strength_factor_result_failed:
                success = failAndReset(SpinDownAdvanced.ErrorCode.SET_BRAKE_STRENGTH_RSP_FAILED);
                break;

            case poll:
                synchronized (sharedState) {
                    long pollTimeMs = (long) args[0];
                    // The device has 120 s to acknowledge the brake factor before
                    // SET_BRAKE_STRENGTH_RSP_TIMEOUT.
                    if (pollTimeMs > 120000) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        success = failAndReset(SpinDownAdvanced.ErrorCode.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
                    } else if ((pollTimeMs % 5000) == 0){
                        logger.d("handleEvent", event, "still waiting");
                        success = true;
                    } else {
                        success = true;
                    }
                }
                break;

            case abort:
                success = failAndReset(SpinDownAdvanced.ErrorCode.ABORTED);
                break;

            // Ignore - unexpected
            case start:
            case reset_brake_strength:
            case start_warmup_mode_set:
            case start_warmup_mode_failed:
            case start_spindown_rsp_ok:
            case start_spindown_rsp_failed:
            case on_speed:
            case spindown_result:
                logger.e("handleEvent", event, "unexpected");
                break;

            default:
                throw new AssertionError(event.name());
            }

            return success;
        }
    }

    /**
     * CopyOnWriteArraySet lets a listener add or remove listeners during a notification loop
     * without ConcurrentModificationException, and adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private final SharedState sharedState = new SharedState();
    
    /**
     * onPoll takes the shared lock, so poll events never interleave with packets or public calls.
     * An unknown speed is logged and replaced by Speed.ZERO before dispatch.
     */
    private final Poller poller = new Poller(1000, "SpinDownAdvancedHelper") {

        @Override
        protected void onPoll() {

            synchronized (sharedState) {
                Speed speed = getCurrentBikeSpeed();
                if (speed == null) {
                    logger.w("onPoll KICKR speed unknown");
                    speed = Speed.ZERO;
                }
                
                // The argument order, poll count in ms and then speed, must match the args[0] and
                // args[1] casts in the states' poll cases.
                sharedState.state.handleEvent(SpinDownEvent.poll, poller.getPollCountMs(), speed);
            }
        }
    };

    public SpinDownAdvancedHelper(Observer observer,
            BTLECharacteristic.Type type) {
        super(observer, type);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public SpinDownAdvanced.SpinDownResult getLastBrakeOffSpinDownResult() {
        synchronized (sharedState) {
            return sharedState.brakeOffResult;
        }
    }

    @Override
    public SpinDownAdvanced.SpinDownResult getLastBrakeOnSpinDownResult() {
        logger.i("getLastSpinDownResult_BrakeOn");
        synchronized (sharedState) {
            return sharedState.brakeOnResult;
        }
    }

    @Override
    public boolean isSpindownInProgress() {
        logger.i("isSpindownInProgress");
        synchronized (sharedState) {
            return sharedState.state.isPollingActive();
        }
    }

    @Override
    public boolean abortSpindown() {
        logger.i("abortSpindown");
        synchronized (sharedState) {
            return sharedState.state.handleEvent(SpinDownEvent.abort);
        }
    }
    
    @Override
    public State getSpindownState() {
        synchronized (sharedState) {
            return sharedState.state.getState();
        }
    }

    @Override
    public double getLastBrakeFactor() {
        synchronized (sharedState) {
            return sharedState.brakeFactor;
        }
    }

    @Override
    public TimePeriod getWarmupTimeRemaining() {
        synchronized (sharedState) {
            return sharedState.state.remainingWarmupTime();
        }
    }

    @Override
    public Speed getCurrentBikeSpeed() {
        WheelRevs wheelRevs = (WheelRevs) getObserver().getCurrentCapability(Capability.CapabilityType.WheelRevs);
        Speed speed = null;
        if (wheelRevs != null) {
            WheelRevs.Data data = wheelRevs.getWheelRevsData();
            if (data != null) {
                speed = Speed.fromAngularSpeed(data.getWheelSpeed(), wheelCircle);
            }
        }
        return speed;
    }
    
    @Override
    public boolean resetBreakStrengthToDefault() {
        synchronized (sharedState) {
            return sharedState.state.handleEvent(SpinDownEvent.reset_brake_strength);
        }
    }
    
    
    @Override
    public boolean startSpindown(boolean includeWarmup) {
        logger.i("startSpindown includeWarmup=" + includeWarmup);
        synchronized (sharedState) {
            return sharedState.state.handleEvent(SpinDownEvent.start, 
                                                 includeWarmup);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

        switch (packet.getType()) {
        
        case CPMCPWR_SetModeStdPacket:
            CPMCPWR_SetModeStdPacket packetSetMode = (CPMCPWR_SetModeStdPacket) packet;

            synchronized (sharedState) {
                if (packetSetMode.success()) {
                    sharedState.state.handleEvent(SpinDownEvent.start_warmup_mode_set);
                } else {
                    sharedState.state.handleEvent(SpinDownEvent.start_warmup_mode_failed);
                }
            }
            break;
        case CPMCPWR_InitSpindownPacket:
            CPMCPWR_InitSpindownPacket startPacket = (CPMCPWR_InitSpindownPacket) packet;
            synchronized (sharedState) {
                if (startPacket.success()) {
                    sharedState.state.handleEvent(SpinDownEvent.start_spindown_rsp_ok);
                } else {
                    sharedState.state.handleEvent(SpinDownEvent.start_spindown_rsp_failed);
                }
            }
            break;
        
        case CPMCPWR_InitSpindownBrakeOnPacket:
            
            CPMCPWR_InitSpindownBrakeOnPacket brakeOnpacket = (CPMCPWR_InitSpindownBrakeOnPacket) packet;
            synchronized (sharedState) {
                if (brakeOnpacket.success()) {
                    sharedState.state.handleEvent(SpinDownEvent.start_spindown_rsp_ok);
                } else {
                    sharedState.state.handleEvent(SpinDownEvent.start_spindown_rsp_failed);
                }
            }
            break;

        case CPMCPW_SpindownResultPacket:
            synchronized (sharedState) {
                
                CPMCPW_SpindownResultPacket resultPacket = (CPMCPW_SpindownResultPacket) packet;
                // Device info is read when the result arrives, so each pass carries the serial and
                // firmware known at that moment; both stay null without the capability.
                DeviceInfo deviceInfoCapability = (DeviceInfo) getObserver().getCurrentCapability(Capability.CapabilityType.DeviceInfo);
                
                String serialNumber = null;
                String firmwareVersion = null;
                if(deviceInfoCapability != null) {
                    serialNumber = deviceInfoCapability.getDeviceInfo(DeviceInfo.Type.SERIAL_NUMBER);
                    firmwareVersion = deviceInfoCapability.getDeviceInfo(DeviceInfo.Type.FIRMWARE_REVISION);
                }
                SpinDownResultImpl result = new SpinDownResultImpl(resultPacket.getResultOffset(), 
                                                                   resultPacket.getResultTemp(), 
                                                                   resultPacket.getResultTime(),
                                                                   firmwareVersion,
                                                                   serialNumber);
                sharedState.state.handleEvent(SpinDownEvent.spindown_result, result);
            }
            break;

        case CPMCPWR_SetBrakeStrengthFactorPacket:
            
            CPMCPWR_SetBrakeStrengthFactorPacket brakeFactorPacket = (CPMCPWR_SetBrakeStrengthFactorPacket) packet;
            synchronized (sharedState) {
                if (brakeFactorPacket.success()) {
                    sharedState.state.handleEvent(SpinDownEvent.set_brake_strength_factor_result_ok);
                } else {
                    sharedState.state.handleEvent(SpinDownEvent.set_brake_strength_factor_result_failed);
                }
            }
            break;

        default:
            break;
        }
    }

    // Helper methods

    @Override
    protected void clearListeners() {
        logger.i("clearListeners");
        listeners.clear();
    }
    
    private boolean startWarmup() {
        logger.i("sendStartWarmupReq");
        // The device answers with a CPMCPWR_SetModeStdPacket, which processPacket turns into
        // start_warmup_mode_set or start_warmup_mode_failed.
        byte[] dataBytes = CPMCPWR_SetModeStdPacket.encodeReq(2);
        // Reflects only executeWriteCommand's result; the device's own acceptance arrives later as
        // a packet.
        return executeWriteCommand(dataBytes, Packet.Type.CPMCPWR_SetModeStdPacket).success();
    }
    
    private boolean sendStartBrakeOffRequest() {
        logger.i("sendStartBreakOffReq");
        // Single-byte payload; the reply returns as a CPMCPWR_InitSpindownPacket.
        byte[] dataBytes = {CPMCPWR_InitSpindownPacket.encodeRequest()};
        return executeWriteCommand(dataBytes, Packet.Type.CPMCPWR_InitSpindownPacket).success();
    }
    
    private boolean sendStartBrakeOnRequest() {
        logger.i("sendStartBrakeOnReq");
        // The reply returns as a CPMCPWR_InitSpindownBrakeOnPacket, which processPacket maps to
        // the same events as the brake-off start.
        byte[] dataBytes = CPMCPWR_InitSpindownBrakeOnPacket.encodeRequest(0.3f);
        return executeWriteCommand(dataBytes, Packet.Type.CPMCPWR_InitSpindownBrakeOnPacket).success();
    }
    
    /**
     * Shared by the computed factor and the reset path; the device's acknowledgement later drives
     * FinalizingState.
     */
    private boolean sendBrakeFactor(double d){
        logger.i("sendSetBrakeFactor");
        byte[] dataBytes = CPMCPWR_SetBrakeStrengthFactorPacket.encodeReq(d);
        return executeWriteCommand(dataBytes, Packet.Type.CPMCPWR_SetBrakeStrengthFactorPacket).success();
    }
    
    /**
     * Swaps the current state under the lock. Entering a polling state restarts the poller, so
     * each state's timeout is measured on a fresh count. Entering Ready stops the poller and drops
     * the baselines. The listener call runs after this method's own synchronized block, but every
     * caller here already holds the same lock. Always returns true.
     */
    private boolean gotoState(SpinDownState newState) {
        boolean stateChanged = false;
        synchronized (sharedState) {
            // Compares public State values, so moves such as WaitStartBrakeOffState to
            // BrakeOffSpinUpState, or Ready to Ready after a failed start, send no notification.
            stateChanged = sharedState.state.getState() != newState.getState();
            logger.i("gotoState from", sharedState.state, "to", newState);
            // Later log lines from this class carry the new state's name as their prefix.
            logger.setPrefix(newState.toString());
            sharedState.state = newState;
            if (newState.isPollingActive()) {
                poller.restart();
            } else {
                poller.stop();
                sharedState.brakeOnBaseline = null;
                sharedState.brakeOffBaseline = null;
            }
        }
        if (stateChanged) {
            notifyStateChanged(newState.getState());
        }
        return true;
    }
    
    private void notifyStateChanged(State newState) {
        logger.i("notifySpinDownStateChanged", newState);
        // Runs on the thread that caused the transition, while that thread holds sharedState, so a
        // slow listener delays polls and packet handling.
        for (SpinDownAdvanced.Listener listener : listeners) {
            listener.onSpinDownStateChanged(newState);
        }
    }
    
    private void notifyBrakeOffResult(SpinDownResult result){
        logger.i("sendBrakeOffSpindownResult", result);
        for (SpinDownAdvanced.Listener listener : listeners) {
            listener.onBrakeOffSpindownComplete(result);
        }
    }
    
    private void notifyBrakeOnResult(SpinDownResult result){
        logger.i("sendBrakeOnSpindownResult", result);
        for (SpinDownAdvanced.Listener listener : listeners) {
            listener.onBrakeOnSpindownComplete(result);
        }
    }
    
    private void notifyBrakeFactor(double d){
        logger.i("sendDeterminedBrakeFactor", d);
        for (SpinDownAdvanced.Listener listener : listeners) {
            listener.onBrakeFactorCalculated(d);
        }
    }
    
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        
        // The capability is registered only when the product type equals the one constant checked.
        // For any other type SpinDownAdvanced is not offered, and the mismatch is only logged.
        ProductType productType = getObserver().getProductType();
        if (productType == ProductType.WAHOO_KICKR_SNAP) {
            registerCapability(Capability.CapabilityType.SpinDownAdvanced);
        } else {
            logger.i("onDeviceConnected", productType, "does not support SpinDownAdvanced");
        }
    }
}

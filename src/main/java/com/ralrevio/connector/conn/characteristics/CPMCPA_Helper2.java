/*
 * Connects an ANT+ bike power PCC to the CrankLength and ManualZeroCalibration capabilities.
 * Public send methods put command objects on a CmdQueue, which exists only between
 * onDeviceConnected and onDeviceNotConnected. Each command's sendReq issues a PCC request, and the
 * PCC receivers send results back to whichever command the queue reports as current. Crank length,
 * whether it may be set, the calibration result, the queue and the PCC all live in one SharedState
 * object whose monitor guards them. Outcomes reach listeners through runnables posted to
 * mCallbackHandler. setAntPlusBikePowerPcc must supply a PCC first, or every sendReq fails.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.util.CmdQueue;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPA_Helper2 extends CharacteristicHelper implements CrankLength, ManualZeroCalibration {

    /**
     * Upper bound in half millimetres: 0x01d9 is 473, that is 236.5 mm, and sendSetCrankLength
     * rejects any length that rounds above it.
     */
    public static final int CRANK_LENGTH_MAX_HALFMM = 0x01d9;

    /**
     * Lower bound in half millimetres: 0x00dc is 220, that is 110 mm.
     */
    public static final int CRANK_LENGTH_MIN_HALFMM = 0x00dc;

    @NonNull
    private final Logger mLogger;

    /**
     * Single lock object for all mutable device state, because the public methods, the PCC
     * receivers and the queued commands all read and write the same fields.
     */
    @NonNull
    private final SharedState mShared = new SharedState();

    /**
     * Passed with mCmdOwner to the queue, so each onCmdRsp call names which kind of command it
     * answers.
     */
    private enum CmdType {
        GET_CRANK,
        SET_CRANK,
        MAN_ZERO
    }

    /**
     * Static, so every instance and every command hands the queue the same owner token.
     */
    @NonNull
    private static final Object mCmdOwner = new Object();

    /**
     * Finish callback shared by all three PCC requests. Its argument does not say which request
     * finished, so it asks the queue for the current command and dispatches by type. For get and
     * manual-zero commands it is one of two required signals; for a set command it alone decides
     * the outcome. Any status other than SUCCESS counts as failure.
     */
    private final AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver = new AntPlusCommonPcc.IRequestFinishedReceiver() {
        @Override
        public void onNewRequestFinished(RequestStatus requestStatus) {
            // Taken before reading the queue so a concurrent disconnect cannot drop the queue
            // between the null check and getCmd.
            synchronized (mShared) {
                if (mShared.queue == null) {
                    mLogger.e("<< PCC onNewRequestFinished no queue", requestStatus);
                    return;
                }
                final CmdQueue.Cmd cmd = mShared.queue.getCmd();
                if (cmd == null) {
                    mLogger.e("<< PCC onNewRequestFinished no outstanding cmd", requestStatus);
                    return;
                }
                final boolean ok = requestStatus == RequestStatus.SUCCESS;
                mLogger.ie(ok, "<< PCC onNewRequestFinished", cmd, requestStatus);
                if (cmd instanceof GetCrankLengthCmd) {
                    ((GetCrankLengthCmd) cmd).setResponse(ok);
                } else if (cmd instanceof ManualZeroCmd) {
                    ((ManualZeroCmd) cmd).setResponse(ok);
                } else if (cmd instanceof SetCrankLengthCmd) {
                    ((SetCrankLengthCmd) cmd).onRequestFinished(ok);
                } else {
                    mLogger.e("onNewRequestFinished unexpected cmd", cmd);
                }
            }
        }
    };

    /**
     * Receives the crank parameters requested by GetCrankLengthCmd. A null message, status or
     * length is logged and dropped before the lock is taken, so stored state stays unchanged and
     * the pending command gets no length signal.
     */
    private final AntPlusBikePowerPcc.ICrankParametersReceiver crankParametersReceiver = new AntPlusBikePowerPcc.ICrankParametersReceiver() {
        @Override
        public void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CrankParameters data) {
            if (data == null) {
                mLogger.e("<< PCC onNewCrankParameters crankParameters null");
                return;
            }
            final AntPlusBikePowerPcc.CrankLengthStatus crankLengthStatus = data.getCrankLengthStatus();
            if (crankLengthStatus == null) {
                mLogger.e("<< PCC onNewCrankParameters crankLengthStatus null");
                return;
            }
            final BigDecimal crankLenghtBigDec = data.getFullCrankLength();
            if (crankLenghtBigDec == null) {
                mLogger.e("<< PCC onNewCrankParameters crankLengthBigDec null");
                return;
            }
            synchronized (mShared) {
                // Negative lengths are clamped to 0 before conversion, so -5 is stored as 0 mm.
                double crankLengthMm = Math.max(0, crankLenghtBigDec.doubleValue());
                mShared.crankLength = Distance.fromMm(crankLengthMm);

                // Every listed status allows setting, except SET_AUTOMATICALLY on a sensor without
                // automatic crank length support. A status not listed leaves crankLengthSettable
                // at its previous value, which may still be null.
                switch (crankLengthStatus) {
                    case INVALID_CRANK_LENGTH:
                        mShared.crankLengthSettable = true;
                        break;
                    case DEFAULT_USED:
                        mShared.crankLengthSettable = true;
                        break;
                    case SET_MANUALLY:
                        mShared.crankLengthSettable = true;
                        break;
                    case SET_AUTOMATICALLY:
                        if (data.isAutoCrankLengthSupported()) {
                            mShared.crankLengthSettable = true;
                        } else {
                            mShared.crankLengthSettable = false;
                        }
                        break;
                }
                mLogger.i("<< PCC onNewCrankParameters", crankLengthStatus, "crankLength=" + mShared.crankLength, "setAllowed="
                        + mShared.crankLengthSettable);
                // The CrankLength capability is registered only once crank parameters have
                // actually arrived, unlike manual zero, which is registered on connect.
                registerCapability(Capability.CapabilityType.CrankLength);

                // If the current command is not a GetCrankLengthCmd, the stored length is still
                // kept and only the completion signal is lost.
                if (mShared.queue != null) {
                    CmdQueue.Cmd cmd = mShared.queue.getCmd();
                    if (cmd instanceof GetCrankLengthCmd) {
                        ((GetCrankLengthCmd) cmd).setCrankLengthResult(mShared.crankLength != null);
                    } else {
                        mLogger.e("onNewCrankParameters unexpected cmd", cmd);
                    }
                } else {
                    mLogger.e("onNewCrankParameters no queue");
                }
                // Listeners hear the settable flag on every crank-parameters message, even when it
                // has not changed.
                notifySetCrankLengthSupported(mShared.crankLengthSettable);
            }
        }
    };

    /**
     * Turns a calibration message into a torque offset. A general success or CTF zero-offset
     * message yields a value, and falls back to 0 when its value field is missing. Any other id
     * yields no value and counts as failure. On failure the previous zeroCalibrationResult is
     * kept, not cleared.
     */
    private final AntPlusBikePowerPcc.ICalibrationMessageReceiver calibrationReceiver = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
        @Override
        public void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusBikePowerPcc.CalibrationMessage message) {
            if (message == null) {
                mLogger.e("<< PCC onNewCalibrationMessage calibrationMessage null");
                return;
            }
            Integer zeroCalibrationData = null;
            AntPlusBikePowerPcc.CalibrationId calibration_id = message.calibrationId;
            if (AntPlusBikePowerPcc.CalibrationId.GENERAL_CALIBRATION_SUCCESS == calibration_id) {
                if (message.calibrationData != null) {
                    zeroCalibrationData = message.calibrationData;
                    mLogger.i("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS data=" + zeroCalibrationData);
                } else {
                    mLogger.w("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS no calibrationData, using 0");
                    zeroCalibrationData = 0;
                }
            } else if (AntPlusBikePowerPcc.CalibrationId.CTF_ZERO_OFFSET == calibration_id) {
                if (message.ctfOffset != null) {
                    zeroCalibrationData = message.ctfOffset;
                    mLogger.i("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET data=" + zeroCalibrationData);
                } else {
                    mLogger.w("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET no ctfOffset, using 0");
                    zeroCalibrationData = 0;
                }
            } else {
                mLogger.e("<< PCC onNewCalibrationMessage FAILED", calibration_id);
            }

            synchronized (mShared) {
                boolean ok = zeroCalibrationData != null;
                if (ok) {
                    mShared.zeroCalibrationResult = new CalibrationResult(zeroCalibrationData);
                }

                // The outcome becomes the second completion signal of the current ManualZeroCmd.
                if (mShared.queue != null) {
                    CmdQueue.Cmd cmd = mShared.queue.getCmd();
                    if (cmd instanceof ManualZeroCmd) {
                        ((ManualZeroCmd) cmd).setManualZeroResult(ok);
                    } else {
                        mLogger.e("onNewCalibrationMessage unexpected cmd", cmd);
                    }
                } else {
                    mLogger.e("onNewCalibrationMessage queue null");
                }
            }
        }
    };

    /**
     * Passed to requestManualCalibration together with the other receivers; its measurement output
     * data is ignored.
     */
    private final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver measurementReceiver = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
        @Override
        public void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int dataType, int outputDataType, BigDecimal timestamp,
                                               BigDecimal measurementValue) {
        }
    };

    /**
     * A CopyOnWriteArraySet lets the posted runnables iterate while listeners are added or removed
     * from other threads, and it ignores a listener that is added twice.
     */
    @NonNull
    private Set<CrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<CrankLength.Listener>();

    /**
     * ordinal is used only to tell the log tags of instances apart.
     */
    public CPMCPA_Helper2(int ordinal, @NonNull Observer observer) {
        super(observer);
        mLogger = new Logger("CPMCPA_Helper2:" + ordinal);
    }

    @Override
    public void addListener(@NonNull CrankLength.Listener listener) {
        mCrankLengthListeners.add(listener);
    }

    @Override
    public Distance getCrankLength() {
        synchronized (mShared) {
            return mShared.crankLength;
        }
    }

    @Override
    protected void clearListeners() {
        mCrankLengthListeners.clear();
        mManualZeroCalibrationListeners.clear();
    }

    /**
     * Creates and starts the queue that all send methods need. A second connect without a
     * disconnect in between keeps the existing queue. Manual zero is advertised here because,
     * unlike crank length, it needs no earlier data from the sensor.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        synchronized (mShared) {
            if (mShared.queue != null) {
                mLogger.e("onDeviceConnected queue already exists");
            } else {
                mLogger.i("onDeviceConnected creating queue");
                mShared.queue = new CmdQueue("CPMCPA_Helper2");
                mShared.queue.start();
            }
            registerCapability(Capability.CapabilityType.ManualZeroCalibration);
        }
    }

    /**
     * Stops and drops the queue. After this, send calls return false, and late PCC callbacks find
     * no queue, so they are logged instead of delivered.
     */
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        synchronized (mShared) {
            if (mShared.queue != null) {
                mLogger.i("onDeviceNotConnected cleaning up queue");
                mShared.queue.stop();
                mShared.queue = null;
            }
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
    }

    @Override
    public void removeListener(@NonNull CrankLength.Listener listener) {
        mCrankLengthListeners.remove(listener);
    }

    /**
     * Returns true once the command is queued, not when the length arrives; the length reaches
     * listeners through onGetCrankLengthResponse.
     */
    @Override
    public boolean sendGetCrankLength() {
        synchronized (mShared) {
            if (mShared.queue != null) {
                mLogger.i(">> QUEUE sendGetCrankLength");
                mShared.queue.add(true, new GetCrankLengthCmd());
            } else {
                mLogger.e("sendGetCrankLength no queue");
                return false;
            }
            return true;
        }
    }

    /**
     * Checks run in this order: settable flag, range, then queue. A null flag means no crank
     * parameters have been received yet, so setting is refused until then. Example: 172.3 mm gives
     * round(344.6) = 345 half mm, which is inside 220..473, so 172.5 mm is sent; 100 mm gives 200
     * and is rejected.
     */
    @Override
    public boolean sendSetCrankLength(@NonNull Distance crankLength) {
        synchronized (mShared) {
            if (mShared.crankLengthSettable == null || !mShared.crankLengthSettable.booleanValue()) {
                mLogger.w("sendSetCrankLength not allowed");
                return false;
            }
            final double crankLengthMm = crankLength.asMm();
            long crankLengthStrHalfMm = Math.round(crankLengthMm * 2);
            if ((crankLengthStrHalfMm < CRANK_LENGTH_MIN_HALFMM) || (crankLengthStrHalfMm > CRANK_LENGTH_MAX_HALFMM)) {
                mLogger.e("sendSetCrankLength too big or too small", crankLengthMm);
                return false;
            }

            if (mShared.queue == null) {
                mLogger.e("sendSetCrankLength no queue");
                return false;
            }
            // Round
            double crankLengthMmRounded = crankLengthStrHalfMm / 2.0;
            mLogger.i("sendSetCrankLength", crankLengthMm, "fixed to", crankLengthMmRounded);
            // A multiple of 0.5 is exact as a double, so this BigDecimal holds exactly the rounded
            // value, such as 172.5.
            BigDecimal crankLengthSend = new BigDecimal(crankLengthMmRounded);
            mLogger.i(">> QUEUE sendSetCrankLength");
            mShared.queue.add(true, new SetCrankLengthCmd(crankLengthSend));
        }
        // true only means the command was queued; the device's answer comes later through
        // onSetCrankLengthResponse.
        return true;
    }

    /**
     * Returns null until the first crank-parameters message sets the flag.
     */
    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (mShared) {
            return mShared.crankLengthSettable;
        }
    }

    /**
     * Posts rather than calling listeners directly, so they run on the callback handler and not on
     * the thread holding mShared. Nothing is posted when there are no listeners.
     */
    private void notifySetCrankLengthSupported(final boolean crankLengthSettable) {
        mLogger.v("notifySetCrankLengthSupport", crankLengthSettable);
        if (!mCrankLengthListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankLength.Listener listener : mCrankLengthListeners) {
                        listener.onSetCrankLengthSupported(crankLengthSettable);
                    }
                }
            });
        }
    }

    /**
     * Completes only after two separate signals: the request-finished status and the
     * crank-parameters data. Either may arrive first. Each is stored in a nullable Boolean, and
     * checkComplete reports to the queue once both are non-null.
     */
    private class GetCrankLengthCmd extends CmdQueue.Cmd {

        @Nullable
        Boolean responseOk = null;

        @Nullable
        Boolean lengthReceived = null;

        GetCrankLengthCmd() {
            super(mCmdOwner, CmdType.GET_CRANK, null, 10000, 1);
        }

        synchronized void setCrankLengthResult(boolean lengthReceived) {
            this.lengthReceived = lengthReceived;
            checkComplete();
        }

        synchronized void setResponse(boolean responseOk) {
            this.responseOk = responseOk;
            checkComplete();
        }

        /**
         * Example: SUCCESS arrives first, so responseOk is true and lengthReceived is null, and
         * the method logs and returns. When the crank parameters arrive, lengthReceived becomes
         * true and the queue is told ok. A failed status with valid data still reports failure,
         * because all three conditions must hold.
         */
        synchronized void checkComplete() {
            synchronized (mShared) {
                if (mShared.queue == null) {
                    mLogger.e("GetCrankLengthCmd checkComplete queue null");
                    return;
                } else if (responseOk == null || lengthReceived == null) {
                    if (lengthReceived == null) {
                        mLogger.i("GetCrankLengthCmd checkComplete waiting on crank length");
                    } else {
                        mLogger.i("GetCrankLengthCmd checkComplete waiting on response");
                    }
                    return;
                }
                mLogger.i("GetCrankLengthCmd checkComplete both response and crank length received");
                boolean ok = responseOk.booleanValue() && lengthReceived.booleanValue() && mShared.crankLength != null;
                mShared.queue.onCmdRsp(mCmdOwner, CmdType.GET_CRANK, ok);
            }
        }

        /**
         * Called by the queue to issue the request. Both receivers are passed so that both
         * completion signals come back to this command. A missing PCC or a refused request returns
         * SEND_FAIL_DONE.
         */
        @NonNull
        @Override
        public CmdQueue.CmdSendResult sendReq() {
            long timeStart = TimePeriod.upTimeMs();
            synchronized (mShared) {
                final boolean sent;
                if (mShared.pcc != null) {
                    mLogger.i(">> PCC requestCrankParameters in GetCrankLengthCmd sendReq");
                    sent = mShared.pcc.requestCrankParameters(requestFinishedReceiver, crankParametersReceiver);
                    mLogger.ie(sent, "GetCrankLengthCmd sendReq requestCrankParameters", ToString.ok(sent), "took",
                            TimePeriod.upTimeElapsedMs(timeStart), "ms");
                } else {
                    mLogger.e("GetCrankLengthCmd sendReq no pcc");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
                return sent ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
            }
        }

        /**
         * On failure no length is passed to listeners, even if one is stored.
         */
        @Override
        protected void onCmdFail() {
            mLogger.e("<< QUEUE GetCrankLengthCmd onCmdFail");
            notifyResponse(false, null);
        }

        /**
         * Reads the stored length under the lock, so listeners get the value the crank-parameters
         * receiver set.
         */
        @Override
        protected void onCmdRspOk(Object object) {
            mLogger.i("<< QUEUE GetCrankLengthCmd onCmdRspOk");
            synchronized (mShared) {
                notifyResponse(true, mShared.crankLength);
            }
        }

        /**
         * response and crankLength are captured as finals, so the posted runnable reports the
         * values as they are now, not as they may be when it runs.
         */
        void notifyResponse(final boolean response, final @Nullable Distance crankLength) {
            mLogger.ie(response, "notifyGetCrankLengthResponse", ToString.ok(response), crankLength);
            if (!mCrankLengthListeners.isEmpty()) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CrankLength.Listener listener : mCrankLengthListeners) {
                            listener.onGetCrankLengthResponse(response, crankLength);
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike the get and manual-zero commands, a single request-finished signal decides the
     * outcome, because requestSetCrankParameters is given no data receiver.
     */
    private class SetCrankLengthCmd extends CmdQueue.Cmd {
        @NonNull
        private final BigDecimal crankLength;

        SetCrankLengthCmd(@NonNull BigDecimal crankLength) {
            super(mCmdOwner, CmdType.SET_CRANK, null, 10000, 3);
            this.crankLength = crankLength;
        }

        /**
         * Forwards the finish status straight to the queue; if a disconnect has dropped the queue,
         * the status is only logged.
         */
        synchronized void onRequestFinished(boolean ok) {
            synchronized (mShared) {
                if (mShared.queue == null) {
                    mLogger.e("SetCrankLengthCmd onRequestFinished queue null");
                    return;
                }
                mLogger.i("SetCrankLengthCmd onRequestFinished");
                mShared.queue.onCmdRsp(mCmdOwner, CmdType.SET_CRANK, ok);
            }
        }

        /**
         * Always requests a manual crank length setting with the rounded value chosen in
         * sendSetCrankLength.
         */
        @NonNull
        @Override
        public CmdQueue.CmdSendResult sendReq() {
            synchronized (mShared) {
                if (mShared.pcc == null) {
                    mLogger.e("SetCrankLengthCmd sendReq pcc null");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
                long timeStart = TimePeriod.upTimeMs();
                mLogger.i(">> PCC requestSetCrankParameters in SetCrankLengthCmd sendReq");
                boolean ok = mShared.pcc.requestSetCrankParameters(AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH, crankLength, requestFinishedReceiver);
                mLogger.ie(ok, "SetCrankLengthCmd sendReq requestSetCrankParameters", ToString.ok(ok), "took",
                        TimePeriod.upTimeElapsedMs(timeStart), "ms");
                return ok ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
            }
        }

        /**
         * On failure listeners receive the previously stored length, which this command left
         * unchanged.
         */
        @Override
        protected void onCmdFail() {
            mLogger.e("<< QUEUE sendSetCrankLength onCmdFail");
            synchronized (mShared) {
                notifyResponse(false, mShared.crankLength);
            }
        }

        /**
         * Stores the sent value so getCrankLength returns it without a new crank-parameters read.
         */
        @Override
        protected void onCmdRspOk(Object object) {
            mLogger.i("<< QUEUE sendSetCrankLength onCmdRspOk");
            synchronized (mShared) {
                // Crank length take effect immediately!
                mShared.crankLength = Distance.fromMm(crankLength.doubleValue());
                notifyResponse(true, mShared.crankLength);
            }
        }

        void notifyResponse(final boolean response, final @Nullable Distance crankLength) {
            mLogger.ie(response, "notifySetCrankLengthResponse", crankLength);
            if (!mCrankLengthListeners.isEmpty()) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CrankLength.Listener listener : mCrankLengthListeners) {
                            listener.onSetCrankLengthResponse(response, crankLength);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void addListener(@NonNull com.ralrevio.connector.capabilities.ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull com.ralrevio.connector.capabilities.ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.remove(listener);
    }

    /**
     * Only the torque offset carries data; strain ticks and temperature return -1 whatever the
     * calibration was.
     */
    private static class CalibrationResult implements ManualZeroCalibrationResult {
        private final int calibrationData;

        public CalibrationResult(int calibrationData) {
            super();
            this.calibrationData = calibrationData;
        }

        @Override
        public int getStrainTicks() {
            return -1;
        }

        @Override
        public int getTemperatureDegC() {
            return -1;
        }

        @Override
        public int getTorqueOffset() {
            return calibrationData;
        }

        @Override
        public String toString() {
            return "MyManualZeroCalibrationResult [mCalibrationData=" + calibrationData + "]";
        }
    }

    /**
     * Like sendGetCrankLength, returns true once queued; the calibration outcome arrives through
     * onManualZeroCalibrationResult.
     */
    @Override
    public boolean sendStartManualZeroCalibration() {
        synchronized (mShared) {
            if (mShared.queue != null) {
                mLogger.i(">> QUEUE sendStartManualZeroCalibration");
                mShared.queue.add(true, new ManualZeroCmd());
            } else {
                mLogger.e("sendStartManualZeroCalibration no queue");
                return false;
            }
            return true;
        }
    }

    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        synchronized (mShared) {
            return mShared.zeroCalibrationResult;
        }
    }

    /**
     * Uses the same two-signal pattern as GetCrankLengthCmd, with the calibration message in place
     * of the crank parameters.
     */
    private class ManualZeroCmd extends CmdQueue.Cmd {

        @Nullable
        Boolean responseOk = null;

        @Nullable
        Boolean zeroResult = null;

        ManualZeroCmd() {
            super(mCmdOwner, CmdType.MAN_ZERO, null, 10000, 1);
        }

        synchronized void setManualZeroResult(boolean zeroResult) {
            this.zeroResult = zeroResult;
            checkComplete();
        }

        synchronized void setResponse(boolean responseOk) {
            this.responseOk = responseOk;
            checkComplete();
        }

        /**
         * Success needs all three: a SUCCESS finish status, a calibration message that produced a
         * value, and a stored result. Example: a calibration message with an unexpected id sets
         * zeroResult to false, so the command fails even after SUCCESS.
         */
        synchronized void checkComplete() {
            synchronized (mShared) {
                if (mShared.queue == null) {
                    mLogger.e("ManualZeroCmd checkComplete queue null");
                    return;
                } else if (responseOk == null || zeroResult == null) {
                    if (zeroResult == null) {
                        mLogger.i("ManualZeroCmd checkComplete waiting on manual zero result");
                    } else {
                        mLogger.i("ManualZeroCmd checkComplete waiting on response");
                    }
                    return;
                }
                mLogger.i("ManualZeroCmd checkComplete both response and manual zero result received");
                boolean ok = responseOk.booleanValue() && zeroResult.booleanValue() && mShared.zeroCalibrationResult != null;
                mShared.queue.onCmdRsp(mCmdOwner, CmdType.MAN_ZERO, ok);
            }
        }

        /**
         * Passes the shared finish receiver, the calibration receiver and the measurement
         * receiver, so both completion signals return to this command. A missing PCC or a refused
         * request returns SEND_FAIL_DONE.
         */
        @NonNull
        @Override
        public CmdQueue.CmdSendResult sendReq() {
            long timeStart = TimePeriod.upTimeMs();
            synchronized (mShared) {
                if (mShared.pcc == null) {
                    mLogger.e("ManualZeroCmd sendReq no pcc");
                    return CmdQueue.CmdSendResult.SEND_FAIL_DONE;
                }
                mLogger.i(">> PCC requestManualCalibration in ManualZeroCmd sendReq");
                boolean sent = mShared.pcc.requestManualCalibration(requestFinishedReceiver, calibrationReceiver, measurementReceiver);
                mLogger.ie(sent, "ManualZeroCmd sendReq requestManualCalibration", ToString.ok(sent), "took",
                        TimePeriod.upTimeElapsedMs(timeStart), "ms");
                return sent ? CmdQueue.CmdSendResult.SENT_OK : CmdQueue.CmdSendResult.SEND_FAIL_DONE;
            }
        }

        /**
         * Reads zeroCalibrationResult without taking the lock; on failure the result may be from
         * an earlier calibration, or null if none succeeded.
         */
        @Override
        protected void onCmdFail() {
            mLogger.e("<< QUEUE ManualZeroCmd onCmdFail");
            notifyResult(false, mShared.zeroCalibrationResult);
        }

        @Override
        protected void onCmdRspOk(Object object) {
            // Reads the result under the lock, so listeners get the value the calibration receiver
            // stored for this run.
            mLogger.i("<< QUEUE ManualZeroCmd onCmdRspOk");
            synchronized (mShared) {
                notifyResult(true, mShared.zeroCalibrationResult);
            }
        }

        void notifyResult(final boolean ok, final @Nullable ManualZeroCalibrationResult result) {
            mLogger.ie(ok, "notifyManualZeroCalibrationResult", result);
            if (!mManualZeroCalibrationListeners.isEmpty()) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                            listener.onManualZeroCalibrationResult(ok, result);
                        }
                    }
                });
            }
        }
    }

    /**
     * The PCC may be replaced or cleared at any time; commands read it under the lock when they
     * are sent, so a null PCC makes the next sendReq fail.
     */
    public void setAntPlusBikePowerPcc(@Nullable AntPlusBikePowerPcc pcc) {
        mLogger.i("setAntPlusBikePowerPcc", pcc);
        synchronized (mShared) {
            mShared.pcc = pcc;
        }
    }

    /**
     * Acts only on the first call. If no crank length is known yet, it schedules a get 2000 ms
     * later through the callback handler. The flag is set either way, so later measurements
     * schedule nothing, even if the length is still unknown.
     */
    public void setCrankPowerMeasurementReceived() {
        synchronized (mShared) {
            if (!mShared.measurementReceived) {
                if (mShared.crankLength == null) {
                    mLogger.i(">> HANDLER sendGetCrankLength in setCrankMeasurementReceived");
                    mCallbackHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLogger.i("<< HANDLER sendGetCrankLength in setCrankMeasurementReceived");
                            // Runs outside the lock. If the device disconnected during the delay,
                            // this call finds no queue and returns false.
                            sendGetCrankLength();
                        }
                    }, 2000);
                } else {
                    mLogger.i("setCrankMeasurementReceived crankLength already known");
                }
                mShared.measurementReceived = true;
            }
        }
    }

    /**
     * Uses CopyOnWriteArraySet for the same reasons as the crank length listeners: safe iteration
     * in posted runnables and no duplicates.
     */
    @NonNull
    private Set<com.ralrevio.connector.capabilities.ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<ManualZeroCalibration.Listener>();

    /**
     * Everything guarded by mShared. Access it only while holding the mShared lock. The one exception
     * is ManualZeroCmd.onCmdFail, which runs under the command queue's lock and so must not take
     * mShared: it reads zeroCalibrationResult, which is volatile for that.
     */
    private static class SharedState {
        /**
         * Null means unknown. Only the crank-parameters receiver sets it, and sendSetCrankLength
         * refuses while it is null or false.
         */
        @Nullable
        Boolean crankLengthSettable = null;
        @Nullable
        Distance crankLength;

        @Nullable
        volatile ManualZeroCalibrationResult zeroCalibrationResult;

        @Nullable
        CmdQueue queue;

        @Nullable
        AntPlusBikePowerPcc pcc = null;

        /**
         * Makes setCrankPowerMeasurementReceived schedule its delayed get at most once, since
         * nothing in this class resets it.
         */
        boolean measurementReceived = false;
    }
}

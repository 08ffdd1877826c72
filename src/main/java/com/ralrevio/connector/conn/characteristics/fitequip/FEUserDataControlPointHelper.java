/*
 * Drives a fitness-equipment user-data control point as a small state machine: public requests,
 * incoming packets, disconnects and poller ticks all become HelperEvent values handed to the
 * current State while the stateHolder lock is held. From Ready, a request writes its first packet
 * and moves to the matching busy state only if that write succeeded. Each busy state returns to
 * Ready on its final response, a disconnect or a poll-count timeout, and most also return on their
 * own cancel. An item upload sends its data in chunks of at most 18 bytes, writing each chunk only
 * after the device acknowledges the previous one by sequence number, and ends with a finish
 * request. Results and progress reach listeners through Runnables posted to mCallbackHandler, so
 * listener callbacks run outside the lock.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Weight;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.log.ToString;
import com.ralrevio.common.threading.Poller;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEUserDataControlPoint;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPE_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_ItemUploadPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_Packet;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_RequestSupportedWorkoutPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UploadIssuesPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCPR_UserDataInputPacket;
import com.ralrevio.connector.packets.gymconn.udcp.GCUDCP_Packet;
import com.ralrevio.connector.util.gymconn.GymConnUserData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class FEUserDataControlPointHelper extends ControlPointHelper implements FEUserDataControlPoint {
    
    /**
     * Shared reply for events that are either accepted or ignored; it is the same constant as
     * FEResult.SUCCESS, so a caller cannot tell an ignored event from an accepted one by the
     * result.
     */
    @NonNull
    private static final FEResult successResult = FEResult.SUCCESS;
    
    @NonNull
    private final Logger logger = new Logger("FEUserDataControlPointHelper");
    
    /**
     * Holds the current State and the transaction counter, and is the monitor that every event
     * dispatch, setState and nextSequence synchronize on, so only one event is handled at a time
     * and a state change cannot interleave with another event.
     */
    @NonNull
    private final StateHolder stateHolder = new StateHolder();
    
    /**
     * Copy-on-write set: a listener added twice is held once, and each posted notification
     * iterates a snapshot, so adding or removing a listener from inside a callback does not
     * disturb the loop in progress.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    
    /**
     * Runs only while a busy state is current, because setState stops it in Ready and restarts it
     * otherwise; each tick hands the poll count to the state, which uses it for timeouts and,
     * during an upload, for periodic status requests.
     */
    @NonNull
    private final Poller poller = new Poller(1000, "FEUserDataControlPointHelper") {
        
        @Override
        protected void onPoll() {
            synchronized (stateHolder) {
                long pollCountSec = poller.getPollCountSec();
                
                // Verbose log only on counts divisible by 5, such as 5, 10 and 15, so the log
                // stays quiet while every tick still reaches the state.
                if ((pollCountSec % 5) == 0) {
                    logger.v("onPoll");
                }
                
                // The result is dropped here; a poll that reaches Ready is logged as unexpected
                // and has no other effect.
                stateHolder.state.handleEvent(HelperEvent.poll, pollCountSec);
            }
        }
    };
    
    public FEUserDataControlPointHelper(@NonNull ControlPointHelper.Observer observer,
            @NonNull BTLECharacteristic.Type type) {
        super(observer, type);
        // StateHolder already starts in Ready, but going through setState also stops the poller
        // and sets the logger prefix to the state's name.
        setState(new ReadyState());
    }
    
    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }
    
    @Override
    public void cancelGetIssues() {
        logger.i("cancelGetAllIssues");
        
        // The handler's result is dropped; only GettingIssuesState acts on this cancel, and every
        // other state ignores it.
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(HelperEvent.get_issues_cancel);
        }
    }
    
    @Override
    public void cancelSendUploadItem() {
        logger.i("cancelUploadItem");
        
        // Only UploadingItemState acts on this cancel; GettingIssuesState has no case for it and
        // logs it as unexpected, and the other states ignore it.
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(HelperEvent.send_item_cancel);
        }
    }
    
    @Override
    public void cancelSendUserData() {
        logger.i("cancelUserDataUpload");
        
        // Only SendingUserDataState acts on this, returning to Ready without writing anything to
        // the device or notifying listeners.
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(HelperEvent.send_user_data_cancel);
        }
    }
    
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Maps each response or event packet type to a HelperEvent and passes the packet itself as
        // args[0], which the state casts back to the concrete packet class; packet types not
        // listed here are dropped.
        Packet.Type type = packet.getType();
        
        switch (type) {
            case GCUDCPR_UserDataInputPacket: {
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(HelperEvent.send_user_data_rsp, packet);
                }
                
                break;
            }
            case GCUDCPR_RequestSupportedWorkoutPacket: {
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(HelperEvent.get_supported_workouts_rsp, packet);
                }
                break;
            }
            case GCUDCPE_UserInfoInEffectPacket: {
                // User-info-in-effect events bypass both the state machine and the lock, so
                // listeners hear of them in any state, including Ready.
                notifyUserDataInEffect();
                break;
            }
            case GCUDCPE_UploadIssuesPacket: {
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(HelperEvent.get_issues_rsp, packet);
                }
                
                break;
            }
            case GCUDCPR_ItemUploadPacket: {
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(HelperEvent.send_item_rsp, packet);
                }
                
                break;
            }
            case GCUDCPE_ItemUploadPacket: {
                synchronized (stateHolder) {
                    stateHolder.state.handleEvent(HelperEvent.send_item_event, packet);
                }
                
                break;
            }
            default:
                break;
        }
        
    }
    
    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }
    
    @Override
    @NonNull
    public FEResult sendGetIssues() {
        logger.i("sendGetIssues");
        
        synchronized (stateHolder) {
            // Returns the state's verdict directly: SUCCESS once the request is written from
            // Ready, UNABLE_TO_SEND if that write fails, BUSY in most busy states, and FAILED
            // while already getting issues, since that state has no case for this request.
            return stateHolder.state.handleEvent(HelperEvent.get_issues_req);
        }
    }
    
    @Override
    @NonNull
    public FEResult sendGetSupportedWorkouts() {
        logger.i("sendGetSupportedWorkouts");
        
        synchronized (stateHolder) {
            // Follows the same result pattern as sendGetIssues; GettingIssuesState has no case for
            // this request and answers FAILED rather than BUSY.
            return stateHolder.state.handleEvent(HelperEvent.get_supported_workouts_req);
        }
    }
    
    @Override
    @NonNull
    public FEResult sendUserData(@Nullable Weight weight, @Nullable Integer age,
            @Nullable GymConnUserData.FEGender gender, @Nullable String name) {
        logger.i("sendUserData", weight, age, gender, name);
        
        synchronized (stateHolder) {
            // The four values travel as args[0] to args[3] in this order, and ReadyState casts
            // them back by position, so both places must keep the same order; any of them may be
            // null.
            return stateHolder.state.handleEvent(HelperEvent.send_user_data_req, weight, age, gender,
                    name);
        }
    }
    
    @Override
    @NonNull
    public FEResult sendUploadItem(@NonNull FEUploadItem uploadItem) {
        logger.i("sendUploadItem", uploadItem);
        
        synchronized (stateHolder) {
            // The item travels as args[0]; GettingIssuesState has no case for this request and
            // answers FAILED, while the other busy states answer BUSY.
            return stateHolder.state.handleEvent(HelperEvent.send_item_req, uploadItem);
        }
    }
    
    @Override
    protected void clearListeners() {
        listeners.clear();
    }
    
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        
        // Advertises the user-data control point capability once the base class has handled the
        // connection.
        registerCapability(Capability.CapabilityType.FEUserDataControlPoint);
    }
    
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        
        // Turns the loss into on_app_disconnect, so a busy state reports DEVICE_CONNECTION_LOST to
        // listeners and returns to Ready; Ready ignores it.
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(HelperEvent.on_app_disconnect);
        }
    }
    
    /**********************************************************************************************
     * Notify
     *********************************************************************************************/
    
    private void notifyGetIssuesProgress(final int progress) {
        // Here progress is the number of issues collected so far, not a percentage, so unlike
        // upload progress it has no 0..100 check.
        logger.i("notifyGetIssuesProgress", progress);
        
        // Skips the post when nobody is listening; the set is read again when the Runnable runs,
        // so a listener added in between is also called.
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onGetIssuesProgress(progress);
                    }
                }
            });
        }
    }
    
    private void notifyGetIssuesResult(@NonNull final FEResult result,
            @NonNull final Collection<FEUploadItemIssue> issues) {
        // issues is the state's own collection, passed without copying; every caller leaves the
        // state right after this call, so no further items are added while listeners read it.
        logger.i("notifyGetIssuesResult", result, issues.size());
        
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onGetIssuesResult(result, issues);
                    }
                }
            });
        }
    }
    
    private void notifyGetSupportedWorkouts(@NonNull final FEResult result,
            @Nullable final FEVendor vendor, @Nullable final List<Integer> supportedWorkouts) {
        // vendor and supportedWorkouts are null for every result except SUCCESS.
        logger.i("notifyGetSupportedWorkouts", result, vendor);
        
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onGetSupportedWorkoutsResult(result, vendor, supportedWorkouts);
                    }
                }
            });
        }
    }
    
    private void notifySendUploadItemResult(@NonNull final FEResult result,
            @NonNull final FEUploadItem uploadItem) {
        // Listeners can receive this more than once for one upload, because the UPLOAD_ERROR and
        // UPLOAD_PROCESSING_FINISHED events call it without leaving UploadingItemState.
        logger.i("notifySendUploadItemResult", result, uploadItem);
        
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onSendUploadItemResult(result, uploadItem);
                    }
                }
            });
        }
    }
    
    private void notifySendUploadItemProgress(final int progress) {
        // Values outside 0..100 are logged and dropped rather than clamped, so a reported 150
        // never reaches listeners.
        if ((progress < 0) || (progress > 100)) {
            logger.e("notifySendUploadItemProgress invalid progressPercent", progress);
            return;
        }
        
        // Logged at verbose level because this runs on every acknowledged chunk and on every
        // status reply.
        logger.v("notifySendUploadItemProgress", progress);
        
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onSendUploadItemProgress(progress);
                    }
                }
            });
        }
    }
    
    private void notifySendUserDataResult(@NonNull final FEResult result) {
        logger.i("notifySendUserDataResult", result);
        
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onSendUserDataResult(result);
                    }
                }
            });
        }
    }
    
    private void notifyUserDataInEffect() {
        logger.i("notifyUserDataInEffect");
        
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onUserDataInEffect();
                    }
                }
            });
        }
    }
    
    /**********************************************************************************************
     * Send
     *********************************************************************************************/
    
    private boolean sendBeginUploadReq(@NonNull FEUploadItem uploadItem) {
        // Each sender encodes one request and writes it; the boolean reflects only
        // executeWriteCommand's success, and the device's answer arrives later through
        // processPacket.
        logger.i("sendBeginUploadReq", uploadItem);
        
        byte[] packet = GCUDCPR_ItemUploadPacket.encodeBeginUploadReq(uploadItem);
        // Upload and issue requests carry a transaction number from nextSequence; the
        // supported-workout and user-data writes below use the overload without one.
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextSequence())
                .success();
    }
    
    private boolean sendCancelGetAllIssuesReq() {
        logger.i("sendCancelGetAllIssuesReq");
        
        // The cancel request encodes to a single byte, wrapped here in a one-element array.
        byte[] packet = {GCUDCPR_UploadIssuesPacket.encodeCancelReq()};
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_UploadIssuesPacket, nextSequence())
                .success();
    }
    
    private boolean sendCancelUploadItemReq() {
        logger.i("sendCancelUploadItemReq");
        
        byte[] packet = {GCUDCPR_ItemUploadPacket.encodeCancelReq()};
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextSequence())
                .success();
    }
    
    private boolean sendFinishMessage(@NonNull FEUploadItem uploadItem) {
        logger.i("sendFinishMessage");
        
        // Built from the whole item and written once every data byte has been acknowledged.
        byte[] packet = GCUDCPR_ItemUploadPacket.encodeFinishUploadReq(uploadItem);
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextSequence())
                .success();
    }
    
    private boolean sendGetAllIssuesReq() {
        logger.i("sendGetAllIssuesReq");
        
        byte[] packet = GCUDCPR_UploadIssuesPacket.encodeGetAllIssuesReq();
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_UploadIssuesPacket, nextSequence())
                .success();
    }
    
    private boolean sendGetSupportedWorkoutsReq() {
        logger.i("sendGetSupportedWorkoutsReq");
        
        // Written without a transaction number, unlike the upload and issue requests.
        byte[] packet = {GCUDCPR_RequestSupportedWorkoutPacket.encodeReq()};
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_RequestSupportedWorkoutPacket)
                .success();
    }
    
    private boolean sendGetUploadProcessingStatus() {
        logger.i("sendGetUploadProcessingStatus");
        
        // Requested on every third poll count during an upload; the reply comes back as a
        // REQUEST_UPLOAD_PROCESSING_STATUS response and feeds upload progress.
        byte[] packet = {GCUDCPR_ItemUploadPacket.encodeGetUploadProcessingStatusReq()};
        return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextSequence())
                .success();
    }
    
    private boolean sendUserDataReq(@Nullable Weight weight, @Nullable Integer age,
            @Nullable GymConnUserData.FEGender gender, @Nullable String name) {
        // The encoder may split the user data into several packets; they are written in order, and
        // the first failed write stops the loop with the earlier packets already sent.
        Array<byte[]> packets = GCUDCPR_UserDataInputPacket.encodeRequest(weight, age, gender, name);
        
        // An empty encoding counts as a send failure, so ReadyState stays where it is and returns
        // UNABLE_TO_SEND.
        if (packets.isEmpty()) {
            logger.e("sendUserDataReq no packets");
            return false;
        }
        
        for (byte[] packet : packets) {
            if (!executeWriteCommand(packet, Packet.Type.GCUDCPR_UserDataInputPacket).success()) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Single mutable slot for the current State plus the transaction counter; both are read and
     * written only while synchronized on this object.
     */
    private class StateHolder {
        
        @NonNull
        State state = new ReadyState();
        
        /**
         * Backing value for nextSequence, which cycles it through 0..1000.
         */
        int transactionCounter = 0;
    }
    
    /**
     * Base of the per-mode handlers: each subclass's handleEvent decides, for each HelperEvent,
     * whether to ignore it, reject it as busy, flag it as unexpected, or act on it and possibly
     * call setState. args carries the event's payload: the poll count for poll, the packet for
     * responses and the request parameters for requests.
     */
    private abstract class State {
        
        @NonNull
        abstract FEResult handleEvent(@NonNull HelperEvent event, Object... args);
        
        /***
         * @return true if in a state that allows new requests
         */
        boolean isIdle() {
            // Only ReadyState overrides this to true, which is what makes setState stop the
            // poller.
            return false;
        }
        
        @NonNull
        protected FEResult ignoreEvent(@NonNull HelperEvent event) {
            // Ignored events still report SUCCESS to the caller.
            logger.v("handleEvent", event, "ignored");
            return successResult;
        }
        
        @NonNull
        protected FEResult rejectBusy(@NonNull HelperEvent event) {
            logger.w("handleEvent", event, "busy");
            return FEResult.BUSY;
        }
        
        @NonNull
        protected FEResult unexpectedEvent(@NonNull HelperEvent event) {
            // Returns FAILED and logs an error; for callers that discard the result, such as
            // onPoll, the cancel methods and processPacket, only the log remains.
            logger.e("handleEvent", event, "unexpected");
            return FEResult.FAILED;
        }
        
        @NonNull
        public abstract String toString();
    }
    
    /**
     * Replaces the current state, renames the logger prefix and starts or stops the poller to
     * match; it is called from inside handleEvent while the lock is already held, which Java's
     * reentrant monitors allow.
     */
    private void setState(@NonNull State state) {
        synchronized (stateHolder) {
            logger.i("setState", stateHolder.state, "to", state);
            
            stateHolder.state = state;
            logger.setPrefix(state.toString());
            
            // Every busy state leaves only to Ready, so the poller is stopped between operations
            // and restarted when the next request leaves Ready.
            if (state.isIdle()) {
                poller.stop();
            } else {
                poller.restart();
            }
        }
    }
    
    /**
     * Yields 0, 1, ..., 1000 and then 0 again: at 1000 the check fails, 1000 is returned and the
     * counter becomes 1001, which the next call resets to 0 before returning it.
     */
    private int nextSequence() {
        synchronized (stateHolder) {
            if (stateHolder.transactionCounter > 1_000) {
                stateHolder.transactionCounter = 0;
            }
            return stateHolder.transactionCounter++;
        }
    }
    
    /**
     * The only idle state; it accepts the four request events, writes the first packet, and
     * changes state only if that write succeeded, so a failed write leaves it in Ready with
     * UNABLE_TO_SEND.
     */
    private class ReadyState extends State {
        
        @Override
        boolean isIdle() {
            return true;
        }
        
        @Override
        @NonNull
        public String toString() {
            return "Ready";
        }
        
        @SuppressWarnings("unchecked")
        @Override
        @NonNull
        FEResult handleEvent(@NonNull HelperEvent event, Object... args) {
            switch (event) {
                
                // Ignore cancel messages
                case get_issues_cancel:
                case send_item_cancel:
                case send_user_data_cancel:
                    return ignoreEvent(event);
                
                // Ignore stay here
                case on_app_disconnect:
                    // A disconnect with nothing outstanding needs no listener callback.
                    return ignoreEvent(event);
                
                // These are just wrong
                case poll:
                case get_issues_rsp:
                case send_item_event:
                case send_item_rsp:
                case send_user_data_rsp:
                case get_supported_workouts_rsp:
                    // Nothing is outstanding in Ready, so a reply or tick here has no request to
                    // match; processPacket and onPoll drop the FAILED result, leaving only the
                    // log.
                    return unexpectedEvent(event);
                
                case get_supported_workouts_req: {
                    boolean ok = sendGetSupportedWorkoutsReq();
                    
                    if (ok) {
                        logger.i("handleEvent", event, "sendGetSupportedWorkoutsReq OK");
                        setState(new GettingSupportedWorkoutsState());
                        return FEResult.SUCCESS;
                    } else {
                        logger.e("handleEvent", event, "sendGetSupportedWorkoutsReq FAILED");
                        return FEResult.UNABLE_TO_SEND;
                    }
                }
                
                case send_user_data_req: {
                    // Positions match the argument order in sendUserData: weight, age, gender,
                    // name.
                    Weight weight = (Weight) args[0];
                    Integer age = (Integer) args[1];
                    GymConnUserData.FEGender gender = (GymConnUserData.FEGender) args[2];
                    String name = (String) args[3];
                    
                    if (sendUserDataReq(weight, age, gender, name)) {
                        setState(new SendingUserDataState());
                        return FEResult.SUCCESS;
                    } else {
                        return FEResult.UNABLE_TO_SEND;
                    }
                }
                
                case get_issues_req: {
                    boolean ok = sendGetAllIssuesReq();
                    
                    if (ok) {
                        logger.i("handleEvent", event, "sendGetAllIssuesReq OK");
                        setState(new GettingIssuesState());
                        return FEResult.SUCCESS;
                    } else {
                        logger.e("handleEvent", event, "sendGetAllIssuesReq FAILED");
                        return FEResult.UNABLE_TO_SEND;
                    }
                }
                
                case send_item_req: {
                    FEUploadItem uploadItem = (FEUploadItem) args[0];
                    // Java assertions are off unless enabled, so by default this check does not
                    // stop a null item.
                    assert uploadItem != null;
                    
                    if (sendBeginUploadReq(uploadItem)) {
                        logger.i("sendUploadItem sendItemUploadPacket OK");
                        // Each upload gets a fresh UploadingItemState, so the chunk sequence,
                        // chunk length and byte count all start at 0.
                        setState(new UploadingItemState(uploadItem));
                        return FEResult.SUCCESS;
                    } else {
                        logger.e("sendUploadItem sendItemUploadPacket FAILED");
                        return FEResult.UNABLE_TO_SEND;
                    }
                }
            }
            // Every current HelperEvent has a case above, so this tail runs only for an event
            // value that has no case here.
            Logger.assert_(event.name());
            return unexpectedEvent(event);
        }
    }
    
    /**
     * Waits for the single supported-workouts response; all cancels are ignored here, so only that
     * response, a disconnect or a timeout ends this state.
     */
    private class GettingSupportedWorkoutsState extends State {
        
        @Override
        @NonNull
        public String toString() {
            return "GettingSupportedWorkouts";
        }
        
        @SuppressWarnings("unchecked")
        @Override
        @NonNull
        FEResult handleEvent(@NonNull HelperEvent event, Object... args) {
            switch (event) {
                
                // Ignore cancel messages
                case get_issues_cancel:
                case send_item_cancel:
                case send_user_data_cancel:
                    return ignoreEvent(event);
                
                // Connection lost, back to ready
                case on_app_disconnect:
                    notifyGetSupportedWorkouts(FEResult.DEVICE_CONNECTION_LOST, null, null);
                    setState(new ReadyState());
                    return successResult;
                
                // These messages are wrong NOW
                case get_issues_rsp:
                case send_item_event:
                case send_item_rsp:
                case send_user_data_rsp:
                    return unexpectedEvent(event);
                
                // We are busy
                case get_supported_workouts_req:
                case get_issues_req:
                case send_item_req:
                case send_user_data_req: {
                    return rejectBusy(event);
                }
                
                case get_supported_workouts_rsp: {
                    // The packet arrives as args[0] from processPacket.
                    GCUDCPR_RequestSupportedWorkoutPacket rsp = (GCUDCPR_RequestSupportedWorkoutPacket) args[0];
                    assert rsp != null;
                    
                    // A non-success response code still ends the request, reported as FAILED with
                    // no vendor and no list.
                    if (rsp.getRspCode().success()) {
                        notifyGetSupportedWorkouts(FEResult.SUCCESS, rsp.getVendor(), rsp.getSupportedWorkouts());
                    } else {
                        notifyGetSupportedWorkouts(FEResult.FAILED, null, null);
                    }
                    
                    setState(new ReadyState());
                    return successResult;
                }
                
                case poll: {
                    // args[0] is the poll count passed by onPoll, boxed as a Long and unboxed
                    // here.
                    long pollCountSec = (long) args[0];
                    
                    // Times out once the count passes 12, for example on count 13; smaller counts
                    // just return.
                    if (pollCountSec > 12) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        notifyGetSupportedWorkouts(FEResult.TIMEOUT, null, null);
                        setState(new ReadyState());
                    }
                    return successResult;
                }
            }
            Logger.assert_(event.name());
            return unexpectedEvent(event);
        }
    }
    
    /**
     * Waits for the single user-data response after every encoded packet has been written; the
     * first send_user_data_rsp ends the exchange whatever its finish code.
     */
    private class SendingUserDataState extends State {
        @Override
        @NonNull
        public String toString() {
            return "SendingUserData";
        }
        
        @SuppressWarnings("unchecked")
        @Override
        @NonNull
        FEResult handleEvent(@NonNull HelperEvent event, Object... args) {
            switch (event) {
                
                // Ignore cancel messages
                case get_issues_cancel:
                case send_item_cancel:
                    return ignoreEvent(event);
                
                // User asked us to stop...
                case send_user_data_cancel: {
                    // The cancel writes nothing to the device and notifies no listener; a response
                    // arriving afterwards reaches Ready and is flagged as unexpected.
                    logger.w("handleEvent", event, "go to ready");
                    setState(new ReadyState());
                    return successResult;
                }
                
                // Connection lost, back to ready
                case on_app_disconnect:
                    notifySendUserDataResult(FEResult.DEVICE_CONNECTION_LOST);
                    setState(new ReadyState());
                    return successResult;
                
                // These messages are wrong NOW
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_item_event:
                case send_item_rsp:
                    return unexpectedEvent(event);
                
                // We are busy
                case get_supported_workouts_req:
                case get_issues_req:
                case send_item_req:
                case send_user_data_req: {
                    return rejectBusy(event);
                }
                
                case send_user_data_rsp: {
                    GCUDCPR_UserDataInputPacket packet = (GCUDCPR_UserDataInputPacket) args[0];
                    assert packet != null;
                    
                    // BAD_CHECKSUM and NONE both surface as FAILED, so listeners cannot tell them
                    // apart; the state returns to Ready after any of these codes.
                    switch (packet.getFinishCode()) {
                        case SUCCESS: {
                            notifySendUserDataResult(FEResult.SUCCESS);
                            break;
                        }
                        
                        case BAD_CHECKSUM: {
                            notifySendUserDataResult(FEResult.FAILED);
                            break;
                        }
                        
                        case REJECTED: {
                            notifySendUserDataResult(FEResult.REJECTED);
                            break;
                        }
                        
                        case NONE: {
                            notifySendUserDataResult(FEResult.FAILED);
                            break;
                        }
                    }
                    
                    setState(new ReadyState());
                    return successResult;
                }
                
                case poll: {
                    long pollCountSec = (long) args[0];
                    
                    // This is the shortest timeout among the busy states: the count must pass 3,
                    // for example on count 4.
                    if (pollCountSec > 3) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        notifySendUserDataResult(FEResult.TIMEOUT);
                        setState(new ReadyState());
                    }
                    
                    return successResult;
                }
            }
            Logger.assert_(event.name());
            return unexpectedEvent(event);
        }
    }
    
    /**
     * Collects issues, one per event packet, until a completion packet arrives. Unlike the other
     * busy states it lists only some events, so unlisted requests and upload events reach the tail
     * below and return FAILED rather than BUSY.
     */
    private class GettingIssuesState extends State {
        
        @NonNull
        final Array<FEUploadItemIssue> issues = new Array<>();
        
        @Override
        @NonNull
        public String toString() {
            return "GettingIssues";
        }
        
        @SuppressWarnings("unchecked")
        @Override
        @NonNull
        FEResult handleEvent(@NonNull HelperEvent event, Object... args) {
            switch (event) {
                
                // Ignore cancel messages
                case send_user_data_cancel:
                    return ignoreEvent(event);
                
                // Connection lost, back to ready
                case on_app_disconnect:
                    notifyGetIssuesResult(FEResult.DEVICE_CONNECTION_LOST, issues);
                    setState(new ReadyState());
                    return successResult;
                
                // These messages are wrong NOW
                case get_supported_workouts_rsp:
                case send_user_data_rsp:
                    return unexpectedEvent(event);
                
                // We are busy
                case send_user_data_req: {
                    return rejectBusy(event);
                }
                
                case get_issues_rsp: {
                    GCUDCPE_UploadIssuesPacket packet = (GCUDCPE_UploadIssuesPacket) args[0];
                    assert packet != null;
                    // The packet's type decides whether it carries one issue or marks the end of
                    // the list.
                    GCUDCPE_UploadIssuesPacket.UploadIssuesPacketType type = packet.getUploadIssuesPacketType();
                    
                    switch (type) {
                        case ISSUE: {
                            FEUploadItemIssue issue = packet.getUploadItemIssue();
                            if (issue != null) {
                                issues.add(issue);
                                // Progress is the running count, so after three ISSUE packets
                                // listeners see 3.
                                notifyGetIssuesProgress(issues.size());
                            } else {
                                // An ISSUE packet without an issue is asserted and skipped, and
                                // the fetch continues.
                                Logger.assert_("UploadIssuesPacketType type ISSUE had null issue");
                            }
                            break;
                        }
                        
                        case COMPLETE_SUCCESS: {
                            logger.i("handleEvent", event, type);
                            notifyGetIssuesResult(FEResult.SUCCESS, issues);
                            setState(new ReadyState());
                            break;
                        }
                        
                        case COMPLETE_FAIL: {
                            logger.e("handleEvent", event, type);
                            // A failed completion still hands over the partial list collected so
                            // far.
                            notifyGetIssuesResult(FEResult.FAILED, issues);
                            setState(new ReadyState());
                            break;
                        }
                    }
                    
                    return successResult;
                }
                
                case poll: {
                    long pollCountSec = (long) args[0];
                    // The count is not reset per issue, so the whole list must arrive before the
                    // count passes 16.
                    if (pollCountSec > 16) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        notifyGetIssuesResult(FEResult.TIMEOUT, issues);
                        setState(new ReadyState());
                    }
                    
                    return successResult;
                }
                
                case get_issues_cancel: {
                    // Listeners get USER_CANCELED and the state returns to Ready even if the
                    // cancel write failed; the write result is only logged.
                    boolean ok = sendCancelGetAllIssuesReq();
                    logger.ie(ok, "handleEvent", event, "sendCancelGetAllIssuesReq", ToString.ok(ok));
                    notifyGetIssuesResult(FEResult.USER_CANCELED, issues);
                    setState(new ReadyState());
                    return FEResult.SUCCESS;
                }
            }
            Logger.assert_(event.name());
            return unexpectedEvent(event);
        }
    }
    
    /**
     * Runs one item upload: once BEGIN_UPLOAD is acknowledged it writes chunks one at a time,
     * sending each next chunk only after the device acknowledges the previous one with the
     * expected sequence number, then writes the finish request and reports SUCCESS when that is
     * acknowledged.
     */
    private class UploadingItemState extends State {
        
        @NonNull
        private final FEUploadItem uploadItem;
        
        /**
         * Sequence number of the chunk in flight; it starts at 0 and advances only on a matching
         * acknowledgement.
         */
        private int expectedSeqNumber = 0;
        
        /**
         * Size of the chunk in flight; it is added to bytesSent once acknowledged and then reset
         * to 0.
         */
        private int chunkLength = 0;
        
        /**
         * Bytes the device has acknowledged; this sets both the next chunk's offset and the
         * progress percentage.
         */
        private int bytesSent = 0;
        
        public UploadingItemState(@NonNull FEUploadItem uploadItem) {
            this.uploadItem = uploadItem;
        }
        
        @Override
        @NonNull
        public String toString() {
            return "UploadingItem";
        }
        
        @SuppressWarnings("unchecked")
        @Override
        @NonNull
        FEResult handleEvent(@NonNull HelperEvent event, Object... args) {
            switch (event) {
                
                // Ignore cancel messages
                case get_issues_cancel:
                case send_user_data_cancel:
                    return ignoreEvent(event);
                
                // User asked us to stop...
                case send_item_cancel: {
                    // As with issues, the cancel write result is only logged, and listeners get
                    // USER_CANCELED either way.
                    boolean ok = sendCancelUploadItemReq();
                    logger.ie(ok, "handleEvent", event, "sendCancelUploadItemReq", ToString.ok(ok));
                    
                    notifySendUploadItemResult(FEResult.USER_CANCELED, uploadItem);
                    setState(new ReadyState());
                    return FEResult.SUCCESS;
                }
                
                // Connection lost, back to ready
                case on_app_disconnect:
                    notifySendUploadItemResult(FEResult.DEVICE_CONNECTION_LOST, uploadItem);
                    setState(new ReadyState());
                    return successResult;
                
                // These messages are wrong NOW
                case get_supported_workouts_rsp:
                case get_issues_rsp:
                case send_user_data_rsp:
                    return unexpectedEvent(event);
                
                // We are busy
                case get_supported_workouts_req:
                case get_issues_req:
                case send_item_req:
                case send_user_data_req: {
                    return rejectBusy(event);
                }
                
                case poll: {
                    long pollCountSec = (long) args[0];
                    
                    // The count is reset after each acknowledged step, so the limit of 16 covers
                    // the gap between steps, not the whole upload.
                    if (pollCountSec > 16) {
                        logger.e("handleEvent", event, "TIMEOUT");
                        notifySendUploadItemResult(FEResult.TIMEOUT, uploadItem);
                        setState(new ReadyState());
                    } else if ((pollCountSec % 3) == 0) {
                        sendGetUploadProcessingStatus();
                    }
                    
                    return successResult;
                }
                
                case send_item_event: {
                    GCUDCPE_ItemUploadPacket packet = (GCUDCPE_ItemUploadPacket) args[0];
                    assert packet != null;
                    GCUDCPE_Packet.GCUDCP_EventCode eventCode = packet.getEventCode();
                    
                    // These events report to listeners but do not change state; the state still
                    // ends through a response, a cancel, a disconnect or a timeout.
                    switch (eventCode) {
                        case UPLOAD_ERROR: {
                            notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                            break;
                        }
                        
                        case UPLOAD_ITEM_PROCESSING_PROGRESS: {
                            int uploadProgress = packet.getUploadProgress();
                            notifySendUploadItemProgress(uploadProgress);
                            break;
                        }
                        
                        case UPLOAD_PROCESSING_FINISHED: {
                            notifySendUploadItemResult(FEResult.SUCCESS, uploadItem);
                            break;
                        }
                        
                        default:
                            logger.e("handleEvent", event, "unexpected eventCode", eventCode);
                            break;
                    }
                    
                    return successResult;
                }
                
                case send_item_rsp: {
                    GCUDCPR_ItemUploadPacket packet = (GCUDCPR_ItemUploadPacket) args[0];
                    assert packet != null;
                    // Each upload response is checked in the same order: response code, then
                    // upload error code, then, for BEGIN_UPLOAD and FINISH_UPLOAD, the echoed item
                    // type; any mismatch reports FAILED and returns to Ready.
                    GCUDCPR_Packet.GCUDCP_RspCode rspCode = packet.getRspCode();
                    GCUDCP_Packet.GCUDCP_OpCode opCode = packet.getOpCode();
                    
                    switch (opCode) {

                        case BEGIN_UPLOAD: {
                            if (!rspCode.success()) {
                                logger.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode errorCode = packet.getError();
                            
                            if (errorCode != GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode.NONE) {
                                logger.e("handleEvent", event, "errorCode", errorCode);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            FEItemType itemType = packet.getItemType();
                            FEItemType expectedItemType = uploadItem.getItemType();
                            
                            if (itemType != expectedItemType) {
                                logger.e("handleEvent", errorCode, "itemType mismatch actual=" + itemType, "expected="
                                        + expectedItemType);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            // We are go!
                            
                            if (!sendNextUploadChunk()) {
                                logger.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            logger.i("handleEvent", event, "OK");
                            // Restarting the count here keeps the timeout measured from the last
                            // acknowledged step.
                            poller.resetPollCount();
                            break;
                        }
                        
                        case SEND_UPLOAD_CHUNK: {
                            if (!rspCode.success()) {
                                logger.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode errorCode = packet.getError();
                            
                            if (errorCode != GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode.NONE) {
                                logger.e("handleEvent", event, "errorCode", errorCode);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            int seqNumber = packet.getSeqNumber();
                            
                            // An acknowledgement for any chunk other than the one in flight aborts
                            // the upload; nothing is resent.
                            if (seqNumber != expectedSeqNumber) {
                                logger.e("handleEvent", errorCode, "sequence number mismatch actual=" + seqNumber,
                                        "expected=" + expectedSeqNumber);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            // We are go!
                            
                            expectedSeqNumber++;
                            // Only now does the acknowledged chunk count as sent; chunkLength goes
                            // back to 0 so that a later finish step adds nothing.
                            bytesSent += chunkLength;
                            chunkLength = 0;
                            
                            // The next chunk, or the finish request once no bytes remain, is
                            // written before progress is reported.
                            if (!sendNextUploadChunk()) {
                                logger.e("handleEvent", event, "sendNextUploadChunk FAILED");
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            logger.i("handleEvent", event, "OK");
                            poller.resetPollCount();
                            
                            // Computed in double and then truncated: for 45 bytes sent as 18, 18
                            // and 9, the three acknowledgements report 40, 80 and 100.
                            int progress = (int) (bytesSent * 100.0 / uploadItem.getUploadData().length);
                            notifySendUploadItemProgress(progress);
                            
                            break;
                        }
                        
                        case FINISH_UPLOAD: {
                            if (!rspCode.success()) {
                                logger.e("handleEvent", event, "rspCode", rspCode);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode errorCode = packet.getError();
                            
                            if (errorCode != GCUDCPR_ItemUploadPacket.GCUDCP_UploadErrorCode.NONE) {
                                logger.e("handleEvent", event, "errorCode", errorCode);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            FEItemType itemType = packet.getItemType();
                            FEItemType expectedItemType = uploadItem.getItemType();
                            
                            if (itemType != expectedItemType) {
                                logger.e("handleEvent", errorCode, "itemType mismatch actual=" + itemType, "expected="
                                        + expectedItemType);
                                notifySendUploadItemResult(FEResult.FAILED, uploadItem);
                                setState(new ReadyState());
                                break;
                            }
                            
                            // Only a FINISH_UPLOAD acknowledgement that passes every check
                            // completes the upload and returns to Ready.
                            notifySendUploadItemResult(FEResult.SUCCESS, uploadItem);
                            logger.i("handleEvent", event, "SUCCESS");
                            setState(new ReadyState());
                            break;
                        }
                        
                        case REQUEST_UPLOAD_PROCESSING_STATUS: {
                            // Reply to the periodic status request; it passes through the 0..100
                            // filter in notifySendUploadItemProgress.
                            int progressPercentage = packet.getProcessingProgress();
                            notifySendUploadItemProgress(progressPercentage);
                            break;
                        }
                        
                        case BEGIN_UPLOAD_ISSUES_FETCH:
                        case CANCEL_UPLOAD:
                        case CANCEL_UPLOAD_ISSUES_FETCH:
                        case NONE:
                        case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
                        case UPDATE_USER_INFO:
                            // Opcodes that belong to other operations are only logged, and the
                            // upload continues.
                            logger.v("handleEvent", event, "ignoring", opCode);
                            break;
                    }
                    
                    return successResult;
                }
            }
            
            Logger.assert_(event.name());
            return unexpectedEvent(event);
        }
        
        /**
         * Writes the chunk that starts at bytesSent, or the finish request when nothing is left;
         * it returns false on a failed write or when bytesSent has run past the data length, and
         * every caller then reports FAILED.
         */
        private boolean sendNextUploadChunk() {
            // For example, 45 bytes with 36 acknowledged leaves 9, so the third chunk is 9 bytes.
            int bytesLeft = uploadItem.getUploadData().length - bytesSent;
            
            if (bytesLeft < 0) {
                logger.e("sendNextUploadChunk invalid bytesRemaining", bytesLeft);
            } else if (bytesLeft == 0) {
                if (sendFinishMessage(uploadItem)) {
                    logger.i("sendNextUploadChunk sendFinishMessage OK");
                    return true;
                } else {
                    logger.e("sendNextUploadChunk sendFinishMessage FAILED");
                }
            } else {
                // Chunks carry at most 18 bytes of upload data
                chunkLength = Math.min(bytesLeft, 18);
                
                // Copies only this chunk's slice; bytesSent does not advance until the
                // acknowledgement arrives.
                byte[] chunk = Arrays.copyOfRange(uploadItem.getUploadData(), bytesSent, bytesSent + chunkLength);
                // The chunk carries expectedSeqNumber, which the device's acknowledgement must
                // echo; the separate transaction number from nextSequence goes to
                // executeWriteCommand.
                byte[] packet = GCUDCPR_ItemUploadPacket.encodeSendChunkReq(expectedSeqNumber, chunk);
                return executeWriteCommand(packet, Packet.Type.GCUDCPR_ItemUploadPacket, nextSequence()).success();
            }
            
            return false;
        }
    }
    
    /**
     * Every input to the state machine: the poll tick, four requests, three cancels, four
     * responses, the item-upload event and the disconnect. The states' switches have no default,
     * so a new value needs a case in each state or it falls through to the Logger.assert_ tail.
     */
    private enum HelperEvent {
        poll,
        
        send_user_data_cancel,
        send_user_data_rsp,
        
        get_supported_workouts_req,
        get_supported_workouts_rsp,
        
        get_issues_req,
        get_issues_cancel,
        get_issues_rsp,
        
        send_item_req,
        send_item_cancel,
        send_item_event,
        send_item_rsp,
        
        send_user_data_req,
        
        on_app_disconnect,
    }
}

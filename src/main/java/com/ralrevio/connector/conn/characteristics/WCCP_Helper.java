/*
 * Runs a connection confirmation procedure over the control point characteristic and reports its
 * progress to registered listeners. requestConfirmation takes the device's exclusive mode, stores
 * the request in the shared session and writes the init request. processPacket then moves through
 * the steps. Each successful response triggers the next write, in the order app UUID, device name,
 * app name, confirm. A later confirm packet from the device settles the result as ACCEPTED or
 * REJECTED. A poller acts as a timeout watchdog for the setup steps, and changeState records each
 * transition, stops the watchdog and releases exclusive mode on terminal states.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.ConfirmConnection;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionAppUuidPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionDeviceNamePacket;
import com.ralrevio.connector.packets.wccp.WCCPR_ConnectionInitPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ConnectionConfirmPacket;
import com.ralrevio.connector.packets.wccp.WCCP_PingPacket;
import com.ralrevio.connector.packets.wccp.WCCP_ShutdownPacket;
import com.ralrevio.connector.util.Features;
import com.ralrevio.connector.util.threading.RunPoller;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements the WAHOO Connection Confirmation Procedure.
 */
public class WCCP_Helper extends ControlPointHelper implements ConfirmConnection {

    private static final Logger logger = new Logger("WCCP_Helper");

    /**
     * Copy-on-write, so a posted callback can iterate over a snapshot while listeners are added or
     * removed on other threads without locking.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    /**
     * The session object is the single lock for all procedure state: the getters, processPacket,
     * the request methods, changeState, the poller and onDeviceNotConnected all synchronize on it
     * before touching its fields.
     */
    private final ConnectionSession session = new ConnectionSession();

    /**
     * Watchdog for the setup steps. requestConfirmation starts it, each successful step resets its
     * count, and it stops on a terminal state, on reaching WAITING_USER_CONFIRMATION, or when it
     * fires while the session is not busy.
     */
    private final RunPoller poller = RunPoller.main(1000, "WCCP_Helper", new Runnable() {

        @Override
        public void run() {
            synchronized (session) {
                if (session.isBusy()) {
                    // Example: if the count reads 31000, that exceeds 30000 and the procedure
                    // fails with TIMEOUT, and changeState then also stops the poller and releases
                    // exclusive mode.
                    long pollCountMs = poller.getPollCountMs();

                    final int MAX_POLL_MS = 30000;
                    if (pollCountMs > MAX_POLL_MS) {
                        // Timeout
                        logger.e("onPoll TIMEOUT");
                        changeState(State.FAILED, Error.TIMEOUT);
                    }
                } else {
                    // Nothing is being timed, so the poller shuts itself off rather than keep
                    // firing.
                    logger.e("onPoll unexpected poll while not running");
                    poller.stop();
                }
            }
        }
    });

    /**
     * Any other characteristic type is rejected with an AssertionError, so this helper is only
     * ever bound to WAHOO_CONNECTION_CONTROL_POINT.
     */
    public WCCP_Helper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type type) {
        super(observer, type);
        if (!type.equals(BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT)) {
            throw new AssertionError("Unexpected characteristic type " + type);
        }
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    /**
     * These getters return the values of the latest request. They stay set after the procedure
     * ends, which lets requestReconfirmation reuse them, and they are null until
     * requestConfirmation has run once.
     */
    @Nullable
    @Override
    public String getAppName() {
        synchronized (session) {
            return session.appName;
        }
    }

    @Nullable
    @Override
    public UUID getAppUuid() {
        synchronized (session) {
            return session.appUuid;
        }
    }

    @Nullable
    @Override
    public String getDeviceName() {
        synchronized (session) {
            return session.deviceName;
        }
    }

    /**
     * Every changeState call overwrites this. A transition without an error therefore resets it to
     * null, and a new request clears it as well.
     */
    @Nullable
    @Override
    public Error getLastError() {
        synchronized (session) {
            return session.lastError;
        }
    }

    @Nullable
    @Override
    public Role getRole() {
        synchronized (session) {
            return session.role;
        }
    }

    /**
     * Starts as READY from the session constructor and is forced back to READY by
     * onDeviceNotConnected.
     */
    @NonNull
    @Override
    public State getState() {
        synchronized (session) {
            return session.state;
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // Advertises the ConfirmConnection capability once the base class has handled the
        // connection.
        registerCapability(Capability.CapabilityType.ConfirmConnection);
    }

    /**
     * The procedure only advances when a device response arrives. Each response branch checks, in
     * turn, that the session is busy, that the response code succeeded and that the connection id
     * matches. Any failure ends in FAILED with DEVICE_ERROR or CONNECTION_ID_MISMATCH.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {

        synchronized (session) {
            final Packet.Type type = packet.getType();

            switch (type) {
                // The init response is the only place the connection id is learned. Until then it
                // is -1, and every later response and confirm packet is matched against the stored
                // value.
                case WCCPR_ConnectionInitPacket: {
                    if (session.isBusy()) {
                        final WCCPR_ConnectionInitPacket responsePacket = (WCCPR_ConnectionInitPacket) packet;
                        if (responsePacket.getRspCode().success()) {
                            session.connectionId = responsePacket.getConnectionId();
                            logger.i("processPacket saving connectionId", session.connectionId);
                            sendSetConnectionAppUuid(session.connectionId, session.appUuid);
                            // Resetting the count gives the next step its own full 30000 ms window
                            // instead of sharing one across the whole procedure.
                            poller.resetPollCount();
                        } else {
                            logger.e("processPacket", type, "FAILED", responsePacket.getRspCode());
                            changeState(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        logger.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                }

                case WCCPR_ConnectionAppUuidPacket: {
                    if (session.isBusy()) {
                        final WCCPR_ConnectionAppUuidPacket responsePacket = (WCCPR_ConnectionAppUuidPacket) packet;
                        if (responsePacket.getRspCode().success()) {
                            final int receivedConnectionId = responsePacket.getConnectionId();
                            // Example: with a stored id of 5, a response carrying 6 fails the
                            // procedure with CONNECTION_ID_MISMATCH and no further request is
                            // written.
                            if (receivedConnectionId == session.connectionId) {
                                sendSetConnectionDeviceName(receivedConnectionId, session.deviceName);
                                poller.resetPollCount();
                            } else {
                                logger.e("processPacket", type, "MISMATCH",
                                        session.connectionId, receivedConnectionId);
                                changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            logger.e("processPacket", type, "FAILED", responsePacket.getRspCode());
                            changeState(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        logger.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                }

                case WCCPR_ConnectionDeviceNamePacket: {
                    if (session.isBusy()) {
                        final WCCPR_ConnectionDeviceNamePacket responsePacket = (WCCPR_ConnectionDeviceNamePacket) packet;
                        final int receivedConnectionId = responsePacket.getConnectionId();
                        if (!responsePacket.getRspCode().success()) {
                            logger.e("processPacket", type, "FAILED", responsePacket.getRspCode());
                            changeState(State.FAILED, Error.DEVICE_ERROR);
                        } else if (receivedConnectionId == session.connectionId) {
                            sendSetConnectionAppName(receivedConnectionId, session.appName);
                            poller.resetPollCount();
                        } else {
                            logger.e("processPacket", type, "MISMATCH", session.connectionId, receivedConnectionId);
                            changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        logger.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                }

                case WCCPR_ConnectionAppNamePacket: {
                    if (session.isBusy()) {
                        final WCCPR_ConnectionAppNamePacket responsePacket = (WCCPR_ConnectionAppNamePacket) packet;
                        final int receivedConnectionId = responsePacket.getConnectionId();
                        if (!responsePacket.getRspCode().success()) {
                            logger.e("processPacket", type, "FAILED", responsePacket.getRspCode());
                            changeState(State.FAILED, Error.DEVICE_ERROR);
                        } else if (receivedConnectionId == session.connectionId) {
                            sendConnectionConfirm(receivedConnectionId);
                            poller.resetPollCount();
                        } else {
                            logger.e("processPacket", type, "MISMATCH", session.connectionId, receivedConnectionId);
                            changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                        }
                    } else {
                        logger.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                }

                // After the confirm request succeeds, the poller is stopped. The wait for the user
                // has no timeout here, so it can take longer than 30000 ms.
                case WCCPR_ConnectionConfirmPacket: {
                    if (session.isBusy()) {
                        final WCCPR_ConnectionConfirmPacket responsePacket = (WCCPR_ConnectionConfirmPacket) packet;
                        if (responsePacket.getRspCode().success()) {
                            final int receivedConnectionId = responsePacket.getConnectionId();
                            if (receivedConnectionId == session.connectionId) {
                                logger.i("processPacket", type, "waiting for user confirmation");
                                poller.stop();
                                changeState(State.WAITING_USER_CONFIRMATION, null);
                            } else {
                                logger.e("processPacket", type, "MISMATCH", session.connectionId, receivedConnectionId);
                                changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                            }
                        } else {
                            changeState(State.FAILED, Error.DEVICE_ERROR);
                        }
                    } else {
                        logger.e("processPacket", type, "UNEXPECTED");
                    }
                    break;
                }

                // This packet is sent by the device, not as a response, and is not gated on
                // isBusy. Only the connection id is checked before the result decides between
                // ACCEPTED and REJECTED.
                case WCCP_ConnectionConfirmPacket: {
                    final WCCP_ConnectionConfirmPacket ccpacket = (WCCP_ConnectionConfirmPacket) packet;
                    final int receivedConnectionId = ccpacket.getConnectionId();
                    if (receivedConnectionId == session.connectionId) {
                        final WCCP_ConnectionConfirmPacket.Result result = ccpacket.getResult();
                        logger.i("processPacket", type, result);
                        if (result == WCCP_ConnectionConfirmPacket.Result.SUCCESS) {
                            changeState(State.ACCEPTED, null);
                        } else if (result == WCCP_ConnectionConfirmPacket.Result.APP_CONNECTED) {
                            // Do nothing and continue waiting for user confirmation
                        } else {
                            changeState(State.REJECTED, null);
                        }
                    } else {
                        logger.e("processPacket", type, "MISMATCH", session.connectionId, receivedConnectionId);
                        changeState(State.FAILED, Error.CONNECTION_ID_MISMATCH);
                    }
                    break;
                }

                // Pings are answered whatever the procedure state is, and the state is left
                // unchanged.
                case WCCP_PingPacket: {
                    executeWriteCommand(WCCP_PingPacket.encodePingRsp(),
                            Packet.Type.WCCP_PingPacket);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * ADMIN requests require the ADMIN_CONFIRMED_CONNECTION feature and assert otherwise. The
     * method returns false if exclusive mode is refused or a procedure is already busy; otherwise
     * it returns true once the init request has been written.
     */
    @Override
    public boolean requestConfirmation(@NonNull Role role, @NonNull String deviceName,
                                       @NonNull UUID appUuid, @NonNull String appName) {
        logger.d("requestConfirmation", role, deviceName, appUuid, appName);

        if (role == Role.ADMIN) {
            if (!Features.isEnabled(Features.Type.ADMIN_CONFIRMED_CONNECTION)) {
                throw new AssertionError("ADMIN connection require the ADMIN_CONFIRMED_CONNECTION feature to be enabled");
            }
        }

        logger.i("requestConfirmation requesting exclusive mode...");
        final boolean gotExclusiveMode = getCpObserver().getBtleDevice().requestExclusiveMode(
                "WCCP_Helper", BTLECharacteristic.Type.WAHOO_CONNECTION_CONTROL_POINT);

        if (!gotExclusiveMode) {
            logger.e("requestConfirmation failed to obtain exclusive mode");
            return false;
        }

        synchronized (session) {
            if (session.isBusy()) {
                logger.e("requestConfirmation procedure already running");
                return false;
            }
            // Resetting to -1 keeps an id from an earlier session from matching the responses of
            // this one.
            session.connectionId = -1;
            session.role = role;
            session.deviceName = deviceName;
            session.appUuid = appUuid;
            session.appName = appName;
            session.lastError = null;
        }


        // Called outside the session block; changeState takes the lock itself and notifies
        // listeners of WAITING_SETUP before any request is written.
        changeState(State.WAITING_SETUP, null);

        // The poller starts before the init write, so the wait for the first response is already
        // covered by the timeout.
        poller.start();
        executeWriteCommand(WCCPR_ConnectionInitPacket.encodeRequest(role),
                Packet.Type.WCCPR_ConnectionInitPacket);

        return true;
    }

    @Override
    public boolean requestReconfirmation() {
        logger.d("requestReconfirmation");
        synchronized (session) {
            // All four fields are needed, because requestConfirmation takes them as non-null
            // arguments. They are only set together, by a previous requestConfirmation call.
            if (session.role != null
                    && session.deviceName != null
                    && session.appUuid != null
                    && session.appName != null) {
                // This runs while the session lock is held and requestConfirmation locks it again.
                // Java monitors are reentrant, so the call does not block itself.
                return requestConfirmation(session.role,
                        session.deviceName,
                        session.appUuid,
                        session.appName);
            }
            logger.e("requestReconfirmation insufficient data",
                    session.role,
                    session.deviceName,
                    session.appUuid,
                    session.appName);
            return false;
        }
    }

    /**
     * Returns whether the write command reported success; no state change or listener notification
     * follows.
     */
    public boolean sendShutdown() {
        logger.d("sendShutdown");
        return executeWriteCommand(WCCP_ShutdownPacket.encodeRequest(),
                Packet.Type.WCCP_ShutdownPacket).success();
    }

    /**
     * Records the new state and error together under the lock. On ACCEPTED, REJECTED or FAILED it
     * also stops the poller and releases the exclusive mode that requestConfirmation obtained.
     */
    private void changeState(@NonNull final State state, @Nullable final Error error) {
        logger.i("doStateChange", state, error);

        synchronized (session) {
            session.lastError = error;
            session.state = state;

            switch (state) {
                case ACCEPTED:
                case REJECTED:
                case FAILED: {
                    poller.stop();

                    logger.i("doStateChange releasing exclusive mode...");
                    getCpObserver().getBtleDevice().releaseExclusiveMode("WCCP_Helper");
                    break;
                }
                case READY:
                case WAITING_SETUP:
                case WAITING_USER_CONFIRMATION: {
                    break;
                }
                default:
                    // Every State constant has a case above, so reaching this means a new constant
                    // was added without being handled.
                    throw new AssertionError("Unexpected enum constant "  + state);
            }
        }

        // Delivery is posted to the callback handler, so listeners run outside the session lock.
        // The final state and error are captured, so each callback reports this transition even if
        // another change follows first.
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onConfirmationProcedureStateChange(state, error);
                        // For ACCEPTED, each listener gets the state change first and then
                        // onUserAccept.
                        if (state == State.ACCEPTED) listener.onUserAccept();
                    }
                }
            });
        }
    }

    /**
     * The send helpers always return true and ignore the write result; progress is judged only by
     * the response packets.
     */
    private boolean sendConnectionConfirm(int connectionId) {
        logger.d("sendConnectionConfirm");
        executeWriteCommand(WCCPR_ConnectionConfirmPacket.encodeRequest(connectionId),
                Packet.Type.WCCPR_ConnectionConfirmPacket);
        return true;
    }

    private boolean sendSetConnectionAppName(int connectionId, @NonNull String appName) {
        logger.d("sendSetConnectionAppName", appName);
        executeWriteCommand(
                WCCPR_ConnectionAppNamePacket.encodeRequest(connectionId, appName),
                Packet.Type.WCCPR_ConnectionAppNamePacket);
        return true;
    }

    private boolean sendSetConnectionAppUuid(int connectionId, @NonNull UUID appUUID) {
        logger.d("sendSetConnectionAppUuid", appUUID);
        executeWriteCommand(
                WCCPR_ConnectionAppUuidPacket.encodeRequest(connectionId, appUUID),
                Packet.Type.WCCPR_ConnectionAppUuidPacket);
        return true;
    }

    private boolean sendSetConnectionDeviceName(int connectionId, @NonNull String deviceName) {
        logger.d("sendSetConnectionDeviceName", deviceName);
        executeWriteCommand(
                WCCPR_ConnectionDeviceNamePacket.encodeRequest(connectionId, deviceName),
                Packet.Type.WCCPR_ConnectionDeviceNamePacket);
        return true;
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * After a connection loss the state is set straight to READY under the lock, without a
     * changeState call, so listeners are not notified.
     */
    @Override
    protected void onDeviceNotConnected() {
        super.onDeviceNotConnected();
        synchronized (session) {
            logger.i("onDeviceNotConnected resetting confirmed state due to connection loss");
            session.state = State.READY;
        }
    }

    /**
     * Holds the state of one confirmation procedure. Its fields are read and written only while
     * holding its own monitor.
     */
    private static class ConnectionSession {
        
        int connectionId; // ALWAYS Set to -1 until WCCPR_ConnectionInitPacket received

        State state;

        Role role;

        String deviceName;

        String appName;

        UUID appUuid;

        Error lastError;

        ConnectionSession() {
            connectionId = -1;
            state = State.READY;
        }

        /**
         * Delegates to State.isBusy, which decides whether a new request is refused and whether
         * responses and polls are acted on.
         */
        boolean isBusy() {
            return state.isBusy();
        }
    }
}

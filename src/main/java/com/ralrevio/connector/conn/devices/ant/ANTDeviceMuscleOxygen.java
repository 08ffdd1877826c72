/*
 * Drives an ANT+ muscle oxygen sensor through a custom profile connection, turning measurement
 * pages into MuscleOxygenPacket objects and sending session commands. Commands pass through a
 * single in-flight slot: sendCommand appends a request, processCommandQueue moves the oldest one
 * into the slot and sends it as acknowledged data, and the acknowledgement callback then advances
 * the queue, resends, waits for an unblock callback or clears everything. All queue state lives in
 * commandState and is read and written only while holding that object's lock. A valid reading that
 * arrives while no session is started makes the device queue a STOP_SESSION.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.ANTPlusMuscleOxygenSessionStateControlHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.HemoglobinConcentrationHelper;
import com.ralrevio.connector.conn.characteristics.muscleoxygen.SaturatedHemoglobinHelper;
import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.conn.profiles.ANTCustomPcc;
import com.ralrevio.connector.conn.profiles.ANTCustomPccMuscleOxygen;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenCommandsPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenDataPage;
import com.ralrevio.connector.pages.antplus.muscleoxygen.ANTPlusMuscleOxygenMeasurementDataPage;

import java.util.LinkedList;
import java.util.List;

public class ANTDeviceMuscleOxygen extends ANTDeviceCustom {

    /**
     * Tagged with the device number, so log lines from several sensors can be told apart.
     */
    @NonNull
    private final Logger logger;

    /**
     * Delivers data pages and acknowledgement results to pccParent and carries the command pages
     * sent by sendProcessingCommand.
     */
    @NonNull
    private final ANTCustomPccMuscleOxygen pcc;

    @NonNull
    private final SaturatedHemoglobinHelper saturatedHemoglobinHelper;

    @NonNull
    private final HemoglobinConcentrationHelper hemoglobinConcentrationHelper;

    /**
     * Registered with the other two helpers in init; requestAccess also gives it this device as
     * its control interface.
     */
    @NonNull
    private final ANTPlusMuscleOxygenSessionStateControlHelper sessionStateControlHelper;

    /**
     * Pairs a command with the time given when it was requested. Equals and hashCode compare both
     * fields, so two requests for the same command at different times are distinct.
     */
    private static class CommandRequest {

        @NonNull
        final ANTPlusMuscleOxygenCommandsPage.CommandId command;

        @NonNull
        final TimeInstant timestamp;

        CommandRequest(@NonNull ANTPlusMuscleOxygenCommandsPage.CommandId command,
                       @NonNull TimeInstant timestamp) {
            this.command = command;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return "CommandRequest{" +
                    "command=" + command +
                    ", timestamp=" + timestamp +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CommandRequest that = (CommandRequest) o;

            return command == that.command && timestamp.equals(that.timestamp);
        }

        @Override
        public int hashCode() {
            int result = command.hashCode();
            result = 31 * result + timestamp.hashCode();
            return result;
        }
    }

    /**
     * Mutable queue state, guarded by locking on this instance. At most one request sits in
     * processingCommandRequest awaiting its result, while later ones wait in queuedCommands in
     * FIFO order.
     */
    private class CommandState {
        @Nullable
        CommandRequest processingCommandRequest = null;

        @NonNull
        final List<CommandRequest> queuedCommands = new LinkedList<>();

        /**
         * Set when a send returned FAIL_BLOCKED; the processing request is resent only when
         * onCanSendAcknowledgedData finds it set.
         */
        boolean acknowledgedMessageBlocked;

        /**
         * Reflects the last START_SESSION or STOP_SESSION that was queued. It changes when the
         * command is queued, not when the sensor acknowledges it.
         */
        boolean started;

        CommandState() {
            acknowledgedMessageBlocked = false;
            started = false;
        }
    }

    @NonNull
    private final CommandState commandState = new CommandState();

    /**
     * Entry point for pcc callbacks. Data pages become packets, and acknowledgement results and
     * unblock notices drive the command queue.
     */
    @NonNull
    private final ANTCustomPccMuscleOxygen.Parent pccParent = new ANTCustomPccMuscleOxygen.Parent() {

        @Override
        public void onNewDataPage(@NonNull ANTPlusMuscleOxygenDataPage page) {
            logger.i("onNewDataPage", page);

            // Only MUSCLE_OXYGEN_DATA pages are processed; every other page type is logged and
            // ignored.
            switch (page.getPageType()) {
                case MUSCLE_OXYGEN_DATA:
                    handleMeasurementPage((ANTPlusMuscleOxygenMeasurementDataPage) page);
                    break;
                default:
                    // Do nothing
            }
        }

        private void handleMeasurementPage(@NonNull ANTPlusMuscleOxygenMeasurementDataPage page) {

            final ANTPlusMuscleOxygenMeasurementDataPage.ReadingState saturatedHemoglobinPercentReadingState = page.getCurrentSaturatedHemoglobinPercentReadingState();

            // A valid reading while not started triggers a stop command, unless a start or stop
            // is already pending
            if (saturatedHemoglobinPercentReadingState != ANTPlusMuscleOxygenMeasurementDataPage.ReadingState.INVALID) {
                // Java monitors are reentrant, so isStopPending, isStartPending and sendCommand
                // can take this same lock again without deadlocking.
                synchronized (commandState) {
                    if (!commandState.started) {
                        logger.v("internalProcessDeviceTypeSpecificPage Valid reading while NOT STARTED");

                        // Checking the queue keeps repeated valid pages, which arrive before the
                        // first STOP is acknowledged, from queueing one STOP each.
                        if (isStopPending() || isStartPending()) {
                            logger.v("internalProcessDeviceTypeSpecificPage START/STOP already requested");
                        } else {
                            logger.v("internalProcessDeviceTypeSpecificPage No START/STOP request in queue, sending STOP");
                            sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId.STOP_SESSION);
                        }
                    }
                }
            }

            // Unlike the stop above, this is not checked against the queue: each page carrying the
            // notification queues one more SET_TIME.
            if (page.getNotifications().contains(ANTPlusMuscleOxygenMeasurementDataPage.Notification.UTC_TIME_REQUIRED)) {
                sendCommand(ANTPlusMuscleOxygenCommandsPage.CommandId.SET_TIME);
            }

            // Both readings are passed on with their states even when a state is not VALID, and
            // the concentration and percent values are forwarded as the page returns them.
            OpticalMeasurementState total = toOpticalMeasurementState(page.getTotalHemoglobinConcentrationReadingState());
            Double greams = page.getTotalHemoglobinConcentration();
            OpticalMeasurementState saturated = toOpticalMeasurementState(page.getCurrentSaturatedHemoglobinPercentReadingState());
            Double percent = page.getCurrentSaturatedHemoglobinPercent();

            MuscleOxygenPacket packet = new MuscleOxygenPacket(total, greams, saturated, percent);
            processPacket(packet);
        }

        @Override
        public void onAcknowledgedDataRequestResult(@NonNull ANTCustomPcc.CommandRequestResult commandRequestResult) {
            logger.v("onAcknowledgedDataRequestResult", commandRequestResult);

            switch (commandRequestResult) {
                case SUCCESS:
                    logger.d("onAcknowledgedDataRequestResult Move to the next command (if any)", commandRequestResult);
                    // SUCCESS frees the slot and sends the next queued request, if there is one.
                    onCommandFinished();
                    break;

                case FAIL_NO_ACK:
                    logger.d("onAcknowledgedDataRequestResult Try the current command again", commandRequestResult);
                    // The same request is sent again with no retry count, so each FAIL_NO_ACK
                    // leads to exactly one more send.
                    sendProcessingCommand();
                    break;

                // The request stays in the slot and only the flag is set; the resend happens when
                // onCanSendAcknowledgedData arrives.
                case FAIL_BLOCKED:
                    logger.d("onAcknowledgedDataRequestResult Wait for state change to unblock", commandRequestResult);
                    synchronized (commandState) {
                        commandState.acknowledgedMessageBlocked = true;
                        logger.d("onAcknowledgedDataRequestResult Set acknowledgedMessageBlocked true");
                    }
                    break;

                // The queue sends a new request only when the slot is empty, so this result is
                // treated as a broken invariant and thrown.
                case FAIL_EXISTING_ACK_PENDING:
                    throw new AssertionError(commandRequestResult);

                case CANCELLED:
                    logger.d("onAcknowledgedDataRequestResult Clearing all command requests");
                    synchronized (commandState) {
                        // After this nothing is sent until sendCommand queues a new request.
                        clearCommands();
                    }
                    break;

                default:
                    // Do nothing
            }
        }

        // Resends the processing request only when the previous send was blocked. In every other
        // case the callback changes nothing, so it never starts a send by itself.
        @Override
        public void onCanSendAcknowledgedData() {
            logger.v("onCanSendAcknowledgedData");
            synchronized (commandState) {
                logger.v("onCanSendAcknowledgedData acknowledgedMessageBlocked =", commandState.acknowledgedMessageBlocked);
                if (commandState.acknowledgedMessageBlocked) {
                    commandState.acknowledgedMessageBlocked = false;
                    logger.d("onCanSendAcknowledgedData Set acknowledgedMessageBlocked false");
                    sendProcessingCommand();
                }
            }
        }
    };

    /**
     * pccParent is a field initializer and already exists when it is handed to the pcc here. Both
     * helpers and the session helper share the single observer from getHelperObserver.
     */
    protected ANTDeviceMuscleOxygen(@NonNull Context context,
                                    @NonNull ANTSensorConnectionParams cp,
                                    @NonNull BaseDevice.Observer observer) {
        super(context, cp, observer);
        this.logger = new Logger("ANTDeviceMuscleOxygen:" + cp.getDeviceNumber());
        final CharacteristicHelper.Observer helperObserver = getHelperObserver();
        this.saturatedHemoglobinHelper = new SaturatedHemoglobinHelper(helperObserver);
        this.hemoglobinConcentrationHelper = new HemoglobinConcentrationHelper(helperObserver);
        this.sessionStateControlHelper = new ANTPlusMuscleOxygenSessionStateControlHelper(helperObserver);
        this.pcc = new ANTCustomPccMuscleOxygen(context, cp, mDeviceStateChangeReceiver, pccParent);
    }

    @Override
    @NonNull
    protected Logger L() {
        return logger;
    }

    @Override
    public void init() {
        logger.v("init");
        // The base setup runs before the three helpers are registered.
        super.init();

        registerHelper(saturatedHemoglobinHelper);
        registerHelper(hemoglobinConcentrationHelper);
        registerHelper(sessionStateControlHelper);
    }

    /**
     * Starts the pcc, connects the session state helper to this device, then reports success.
     * Because the report is posted rather than made inline, onRequestAccessResult runs after
     * requestAccess has returned.
     */
    @Override
    protected void requestAccess(@NonNull Context context) {
        logger.i("requestAccess");
        pcc.start();

        sessionStateControlHelper.setControlInterface(this);

        // Report access success asynchronously on the main thread
        final Handler handler = Handler.main("");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The state is read inside the runnable, so it reflects the pcc when the posted
                // task runs and not when access was requested.
                DeviceState deviceState = pcc.getCurrentDeviceState();
                onRequestAccessResult(pcc, RequestAccessResult.SUCCESS, deviceState);
            }
        });
    }

    /**
     * Maps each page reading state to the capability state of the same name; any other value
     * throws AssertionError, and a null argument fails at the switch with a NullPointerException.
     */
    private static OpticalMeasurementState toOpticalMeasurementState(ANTPlusMuscleOxygenMeasurementDataPage.ReadingState readingState) {
        OpticalMeasurementState opticalMeasurementState;

        switch (readingState) {
            case VALID:
                opticalMeasurementState = OpticalMeasurementState.VALID;
                break;

            case AMBIENT_LIGHT_TOO_HIGH:
                opticalMeasurementState = OpticalMeasurementState.AMBIENT_LIGHT_TOO_HIGH;
                break;

            case INVALID:
                opticalMeasurementState = OpticalMeasurementState.INVALID;
                break;

            default:
                throw new AssertionError("Unhandled value" + readingState);
        }

        return opticalMeasurementState;
    }

    /**
     * Looks at both the slot and the queue, so a command counts as pending from sendCommand until
     * its SUCCESS or a CANCELLED clears it, including while it is blocked.
     */
    private boolean isCommandPending(ANTPlusMuscleOxygenCommandsPage.CommandId commandId) {
        synchronized (commandState) {

            if (commandState.processingCommandRequest != null) {
                if (commandState.processingCommandRequest.command == commandId)
                    return true;
            }

            for (CommandRequest queuedCommandRequest : commandState.queuedCommands) {
                if (queuedCommandRequest.command == commandId)
                    return true;
            }

            return false;
        }
    }

    private boolean isStopPending() {
        return isCommandPending(ANTPlusMuscleOxygenCommandsPage.CommandId.STOP_SESSION);
    }

    private boolean isStartPending() {
        return isCommandPending(ANTPlusMuscleOxygenCommandsPage.CommandId.START_SESSION);
    }

    /**
     * Stamps the request with the time at which it is queued.
     */
    public void sendCommand(@NonNull ANTPlusMuscleOxygenCommandsPage.CommandId commandType) {
        sendCommand(commandType, TimeInstant.now());
    }

    /**
     * Updates the started flag at queue time, then appends the request and tries to send at once.
     * For example, a START_SESSION queued while SET_TIME awaits its result sets started to true
     * immediately, but the start itself goes out only after SET_TIME gets SUCCESS.
     */
    public void sendCommand(@NonNull ANTPlusMuscleOxygenCommandsPage.CommandId commandType,
                            @NonNull TimeInstant time) {
        logger.v("sendCommand", commandType, time);

        synchronized (commandState) {
            if (commandType == ANTPlusMuscleOxygenCommandsPage.CommandId.START_SESSION) {
                logger.v("sendCommand State=STARTED");
                commandState.started = true;
            } else if (commandType == ANTPlusMuscleOxygenCommandsPage.CommandId.STOP_SESSION) {
                logger.v("sendCommand State=NOT STARTED");
                commandState.started = false;
            }

            commandState.queuedCommands.add(new CommandRequest(commandType, time));
            processCommandQueue();
        }
    }

    // Command Queue Processing ====================================================================

    private void onCommandFinished() {
        synchronized (commandState) {
            logger.d("processNextCommand Finished processing", commandState.processingCommandRequest);
            // Emptying the slot is what lets processCommandQueue take the next request; with the
            // slot still set, the queue would wait forever.
            commandState.processingCommandRequest = null;
            processCommandQueue();
        }
    }

    /**
     * Sends at most one request per call. It does nothing while a request awaits its result or
     * when the queue is empty; otherwise it moves the oldest queued request into the slot and
     * sends it.
     */
    private void processCommandQueue() {
        synchronized (commandState) {
            logger.v("processCommand Queued commands: ", commandState.queuedCommands);

            if (commandState.processingCommandRequest != null) {
                logger.d("processCommand Already processing a command:", commandState.processingCommandRequest);
            } else if (commandState.queuedCommands.size() == 0) {
                logger.v("processCommand No commands to be processed");
            } else {
                // remove(0) takes the head of the LinkedList, which gives FIFO order.
                commandState.processingCommandRequest = commandState.queuedCommands.remove(0);
                logger.d("processCommand Grabbed next command for sending:", commandState.processingCommandRequest);
                sendProcessingCommand();
            }
        }
    }

    /**
     * Builds a command page from the request in the slot and sends it as acknowledged data. It
     * serves first sends and resends after FAIL_NO_ACK or a lifted block alike, which is why it
     * leaves the queue untouched.
     */
    private void sendProcessingCommand() {
        synchronized (commandState) {
            // With an empty slot there is nothing to send, so the call is only logged.
            if (commandState.processingCommandRequest == null) {
                logger.e("sendProcessingCommandRequest processingCommandRequest null");
            } else {
                final ANTPlusMuscleOxygenCommandsPage.CommandId command = commandState.processingCommandRequest.command;
                TimeInstant timestamp = commandState.processingCommandRequest.timestamp;

                // SET_TIME always sends the current time
                if (command == ANTPlusMuscleOxygenCommandsPage.CommandId.SET_TIME)
                    timestamp = TimeInstant.now();

                logger.d("sendProcessingCommandRequest:", command, timestamp);
                ANTPlusMuscleOxygenCommandsPage commandPage = new ANTPlusMuscleOxygenCommandsPage(command, timestamp);
                pcc.sendAcknowledgedData(commandPage);
            }
        }
    }

    /**
     * Empties the slot and the queue but leaves started and acknowledgedMessageBlocked unchanged.
     */
    private void clearCommands() {
        logger.v("clearCommands");
        synchronized (commandState) {
            commandState.processingCommandRequest = null;
            commandState.queuedCommands.clear();
        }
    }
}

package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * Connection confirmation: the app introduces itself to the device, which asks its user to accept
 * the connection.
 */
public interface ConfirmConnection extends Capability {

    enum Role {
        MASTER,
        ADMIN,
    }

    enum State {
        READY,
        WAITING_SETUP,
        WAITING_USER_CONFIRMATION,
        ACCEPTED,
        REJECTED,
        FAILED,
        ;

        /**
         * @return true while a confirmation procedure is running
         */
        public boolean isBusy() {
            return this == WAITING_SETUP || this == WAITING_USER_CONFIRMATION;
        }
    }

    enum Error {
        DEVICE_ERROR,
        CONNECTION_ID_MISMATCH,
        TIMEOUT,
    }

    interface Listener {

        void onConfirmationProcedureStateChange(State state, Error error);

        void onUserAccept();
    }

    void addListener(@NonNull Listener listener);

    void removeListener(@NonNull Listener listener);

    @NonNull
    State getState();

    /**
     * @return the error of the last failed procedure, or null
     */
    @Nullable
    Error getLastError();

    @Nullable
    Role getRole();

    @Nullable
    String getDeviceName();

    @Nullable
    String getAppName();

    @Nullable
    UUID getAppUuid();

    /**
     * Starts the procedure.
     *
     * @return false if a procedure is already running or the control point is not available
     */
    boolean requestConfirmation(@NonNull Role role, @NonNull String deviceName, @NonNull UUID appUuid,
                                @NonNull String appName);

    /**
     * Repeats the last {@link #requestConfirmation} with the same values.
     */
    boolean requestReconfirmation();
}

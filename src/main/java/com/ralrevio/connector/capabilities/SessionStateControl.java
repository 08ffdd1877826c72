package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

/**
 * Starts, stops and laps the session recorded by a sensor.
 */
public interface SessionStateControl extends Capability {

    enum SessionStateCommandType {
        START,
        STOP,
        LAP,
    }

    /**
     * @return true if the command was sent
     */
    boolean sendSessionStateCommand(@NonNull SessionStateCommandType commandType);
}

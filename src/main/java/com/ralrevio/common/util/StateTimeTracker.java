package com.ralrevio.common.util;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;

/**
 * Helper class for classes which will report time since a state changed. 
 */
public class StateTimeTracker<T> {

    @NonNull
    private T state;

    private long stateStartMs;

    /**
     * @param initialState
     */
    public StateTimeTracker(@NonNull T initialState) {
        this.state = initialState;
        // The start time comes from uptime, not wall-clock time.
        this.stateStartMs = TimePeriod.upTimeMs();
    }

    @NonNull
    public synchronized T getState() {
        return state;
    }

    public synchronized long getTimeInStateMs() {
        return TimePeriod.upTimeMs() - stateStartMs;
    }

    /**
     * @param newState
     * @return time in state millis
     */
    public synchronized long set(@NonNull T newState) {
        // Setting an equal state keeps the old start time, so the result is the total time spent
        // in that state. A new state returns 0.
        long now = TimePeriod.upTimeMs();

        if (!state.equals(newState)) {
            state = newState;
            stateStartMs = now;
        }

        return now - stateStartMs;
    }

}

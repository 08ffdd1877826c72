package com.ralrevio.common.threading;

import android.os.Looper;

/**
 * This class encapsulates a general pattern whereby a "polling" operation needs to be called at a regular interval
 * on some thread (actually, a handler's looper).
 */
public abstract class Poller {

    /**
     * Lock for count, period and flag. Public methods also hold the Poller monitor.
     */
    private final PollState state = new PollState();

    private final Handler handler;

    @Deprecated
    public Poller(int pollTimeMs) {
        state.pollTimeMs = pollTimeMs;
        // Uses the constructing thread's looper, so it must be built on a looper thread.
        handler = new Handler("Poller");
    }

    public Poller(int pollTimeMs, String logTag) {
        state.pollTimeMs = pollTimeMs;
        handler = new Handler(logTag);
    }

    public Poller(int pollTimeMs, Looper looper, String logTag) {
        state.pollTimeMs = pollTimeMs;
        handler = new Handler(looper, logTag);
    }

    /**
     * @return The number of times the poller has been called since it was last started/restarted.
     */
    public synchronized long getPollCount() {
        synchronized (state) {
            return state.pollCount;
        }
    }

    /**
     * @return The duration (in millis) of polling since it was last started/restarted.
     */
    public synchronized long getPollCountMs() {
        synchronized (state) {
            // For example, 25 polls at 200 ms gives 5000 ms. This uses the current period.
            return state.pollCount * state.pollTimeMs;
        }
    }

    /**
     * @return The duration (in secs) of polling since it was last started/restarted.
     */
    public synchronized long getPollCountSec() {
        // Integer division truncates, e.g. 1999 ms gives 1.
        return getPollCountMs() / 1000;
    }

    /**
     * @return true if the poller is currently running, false otherwise.
     */
    public synchronized boolean isPolling() {
        synchronized (state) {
            return state.polling;
        }
    }

    /**
     * Reset the poller count (back to 0).
     */
    public synchronized void resetPollCount() {
        synchronized (state) {
            state.pollCount = 0;
        }
    }

    /**
     * Stop and restart the poller (the period defaults to the last set).
     */
    public synchronized void restart() {
        restart(false);
    }

    /**
     * Stop and restart the poller (the period defaults to the last set).
     */
    public synchronized void restart(boolean immediate) {
        synchronized (state) {
            stop();
            start(immediate);
        }
    }

    /**
     * Change the polling period - if polling this will also restart the poller.
     */
    public synchronized void setPollTimeMs(int pollTimeMs) {
        synchronized (state) {
            state.pollTimeMs = pollTimeMs;
            // Only a running poller is restarted, which resets the count to 0.
            if (state.polling) {
                restart();
            }
        }
    }

    /**
     * Start polling (after delay).
     */
    public synchronized boolean start() {
        return start(false);
    }

    /**
     * Start polling (optionally immediately or after delay).
     */
    public synchronized boolean start(boolean immediate) {
        synchronized (state) {
            // Returns false when already polling, and the count is not reset.
            if (state.polling) {
                return false;
            } else {
                state.polling = true;
                state.pollCount = 0;
                if (immediate) {
                    // The first poll runs as soon as the looper gets to it. Later polls follow
                    // every pollTimeMs.
                    handler.post(pollTask);
                } else {
                    schedulePoll();
                }
                return true;
            }
        }
    }

    /**
     * Stop polling.
     */
    public synchronized boolean stop() {
        synchronized (state) {
            boolean wasPolling = state.polling;
            state.polling = false;
            // Clearing the flag covers a run that was already dequeued: it checks the flag and
            // skips onPoll.
            handler.removeCallbacks(pollTask);
            return wasPolling;
        }
    }

    private void schedulePoll() {
        synchronized (state) {
            // Removing before posting keeps at most one pollTask pending.
            handler.removeCallbacks(pollTask);
            handler.postDelayed(pollTask, state.pollTimeMs);
        }
    }

    /**
     * Subclasses must implement this method to do whatever they need to do on the pollee thread.
     */
    protected abstract void onPoll();

    private final Runnable pollTask = new Runnable() {
        @Override
        public synchronized void run() {
            boolean doPollNow;

            synchronized (state) {
                doPollNow = state.polling;
                if (doPollNow) {
                    state.pollCount++;
                    // The next poll is scheduled before onPoll, so the period is counted from the
                    // start of each poll. A stop() inside onPoll still cancels it.
                    schedulePoll();
                }
            }
            if (doPollNow) {
                // Called outside the state lock, so onPoll can call start, stop or the getters.
                onPoll();
            }
        }
    };

    /**
     * Simple struct for maintaining state.
     */
    private static class PollState {
        long pollCount = 0;
        int pollTimeMs;
        boolean polling = false;
    }
}

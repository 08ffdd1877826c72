package com.ralrevio.common.threading;

import android.os.Looper;

/**
 * A specialization for simplifying the polling operation needing to run a runnable on a regular interval.
 */
public class RunPoller extends Poller {

    private final Runnable runnable;

    /**
     * Polls on the constructing thread's looper, so it must be built on a looper thread.
     */
    public RunPoller(int pollTimeMs, String logTag, Runnable runnable) {
        super(pollTimeMs, logTag);
        this.runnable = runnable;
    }

    public RunPoller(int pollTimeMs, Looper looper, String logTag, Runnable runnable) {
        super(pollTimeMs, looper, logTag);
        this.runnable = runnable;
    }

    /**
     * final: each poll simply runs the given runnable on the handler's looper.
     */
    @Override
    protected final void onPoll() {
        runnable.run();
    }

    /**
     * Runs the runnable on the main thread and can be created from any thread.
     */
    public static RunPoller main(int pollTimeMs, String logTag, Runnable runnable) {
        return new RunPoller(pollTimeMs, Looper.getMainLooper(), logTag, runnable);
    }

}

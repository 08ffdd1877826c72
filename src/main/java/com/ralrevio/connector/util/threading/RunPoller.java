/*
 * Deprecated subclass of com.ralrevio.common.threading.RunPoller whose constructors forward poll
 * period, looper, log tag and runnable unchanged to the superclass.
 */
package com.ralrevio.connector.util.threading;

import android.os.Looper;

/**
 * @deprecated use com.ralrevio.common.threading.RunPoller
 */
@Deprecated 
public class RunPoller extends com.ralrevio.common.threading.RunPoller {

    @Deprecated 
    public RunPoller(int pollTimeMs, Looper looper, String logTag, Runnable runnable) {
        super(pollTimeMs, looper, logTag, runnable);
    }

    @Deprecated 
    public RunPoller(int pollTimeMs, String logTag, Runnable runnable) {
        super(pollTimeMs, logTag, runnable);
    }
    
    /**
     * Passes the main thread's Looper, for callers that want the runnable polled on the UI thread.
     */
    @Deprecated 
    public static RunPoller main(int pollTimeMs, String logTag, Runnable runnable) {
        return new RunPoller(pollTimeMs, Looper.getMainLooper(), logTag, runnable);
    }
}

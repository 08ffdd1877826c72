/*
 * Deprecated subclass of com.ralrevio.common.threading.Handler whose constructors pass their
 * arguments unchanged to the matching superclass constructors.
 */
package com.ralrevio.connector.util.threading;

import android.os.Looper;

/**
 * @deprecated use com.ralrevio.common.threading.Handler
 */
@Deprecated 
public class Handler extends com.ralrevio.common.threading.Handler {

    @Deprecated 
    public Handler(String logTag) {
        super(logTag);
    }

    @Deprecated 
    public Handler(android.os.Handler.Callback callback, String logTag) {
        super(callback, logTag);
    }

    @Deprecated 
    public Handler(Looper looper, android.os.Handler.Callback callback, String logTag) {
        super(looper, callback, logTag);
    }

    @Deprecated 
    public Handler(Looper looper, String logTag) {
        super(looper, logTag);
    }

    /**
     * Supplies the main thread's Looper, so messages sent to this handler run on the UI thread.
     */
    @Deprecated 
    public static Handler main(String logTag) {
        return new Handler(Looper.getMainLooper(), logTag);
    }
}

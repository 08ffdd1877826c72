/*
 * Thin subclass of the platform message handler that prefixes its logger with a caller-supplied
 * tag and logs verbosely on creation and on each dispatched message; all other behaviour is left
 * to the platform handler.
 */
package com.ralrevio.common.threading;

import android.os.Looper;
import android.os.Message;

import com.ralrevio.common.log.Logger;

public class Handler extends android.os.Handler {

    private final Logger log = new Logger("Handler");

    public Handler(Callback callback, String logTag) {
        super(callback);
        log.setPrefix(logTag);
        log.v(this);
    }

    public Handler(Looper looper, Callback callback, String logTag) {
        super(looper, callback);
        log.setPrefix(logTag);
        log.v(this);
    }

    public Handler(Looper looper, String logTag) {
        super(looper);
        log.setPrefix(logTag);
        log.v(this);
    }

    public Handler(String logTag) {
        super();
        log.setPrefix(logTag);
        log.v(this);
    }

    @Override
    public void dispatchMessage(Message msg) {
        log.v("dispatchMessage");
        super.dispatchMessage(msg);
    }

    /**
     * Binds to the main looper, so posted work runs on the UI thread whichever thread calls this.
     */
    public static Handler main(String logTag) {
        return new Handler(Looper.getMainLooper(), logTag);
    }
}

/*
 * Deprecated abstract subclass of com.ralrevio.common.threading.Poller; its constructors pass poll
 * period, looper and log tag straight to the superclass.
 */
package com.ralrevio.connector.util.threading;

import android.os.Looper;

/**
 * 
 * @deprecated use com.ralrevio.common.threading.Poller
 */
@Deprecated 
public abstract class Poller extends com.ralrevio.common.threading.Poller {

    @Deprecated 
    public Poller(int pollTimeMs) {
        super(pollTimeMs);
    }

    @Deprecated 
    public Poller(int pollTimeMs, Looper looper, String logTag) {
        super(pollTimeMs, looper, logTag);
    }

    @Deprecated 
    public Poller(int pollTimeMs, String logTag) {
        super(pollTimeMs, logTag);
    }

}

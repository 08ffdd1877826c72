/*
 * Owns one background HandlerThread and a handler on its looper, so callers can post work to it
 * between start() and stop(). All four operations lock the same PosterState object, so the thread
 * and handler are created, read and cleared together. Posting before start or after stop logs an
 * error and returns false instead of throwing.
 */
package com.ralrevio.common.threading;

import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

/**
 * This class encapsulates a thread and associated handler.
 */
public class HandlerThreadPoster {

    private static final Logger log = new Logger("HandlerThreadPoster");

    private final PosterState state = new PosterState();

    private final String threadName;

    public HandlerThreadPoster(String name) {
        this.threadName = name;
    }

    /**
     * Post a runnable to the thread.
     */
    public boolean post(Runnable r) {
        synchronized (state) {
            if (state.handler != null) {
                return state.handler.post(r);
            } else {
                log.e("post no handler");
            }
        }
        return false;
    }

    /**
     * Post a delayed runnable to the thread.
     */
    public boolean postDelayed(Runnable r, long delayMillis) {
        synchronized (state) {
            if (state.handler != null) {
                return state.handler.postDelayed(r, delayMillis);
            } else {
                log.e("post no handler");
            }
        }
        return false;
    }

    /**
     * Start the thread.
     */
    @NonNull
    public HandlerThreadPoster start() {
        synchronized (state) {
            if (state.thread == null) {
                state.thread = new HandlerThread(threadName);
                state.thread.start();
                // getLooper() waits until the started thread has prepared its looper, which is why
                // start() must come first.
                state.handler = new android.os.Handler(state.thread.getLooper());
            } else {
                log.w("start already started");
            }
        }
        return this;
    }

    /**
     * Stop the thread.
     */
    public void stop() {
        synchronized (state) {
            if (state.thread != null) {
                // quit() discards pending messages, so queued work is dropped; clearing the
                // handler makes later posts return false.
                state.thread.quit();
                state.thread = null;
                state.handler = null;
            } else {
                log.w("stop already stopped");
            }
        }
    }

    private static class PosterState {
        HandlerThread thread;
        android.os.Handler handler;
    }
}

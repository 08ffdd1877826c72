/*
 * resolveHost looks up a host name on the calling thread, blocking for up to five attempts with a
 * one second sleep after each failure. It returns nothing: the outcome only goes to the log.
 * resolveHostSafe keeps that blocking work off the main thread. On the main looper it runs the
 * lookup in the AsyncTask thread pool and calls the listener from onPostExecute; on any other
 * thread it resolves inline and then calls the listener. The listener is called whether or not the
 * host resolved.
 */
package com.ralrevio.common.net;

import android.os.AsyncTask;
import android.os.Looper;

import com.ralrevio.common.log.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves a host name, retrying with a one second pause after each failed attempt.
 */
public class HostResolver {

    public interface ResolveListener {
        void onComplete();
    }

    private static final Logger logger = new Logger("HostResolver");

    public static void resolveHost(String host) {
        final int maxAttempts = 5;
        int attempt = 0;
        // The post-increment makes attempt 1 on the first pass and 5 on the last, so the body runs
        // five times at most.
        while (attempt++ < maxAttempts) {
            try {
                InetAddress byName = InetAddress.getByName(host);
                if (attempt == 1) {
                    logger.v("create", host, "resolved to", byName, "on first attempt");
                } else {
                    logger.w("create", host, "resolved to", byName, "on attempt", attempt);
                }
                return;
            } catch (UnknownHostException e) {
                logger.w("create UnknownHostException", host, "resolution failed on attempt", attempt);
            }
            try {
                // The sleep also follows the last failed attempt, so a host that never resolves
                // blocks for about five seconds plus lookup time.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void resolveHostSafe(final String host, final ResolveListener listener) {
        final Looper myLooper = Looper.myLooper();
        // Looper.myLooper() is null on a thread without a looper, which also takes the inline
        // branch.
        if (myLooper == Looper.getMainLooper()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    resolveHost(host);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    notifyComplete(result);
                }

                private void notifyComplete(Void result) {
                    listener.onComplete();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            resolveHost(host);
            listener.onComplete();
        }
    }

}

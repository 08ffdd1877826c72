/*
 * Downloads a URL on a dedicated background thread and writes the body into a caller-supplied
 * output stream, posting progress and one final result to an Observer through a Handler. begin
 * parses the URL, starts the single DownloadThread and acquires a partial wake lock, which
 * notifyResult releases when the result is delivered. cancel sets a flag and interrupts the
 * thread, which checks the flag between its blocking steps and reports CANCELLED. The thread
 * closes the output stream in every outcome before reporting.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.net.HttpURLConnectionFactory;
import com.ralrevio.common.threading.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asynchronous download a URL to an output stream
 */
public class AsyncDownload {

    private final Logger logger;

    /**
     * Keeps the CPU running during the transfer; acquired in begin and released in notifyResult.
     */
    private final PowerManager.WakeLock wakeLock;

    private class DownloadThread extends Thread {

        final URL url;
        final Handler handler;
        /**
         * Set from the caller's thread by cancel and polled by run after connecting, after reading
         * the status, on each read and after the loop.
         */
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        DownloadThread(URL url, Handler handler) {
            this.url = url;
            this.handler = handler;
        }

        @Override
        public void run() {
            logger.d("run");

            AsyncDownloadError error = null;

            InputStream input = null;
            HttpURLConnection urlConnection = null;

            try {
                urlConnection = HttpURLConnectionFactory.create(url);
                // The same timeout covers connecting and each read; 0, as passed by the shorter
                // constructor, means no timeout for HttpURLConnection.
                urlConnection.setConnectTimeout(connectionTimeoutMs);
                urlConnection.setReadTimeout(connectionTimeoutMs);
                urlConnection.connect();

                if (cancelled.get())
                    throw new CancelledException();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                int httpResponseCode = urlConnection.getResponseCode();

                if (cancelled.get())
                    throw new CancelledException();

                // Any status other than 200, such as 404, becomes SERVER_ERROR and nothing is
                // written to the stream.
                if (httpResponseCode == HttpURLConnection.HTTP_OK) {
                    reportProgress(0);
                    // Content length is -1 when the server sends none, in which case only the
                    // initial 0% is reported.
                    int fileLength = urlConnection.getContentLength();

                    // download the file
                    input = urlConnection.getInputStream();
                    byte data[] = new byte[4096];
                    long total = 0;
                    int count, lastReportedProgressPercent = -1;
                    while ((count = input.read(data)) != -1) {

                        // interrupted() is the static Thread.interrupted, which tests and clears
                        // the interrupt flag of the running thread, here the download thread
                        // itself.
                        if (this.interrupted() || cancelled.get())
                            throw new CancelledException();

                        total += count;
                        if (fileLength > 0) {
                            // Computed in long so total*100 does not overflow; with 2048 of 8192
                            // bytes read this gives 25. A post is made only when the value rises,
                            // so the loop posts at most once per percentage value.
                            final int progressPercent = (int) (total * 100 / fileLength);
                            if (progressPercent > lastReportedProgressPercent) {
                                lastReportedProgressPercent = progressPercent;
                                reportProgress(progressPercent);
                            }
                        }
                        outputStream.write(data, 0, count);
                    }

                    if (cancelled.get())
                        throw new CancelledException();

                    logger.d("run download complete");
                }
                else {
                    String responseMessage = urlConnection.getResponseMessage();
                    logger.e("run invalid response code", httpResponseCode, responseMessage, url);
                    error = AsyncDownloadError.SERVER_ERROR;
                }

            }
            catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of InterruptedIOException, so this clause
                // must stay first or timeouts would be reported as CANCELLED.
                logger.e("run SocketTimeoutException", e);
                error = AsyncDownloadError.CONNECTION_TIMEOUT;
            }
            catch (InterruptedIOException e) {
                logger.w("run download cancelled");
                // Other InterruptedIOExceptions, such as a blocking read ended by cancel's
                // interrupt, count as a cancellation.
                error = AsyncDownloadError.CANCELLED;
            }
            catch (IOException e) {
                logger.e("run IOException", e);
                error = AsyncDownloadError.CONNECTION_ERROR;
            }
            catch (CancelledException e) {
                logger.w("run download cancelled");
                error = AsyncDownloadError.CANCELLED;
            }
            finally {
                logger.d("run closing");

                if (input != null) {
                    try {
                        input.close();
                    }
                    catch (IOException e) {
                        logger.e("run close input error", e.getMessage());
                        e.printStackTrace();
                    }
                }

                // The output stream is closed here on success, failure and cancel alike, so the
                // caller must not write to it afterwards; closing a BufferedOutputStream also
                // flushes it.
                try {
                    if (outputStream != null)
                        outputStream.close();
                }
                catch (IOException e) {
                    logger.e("run close output error", e.getMessage());
                    e.printStackTrace();
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // The result is posted only after the streams and the connection are closed, so
            // observers see fully flushed output.
            final AsyncDownloadError finalError = error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyResult(finalError);
                }
            });
        }

        private void reportProgress(final int progressPercent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onDownloadProgressChanged(AsyncDownload.this, progressPercent);
                }
            });
        }

        /**
         * Runs on the handler's thread; a null error means success, and exactly one of
         * onDownloadFailed or onDownloadComplete is called.
         */
        private void notifyResult(AsyncDownloadError error) {
            logger.d("onPostExecute");

            if (wakeLock.isHeld())
                wakeLock.release();

            if (error != null) {
                observer.onDownloadFailed(AsyncDownload.this, error);
            }
            else {
                observer.onDownloadComplete(AsyncDownload.this);
            }

        }

        public void cancel() {
            // The flag is set before interrupting so that the thread, once woken by the interrupt,
            // already sees it at its next check.
            cancelled.set(true);
            this.interrupt();
        }
    }

    /**
     * begin in this class returns SUCCESS, DOWNLOAD_IN_PROGRESS or INVALID_URL_ERROR; FILE_ERROR
     * is used by AsyncFileDownload.
     */
    public enum AsyncStartDownloadResult {
        DOWNLOAD_IN_PROGRESS,
        FILE_ERROR,
        INVALID_URL_ERROR,
        SUCCESS;

        public boolean success() {
            return this == SUCCESS;
        }
    }

    public enum AsyncDownloadError {
        CONNECTION_ERROR,
        SERVER_ERROR,
        CANCELLED,
        CONNECTION_TIMEOUT,
    }

    public interface Observer {

        void onDownloadProgressChanged(@NonNull AsyncDownload download, int progressPercent);

        void onDownloadFailed(@NonNull AsyncDownload download, @NonNull AsyncDownloadError error);

        void onDownloadComplete(@NonNull AsyncDownload download);

    }

    private final Observer observer;
    private final String url;
    private final OutputStream outputStream;
    private final int connectionTimeoutMs;

    private static class CancelledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    private final DownloadState state = new DownloadState();

    public AsyncDownload(@NonNull String url, @NonNull OutputStream outputStream, @NonNull Context context,
            int connectionTimeoutMs, @NonNull Observer observer) {
        this.logger = new Logger("AsyncDownload").setPrefix(url);
        this.url = url;
        this.outputStream = outputStream;
        this.observer = observer;
        this.connectionTimeoutMs = connectionTimeoutMs;

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is created here but not acquired until begin.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    }

    public AsyncDownload(@NonNull String url, @NonNull OutputStream outputStream, @NonNull Context context,
            @NonNull Observer observer) {
        this(url, outputStream, context, 0, observer);
    }

    @NonNull
    public AsyncStartDownloadResult begin() {

        URL downloadUrl = null;

        {
            try {
                // The URL is parsed before taking the lock, so a malformed URL returns without
                // starting a thread or taking the wake lock.
                downloadUrl = new URL(url);
            }
            catch (MalformedURLException e) {
                logger.e("begin", e.getMessage());
                e.printStackTrace();
                return AsyncStartDownloadResult.INVALID_URL_ERROR;
            }
        }

        AsyncStartDownloadResult result;

        synchronized (state) {
            // state.thread is never reset, so after a download finishes or is cancelled begin
            // still returns DOWNLOAD_IN_PROGRESS; each instance downloads once.
            if (state.thread == null) {
                logger.d("begin starting download", url);
                state.thread = new DownloadThread(downloadUrl, Handler.main("AsyncDownload"));
                state.thread.start();
                wakeLock.acquire();
                result = AsyncStartDownloadResult.SUCCESS;
            }
            else {
                logger.e("begin already started");
                result = AsyncStartDownloadResult.DOWNLOAD_IN_PROGRESS;
            }
        }

        return result;
    }

    public void cancel() {
        synchronized (state) {
            // Before begin there is no thread and only an error is logged; a running download
            // reports its cancellation later through onDownloadFailed with CANCELLED.
            if (state.thread != null) {
                logger.d("cancel");
                state.thread.cancel();
            }
            else {
                logger.e("cancel aready cancelled");
            }
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public String getUrl() {
        return url;
    }

    private final class DownloadState {
        DownloadThread thread;

        DownloadState() {
        }
    }

}

/*
 * Downloads a URL into a file by running AsyncDownload over a buffered stream on that file. begin
 * deletes and recreates the file, opens the stream and starts a new AsyncDownload whose callbacks
 * go to downloadObserver. That adapter passes on callbacks only from the download most recently
 * stored in the holder. It deletes the file when that download fails and hands the file to the
 * observer on success.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Asynchronous download and save file.
 * <p>
 * NOTE: call observer on main thread
 */
public class AsyncFileDownload {

    private final Logger logger;

    /**
     * Guarded by its own monitor; holds the AsyncDownload started by the latest begin, or null
     * before the first.
     */
    private static class DownloadHolder {
        AsyncDownload download;
    }

    public interface Observer {

        void onDownloadProgressChanged(@NonNull AsyncFileDownload download, int progressPercent);

        void onDownloadFailed(@NonNull AsyncFileDownload download, @NonNull AsyncDownload.AsyncDownloadError error);

        void onDownloadComplete(@NonNull AsyncFileDownload download, @NonNull File file);

    }

    private final Observer observer;
    private final String url;
    private final File file;
    private final Context context;
    private final int connectionTimeoutMs;

    private final DownloadHolder holder = new DownloadHolder();

    /**
     * Each callback first drops events from downloads replaced by a later begin, so the observer
     * only hears about the current one.
     */
    private final AsyncDownload.Observer downloadObserver = new AsyncDownload.Observer() {
        @Override
        public void onDownloadProgressChanged(@NonNull AsyncDownload download, int progressPercent) {
            logger.d("<< onDownloadProgressChanged", progressPercent);
            if (!isCurrent(download))
                return;
            observer.onDownloadProgressChanged(AsyncFileDownload.this, progressPercent);
        }

        @Override
        public void onDownloadFailed(@NonNull AsyncDownload download, @NonNull AsyncDownload.AsyncDownloadError error) {
            logger.d("<< onDownloadFailed", error);
            if (!isCurrent(download))
                return;
            // Removes the partial or empty file on every failure, cancellation included, so a file
            // is left only after success.
            file.delete();
            observer.onDownloadFailed(AsyncFileDownload.this, error);
        }

        @Override
        public void onDownloadComplete(@NonNull AsyncDownload download) {
            logger.d("<< onDownloadComplete");
            if (!isCurrent(download))
                return;
            observer.onDownloadComplete(AsyncFileDownload.this, file);
        }
    };

    private boolean isCurrent(AsyncDownload download) {
        synchronized (holder) {
            // Reference comparison: only the exact instance stored by begin counts as current.
            return holder.download == download;
        }
    }

    public AsyncFileDownload(@NonNull String url, @NonNull File file, @NonNull Context context,
            int connectionTimeoutMs, @NonNull Observer observer) {
        // Nulls are rejected here with IllegalArgumentException rather than left to fail later on
        // the download thread.
        if (url == null)
            throw new IllegalArgumentException("url arg is null");

        if (file == null)
            throw new IllegalArgumentException("file arg is null");

        if (context == null)
            throw new IllegalArgumentException("context arg is null");

        if (observer == null)
            throw new IllegalArgumentException("observer arg is null");

        this.logger = new Logger("AsyncFileDownload").setPrefix(url);
        this.url = url;
        this.file = file;
        this.context = context;
        this.connectionTimeoutMs = connectionTimeoutMs;
        this.observer = observer;
    }

    public AsyncFileDownload(@NonNull String url, @NonNull File file, @NonNull Context context,
            @NonNull Observer observer) {
        this(url, file, context, 0, observer);
    }

    @NonNull
    public AsyncDownload.AsyncStartDownloadResult begin() {

        // Any earlier copy is removed first so the new file starts empty; the result of delete is
        // not checked.
        if (file.exists()) {
            logger.d("begin deleting", file);
            file.delete();
        }

        try {
            // Creates missing parent directories; an IOException from createNewFile returns
            // FILE_ERROR before any download starts.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        catch (IOException e) {
            logger.e("begin create file FAILED", e.getMessage());
            e.printStackTrace();
            return AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
        }

        AsyncDownload.AsyncStartDownloadResult result;

        try {
            // This stream is handed to AsyncDownload, whose thread closes and thereby flushes it
            // when the download ends.
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));

            AsyncDownload download = new AsyncDownload(url, os, context, connectionTimeoutMs, downloadObserver);
            // The holder is updated before begin so that callbacks from the new download already
            // pass isCurrent.
            synchronized (holder) {
                holder.download = download;
            }

            result = download.begin();
        }
        catch (FileNotFoundException e) {
            logger.e("begin open output stream FAILED", e.getMessage());
            e.printStackTrace();
            result = AsyncDownload.AsyncStartDownloadResult.FILE_ERROR;
        }

        return result;
    }

    public void cancel() {
        logger.d("cancel");

        AsyncDownload download;
        // The download is read under the lock but cancelled outside it; before the first begin
        // there is nothing to cancel.
        synchronized (holder) {
            download = holder.download;
        }

        if (download != null)
            download.cancel();
    }

    public File getFile() {
        return file;
    }

    public String getUrl() {
        return url;
    }

}

/*
 * Downloads a URL into memory and hands the body to the observer as a String, forwarding progress
 * and failures unchanged. One AsyncDownload writing to a ByteArrayOutputStream is created in the
 * constructor, so a second begin returns DOWNLOAD_IN_PROGRESS.
 */
package com.ralrevio.connector.util.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

/**
 * Asynchronous download and return file contents as a string.
 * <p>
 * NOTE: call observer on main thread
 */
public class AsyncStringDownload {

    private final Logger logger;

    public interface Observer {

        void onDownloadProgressChanged(@NonNull AsyncStringDownload download, int progressPercent);

        void onDownloadFailed(@NonNull AsyncStringDownload download, @NonNull AsyncDownload.AsyncDownloadError error);

        void onDownloadComplete(@NonNull AsyncStringDownload download, @NonNull String text);

    }

    private final Observer observer;
    private final AsyncDownload download;

    private final AsyncDownload.Observer downloadObserver = new AsyncDownload.Observer() {
        @Override
        public void onDownloadProgressChanged(@NonNull AsyncDownload download, int progressPercent) {
            logger.d("<< onDownloadProgressChanged", progressPercent);
            // Progress and failures are forwarded without filtering, since this wrapper only ever
            // owns one download.
            observer.onDownloadProgressChanged(AsyncStringDownload.this, progressPercent);
        }

        @Override
        public void onDownloadFailed(@NonNull AsyncDownload download, @NonNull AsyncDownload.AsyncDownloadError error) {
            logger.e("<< onDownloadFailed", error);
            observer.onDownloadFailed(AsyncStringDownload.this, error);
        }

        @Override
        public void onDownloadComplete(@NonNull AsyncDownload download) {
            logger.d("<< onDownloadComplete");
            final Observer observer = AsyncStringDownload.this.observer;
            // The cast holds because the constructor supplies a ByteArrayOutputStream; closing it
            // on the download thread does not discard its bytes.
            ByteArrayOutputStream baos = (ByteArrayOutputStream) download.getOutputStream();
            // Bytes are decoded with the platform default charset.
            String text = new String(baos.toByteArray());
            observer.onDownloadComplete(AsyncStringDownload.this, text);
        }
    };

    public AsyncStringDownload(@NonNull String url, @NonNull Context context, @NonNull Observer observer) {
        this.logger = new Logger("AsyncStringDownload").setPrefix(url);
        this.observer = observer;
        // Uses timeout 0 through the shorter constructor, so connecting and reading have no time
        // limit.
        this.download = new AsyncDownload(url, new ByteArrayOutputStream(), context, downloadObserver);
    }

    @NonNull
    public AsyncDownload.AsyncStartDownloadResult begin() {
        logger.d("begin");
        return download.begin();
    }

    public void cancel() {
        logger.d("cancel");
        // Cancelling before begin only logs an error inside AsyncDownload.
        download.cancel();
    }

    public String getUrl() {
        return download.getUrl();
    }

}

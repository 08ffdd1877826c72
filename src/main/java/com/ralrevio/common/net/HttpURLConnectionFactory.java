/*
 * Opens an HttpURLConnection for a URL after first looking up its host through
 * HostResolver.resolveHost. That lookup blocks the caller and its outcome does not stop the
 * connection attempt. An optional request method is applied to the connection. A URL whose
 * connection is not HTTP-based causes an IOException.
 */
package com.ralrevio.common.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpURLConnectionFactory {

    private static final Logger logger = new Logger("HttpURLConnectionFactory");

    @NonNull
    public static HttpURLConnection create(@NonNull URL url) throws IOException {
        return create(url, null);
    }

    @NonNull
    public static HttpURLConnection create(@NonNull URL url, @Nullable String requestMethod) throws IOException {
        HostResolver.resolveHost(url.getHost());

        final URLConnection urlConnection = url.openConnection();
        if (urlConnection instanceof HttpURLConnection) {
            final HttpURLConnection conn = (HttpURLConnection) urlConnection;

            // When null, the connection keeps HttpURLConnection's default method, GET.
            if (requestMethod != null) {
                conn.setRequestMethod(requestMethod);
            }

            return conn;
        } else {
            throw new IOException("Unexpected class " + urlConnection.getClass().getSimpleName());
        }
    }
}

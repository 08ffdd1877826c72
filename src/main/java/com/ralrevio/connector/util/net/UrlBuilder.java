/*
 * Builds a URL string from either a whole base URL given to setUrl or from scheme, host, port and
 * path, then appends the query map. Each component setter discards a base set earlier, so the most
 * recent form wins, while queries survive until removed or reset.
 */
package com.ralrevio.connector.util.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    @NonNull private String scheme = "http";
    @Nullable private String host;
    private int port = 80;
    @Nullable private String path;
    /**
     * Whole base from setUrl; when non-null, buildUrl uses it in place of scheme, host, port and
     * path.
     */
    @Nullable private String url;

    /**
     * Names are unique, so adding a name again overwrites its value; HashMap iteration, not
     * insertion order, decides parameter order.
     */
    @NonNull private final Map<String, String> queries = new HashMap<>();

    @NonNull public UrlBuilder setScheme(@NonNull String mScheme) {
        scheme = mScheme;
        url = null;
        return this;
    }

    @NonNull public UrlBuilder setHost(@Nullable String mHost) {
        host = mHost;
        url = null;
        return this;
    }

    @NonNull public UrlBuilder setPort(int mPort) {
        port = mPort;
        url = null;
        return this;
    }

    @NonNull public UrlBuilder setPath(@Nullable String mPath) {
        path = mPath;
        url = null;
        return this;
    }

    @NonNull public UrlBuilder addQuery(@NonNull String name, @NonNull String value) {
        queries.put(name, value);
        return this;
    }

    @NonNull public UrlBuilder removeQuery(@NonNull String name) {
        queries.remove(name);
        return this;
    }

    @NonNull public UrlBuilder setUrl(@NonNull String url) {
        this.url = url;
        return this;
    }

    @NonNull
    public String buildUrl() {
        StringBuilder builder = new StringBuilder();
        if (url != null) {
            builder.append(url);
        } else {
            builder.append(scheme).append("://");
            builder.append(host);
            // Port 80 is omitted whatever the scheme, so https on port 80 prints no port.
            if (port != 80) builder.append(":").append(port);
            builder.append("/");
            if (path != null) builder.append(path);
        }

        if (!queries.isEmpty()) {
            builder.append("?");
            for (Map.Entry<String, String> entry : queries.entrySet()) {
                builder.append(urlEncodeUTF8(entry.getKey())).append("=").append(urlEncodeUTF8(entry.getValue())).append("&");
            }
        }

        // Every pair ends with &, so the regex drops the last one; q set to "x y" ends the URL
        // with ?q=x+y.
        String s = builder.toString().replaceAll("&$", "");

        assert s != null;

        return s;
    }

    @NonNull
    public String buildQuery() {
        StringBuilder builder = new StringBuilder();

        if (!queries.isEmpty()) {
            builder.append("?");
            for (Map.Entry<String, String> entry : queries.entrySet()) {
                builder.append(urlEncodeUTF8(entry.getKey())).append("=").append(urlEncodeUTF8(entry.getValue())).append("&");
            }
        }

        String s = builder.toString().replaceAll("&$", "");

        assert s != null;

        return s;
    }

    @NonNull
    public static String urlEncodeUTF8(@NonNull String s) {
        try {
            // Form encoding, so spaces become + and reserved characters are percent-escaped; on
            // failure an empty string is returned instead.
            String text = URLEncoder.encode(s, "UTF-8");

            assert text != null;

            return text;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    @NonNull
    public UrlBuilder resetQuery() {
        queries.clear();
        return this;
    }

}

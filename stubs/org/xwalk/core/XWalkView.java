// Stand-in for Crosswalk's XWalkView (org.xwalk.core), a web renderer that no registry serves. It
// renders nothing and runs no script: it fetches the http(s) pages it is told to load and then
// reports load-finished to its resource client, hands the links that the page opens (openLink) to
// that client, and keeps the javascript: URLs it was given so they can be read.
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class XWalkView extends FrameLayout {
    private final XWalkSettings settings = new XWalkSettings();
    private final List<String> javascriptCalls = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private volatile String page;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    /** Loads url; content, when given, is the page itself and nothing is fetched. */
    public void load(final String url, final String content) {
        if (url != null && url.startsWith("javascript:")) {
            synchronized (javascriptCalls) {
                javascriptCalls.add(url);
            }
            return;
        }
        if (content != null) {
            page = content;
            mainHandler.post(() -> resourceClient.onLoadFinished(this, url));
            return;
        }
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                page = out.toString("UTF-8");
                mainHandler.post(() -> resourceClient.onLoadFinished(this, url));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** Opens a link as the page would: the resource client may take it, else it is loaded. */
    public void openLink(String url) {
        if (!resourceClient.shouldOverrideUrlLoading(this, url)) {
            load(url, null);
        }
    }

    /** The last page fetched or given, or null before any has loaded. */
    public String getPage() {
        return page;
    }

    /** The javascript: URLs given to load so far, oldest first. */
    public List<String> getJavascriptCalls() {
        synchronized (javascriptCalls) {
            return new ArrayList<>(javascriptCalls);
        }
    }
}

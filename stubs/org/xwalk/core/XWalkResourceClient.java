// Stand-in for Crosswalk's XWalkResourceClient (org.xwalk.core), which no registry serves: the
// callbacks through which the web view hands links and load-finished to the app.
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    /** Returns true when the app handled the link, so the view does not load it. */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public void onLoadFinished(XWalkView view, String url) {
    }
}

// Stand-in for Crosswalk's XWalkSettings (org.xwalk.core), which no registry serves.
package org.xwalk.core;

public class XWalkSettings {
    private boolean javaScriptEnabled;

    public void setJavaScriptEnabled(boolean enabled) {
        javaScriptEnabled = enabled;
    }

    public boolean getJavaScriptEnabled() {
        return javaScriptEnabled;
    }
}

// Stand-in for Crosswalk's XWalkSettings (org.xwalk.core), which no registry serves.
package org.xwalk.core;

public class XWalkSettings {
    public void setJavaScriptEnabled(boolean enabled) {
        // The stand-in view runs no script, so there is nothing to switch.
    }
}

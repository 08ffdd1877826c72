package com.ralrevio.connector.conn.stacks.ant;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Settings handed to the ANT+ plugins.
 */
public class ANTSettings {

    /**
     * The proximity threshold (0 to 10) of a plugin's search for a device; 0 searches without a
     * proximity limit.
     */
    public static int getSearchProximityThreshold(@NonNull Context context) {
        return 0;
    }
}

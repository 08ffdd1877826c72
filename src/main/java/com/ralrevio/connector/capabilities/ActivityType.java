/*
 * Lists activity kinds, each with an integer code, and maps a code back to its constant through a
 * table built once when the enum loads.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public enum ActivityType {

    NONE(0),
    RUNNING(1),
    INDOOR_CYCLING(2),
    CYCLING(3),
    SWIMMING(4),
    X_COUNTING(5),
    RUNNING_FILTERED(6),
    ELLIPTICAL(7),
    ;
    
    private final int code;
    
    ActivityType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
    
    public static ActivityType fromCode(int code) {
        return codeMap.get(code);
    }
    
    private static final SparseArray<ActivityType> codeMap = new SparseArray<>();
    
    /**
     * Cache of values by code
     */
    static {
        ActivityType[] values = values();
        for (ActivityType value : values) {
            // There is no duplicate check, so a repeated code would overwrite the earlier entry
            // and keep the later constant; fromCode(7) gives ELLIPTICAL and fromCode(8) gives
            // null.
            codeMap.put(value.getCode(), value);
        }
    }

}

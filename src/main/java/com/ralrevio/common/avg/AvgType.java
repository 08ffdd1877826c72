package com.ralrevio.common.avg;

import android.util.SparseArray;

/**
 * A definition of avg type, can be returned for specific use cases.
 */
public enum AvgType {

    /**
     * Codes are separate from ordinals and are looked up by fromCode(). They must stay unique.
     */
    AVG			(0),	// Avg
    MAX			(1),	// Max
    MIN			(2),	// Min
    RANGE		(3),	// Max-Min
    ACCUM		(4),	// Accum
    ACCUM_OVER_TIME	(5),	// Accum per second
    LAST		(6),	// Last value
    FIRST		(7);	// First value

    public static final AvgType[] VALUES = AvgType.values();
    
    private final int code;

    AvgType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
    
    public boolean isFirst() {
        return this == AvgType.FIRST;
    }
    
    public boolean isLast() {
        return this == AvgType.LAST;
    }
    
    public boolean isAccum() {
        return this == AvgType.ACCUM;
    }

    /////
    // BEGIN: Utility method to get AvgType from code.
    /////
    
    private static final SparseArray<AvgType> codeLookup = new SparseArray<>();
    
    static {
        // A duplicate code makes class initialisation fail with AssertionError.
        for (AvgType v : AvgType.VALUES) {
        	if (codeLookup.get(v.code) != null) {
        		throw new AssertionError("Non unique code");
        	}
        	codeLookup.put(v.code, v);
        }
    }
    
    /**
     * Returns null for a code with no matching constant.
     */
    public static AvgType fromCode(int code) {
        return codeLookup.get(code);
    }
    
    /////
    // END: Utility method to get AvgType from code.
    /////
    
}

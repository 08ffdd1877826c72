/*
 * Maps the integer codes of a bike power component, right pedal 0 and left pedal 1, to enum
 * constants and back, with UNKNOWN holding its own code of -1.
 */
package com.ralrevio.connector.pages.antplus.bikepower;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum ANTPlusBikePowerComponentType {

    RIGHT_PEDAL(0),

    LEFT_PEDAL(1),
    
    UNKNOWN(-1);
    
    @NonNull
    private static final ANTPlusBikePowerComponentType[] ALL_TYPES = values();
    
    private final int code;
    
    private ANTPlusBikePowerComponentType(int componentType) {
        this.code = componentType;
    }
    
    /**
     * Returns the type with the given code, or null if no type matches.
     */
    @Nullable
    public static ANTPlusBikePowerComponentType fromCode(int code) {
        // Only an exact code match returns a constant: fromCode(-1) gives UNKNOWN, while an
        // unmatched code such as 2 gives null.
        for (ANTPlusBikePowerComponentType type : ALL_TYPES) {
            if (type.code == code) {
                return type;
            }
        }
        
        return null;
    }
    
    public int getCode() {
        return code;
    }
    
}

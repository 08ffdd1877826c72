/*
 * Base Data implementation that stores a reading's TimeInstant and answers both time getters from
 * it.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;

import java.text.DecimalFormat;

public class CapabilityData implements Capability.Data {

    /**
     * The pattern forces two decimal places with no leading zero, so 3.14159 prints as 3.14 and
     * 0.5 as .50.
     */
    @NonNull
    protected static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");
    
    // ------------------------------------------------------------------------------------------
    
    @NonNull
    private final TimeInstant time;
    
    public CapabilityData(@NonNull TimeInstant time) {
        this.time = time;
    }
    
    @Override
    @NonNull
    public TimeInstant getTime() {
        return time;
    }
    
    @Override
    public long getTimeMs() {
        return time.asMs();
    }

}

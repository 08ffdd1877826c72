/*
 * Declares cycling-motion types: whether riding is indoor or outdoor, and the rider position,
 * which maps to and from a one-byte code.
 */
package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

public interface CycleMotion extends Capability {

    public enum CycleMotionType {
        INDOOR,
        OUTDOOR,
    }
    
    public enum RiderPosition {
        
        NOT_AVAILABLE(0x0),
        UNKNOWN(0x1),
        SITTING(0x2),
        STANDING(0x3),
        INVALID(0xFF);
        
        /**
         * Stored as a signed byte, so the 0xFF of INVALID is held as -1; getCode masks it with
         * 0xFF to give back 255.
         */
        private final byte code;
        
        RiderPosition(int code) {
            this.code = (byte) code;
        }
        
        private int getCode() {
            return code & 0xFF;
        }
        
        /**
         * fromCode(255) returns INVALID, while fromCode(-1) returns null because the only keys are
         * 0 to 3 and 255.
         */
        public static RiderPosition fromCode(int code) {
            return positionsByCode.get(code);
        }

        // ------------------------------------------------------------------------------------------

        private static final SparseArray<RiderPosition> positionsByCode = new SparseArray<>();

        /**
         * Cache of values by code
         */
        static {
            RiderPosition[] values = values();
            for (RiderPosition value : values) {
                positionsByCode.put(value.getCode(), value);
            }
        }

    }

}

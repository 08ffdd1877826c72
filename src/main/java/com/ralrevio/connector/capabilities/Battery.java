package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.Map;
import java.util.Set;

/**
 * Battery capability. Data is read on request or pushed to listeners.
 */
public interface Battery extends Capability {

    enum BatteryLevel {

        CRITICAL    (0x0),

        LOW         (0x1),

        GOOD        (0x2),

        /**
         * UNKNOWN uses 0xFF (255), which lies outside the ordered levels 0..2.
         */
        UNKNOWN     (0xFF);

        /** cached values() */
        @NonNull
        public static final BatteryLevel[] VALUES = values();

        private final int code;

        BatteryLevel(int code) {
            this.code = code;
        }
        
        public int getCode() {
            return code;
        }

        @Nullable
        public static BatteryLevel fromCode(int code) {
            // Returns null for any code except 0, 1, 2 and 255.
            return levelsByCode.get(code);
        }

        // ------------------------------------------------------------------------------------------

        @NonNull
        private static SparseArray<BatteryLevel> levelsByCode = new SparseArray<>();

        /**
         * Cache to enforce unique codes
         */
        static {
            // A repeated code throws AssertionError with that code, and class initialisation
            // fails.
            for (BatteryLevel value : VALUES) {
                if (levelsByCode.indexOfKey(value.code) >= 0) {
                    throw new AssertionError("Non unique code " + value.code);
                } else {
                    levelsByCode.put(value.code, value);
                }
            }
        }

        // ------------------------------------------------------------------------------------------

        public boolean isLow() {
            // CRITICAL also counts as low.
            return this == LOW || this == CRITICAL;
        }
        
        /**
         * @return true if otherValue is of lower level than this one
         */
        public boolean isLowerLevel(@NonNull BatteryLevel otherValue) {
            // The order is CRITICAL < LOW < GOOD. UNKNOWN returns true for every argument, itself
            // included. CRITICAL returns false for every argument. Example: GOOD.isLowerLevel(LOW)
            // is true, and LOW.isLowerLevel(LOW) is false.
            switch (this) {
                case UNKNOWN:
                    return true;
                    
                case GOOD :
                    switch (otherValue) {
                        case CRITICAL:
                        case LOW:
                            return true;
                        default:
                            return false;
                    }
                    
                case LOW :
                    return otherValue == CRITICAL;
                    
                default:
                    return false;
            }
        }
        
    };

    // ------------------------------------------------------------------------------------------

    interface Data extends Capability.Data {

        /**
         * Redeclared so that each implementation's battery summary can be printed.
         */
        @Override
        String toString();

        /**
         * Get all components with batteries.
         */
        @NonNull
        Set<SensorComponent> getSensorComponents();
        
        /**
         * Get the number of batteries in the device.
         */
        int getBatteryCount();

        /**
         * Get level of a single battery in the device.
         * If the device has multiple batteries, then getBatteryCount() will be greater than 1.
         */
        @NonNull
        BatteryLevel getBatteryLevel();
        
        /**
         * Get level the battery level of the specified sensor component. 
         * @return NULL if no such component
         */
        @Nullable
        BatteryLevel getBatteryLevel(@NonNull SensorComponent sensorComponent);
        
        /**
         * Get all battery levels (if the device is multi-component)
         */
        @NonNull
        Map<SensorComponent, BatteryLevel> getBatteryLevels();
        
        /**
         * Get the lowest battery level of all batteries (if the device has multiple batteries)
         */
        @NonNull
        BatteryLevel getLowestBatteryLevel();
    }

    // ------------------------------------------------------------------------------------------

    interface Listener {

        /**
         * Receives every battery update. The data passed in is never null.
         */
        void onBatteryData(@NonNull Battery.Data data);

    }

    // ------------------------------------------------------------------------------------------
    
    boolean sendReadBatteryData();

    // ------------------------------------------------------------------------------------------

    void addListener(@NonNull Battery.Listener listener);

    /**
     * Removes a listener that was added with addListener.
     */
    void removeListener(@NonNull Battery.Listener listener);

    // ------------------------------------------------------------------------------------------

    /**
     * @return Last reported battery data
     */
    Battery.Data getBatteryData();

}

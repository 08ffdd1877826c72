/*
 * Defines the network types a sensor connection can use and the kinds of sensor the connector
 * works with. NetworkType pairs each constant with an integer code, looked up through fromCode,
 * and a string key, and offers is-checks that group related networks. SensorType is a plain enum
 * identified only by its constant.
 */
package com.ralrevio.connector;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public class HardwareConnectorTypes {

    /*
     ********************************************************************************************
     *
     * NetworkType defined by value
     *
     ********************************************************************************************
     */

    public enum NetworkType {
        
        /**
         * Codes run from 0 to 5 in declaration order, and each key matches its constant name.
         */
        BTLE(0, "BTLE"),
        ANT(1, "ANT"),
        GPS(2, "GPS"),
        SIM(3, "SIM"),
        INTERNAL(4, "INTERNAL"),
        ANT_SHIMANO(5, "ANT_SHIMANO");

        /** cached values() */
        @NonNull
        public static final NetworkType[] VALUES = values();

        // ------------------------------------------------------------------------------------------

        private final int code;

        /**
         * Key text returned by getKey; unlike the code, it is not checked for uniqueness.
         */
        @NonNull
        private final String key;

        NetworkType(int code, @NonNull String key) {
            this.code = code;
            this.key = key;
        }

        /**
         * Reads codeMap, which the static block fills before any caller can reach this method;
         * fromCode(5) gives ANT_SHIMANO and fromCode(6) gives null.
         */
        @Nullable
        public static NetworkType fromCode(int code) {
            return codeMap.get(code);
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public String getKey() {
            return key;
        }

        // ------------------------------------------------------------------------------------------

        @NonNull
        private static SparseArray<NetworkType> codeMap = new SparseArray<>();

        /**
         * Cache to enforce unique codes
         */
        static {
            // Must stay after the declarations of VALUES and codeMap, since static initialisers
            // run in source order; a repeated code throws AssertionError while the class
            // initialises.
            for (NetworkType networkType : HardwareConnectorTypes.NetworkType.VALUES) {
                if (codeMap.indexOfKey(networkType.code) >= 0) {
                    throw new AssertionError("Non unique code");
                } else {
                    codeMap.put(networkType.code, networkType);
                }
            }
        }

        // ------------------------------------------------------------------------------------------

        public boolean isAnt() {
            // Covers both ANT variants, so ANT_SHIMANO.isAnt() is true; isAntShimano tells the two
            // apart.
            return this == ANT || this == ANT_SHIMANO;
        }

        public boolean isAntShimano() {
            return this == ANT_SHIMANO;
        }


        public boolean isBtle() {
            return this == BTLE;
        }

        public boolean isSim() {
            return this == SIM;
        }

        public boolean isGps() {
            return this == GPS;
        }

        public boolean isInternal() {
            return this == INTERNAL;
        }
    }
    
    /*
     ********************************************************************************************
     *
     * SensorType defined by name
     *
     ********************************************************************************************
     */

    public enum SensorType {

        /**
         * Power meter
         */
        BIKE_POWER,

        /**
         * Speed meter
         */
        BIKE_SPEED,

        /**
         * Cadence meter
         */
        BIKE_CADENCE,

        /**
         * Combined speed and cadence meter
         */
        BIKE_SPEED_CADENCE,

        /**
         * Footpod
         */
        FOOTPOD,

        /**
         * HeartRate
         */
        HEARTRATE,

        /**
         * Display
         */
        DISPLAY,

        /**
         * GPS
         */
        GPS,

        /**
         * BOLT, like every SensorType constant, carries no code, so its name and ordinal are its
         * only identity; inserting a constant above it changes the ordinals of the constants that
         * follow.
         */
        BOLT,

        /**
         * Barometric-pressure sensor
         */
        BAROM,

        /**
         * Temperature sensor
         */
        TEMP,

        /**
         * Accelerometer sensor
         */
        ACCEL,

        /**
         * Apple Notification Center
         */
        ANCS,

        /**
         * Fitness Equipment
         */
        FITNESS_EQUIP,

        /**
         * Muscle Oxygen Sensor
         */
        MUSCLE_OXYGEN,

        /**
         * Gear selection sensor
         */
        GEAR_SELECTION;
    }
}

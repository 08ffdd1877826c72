/*
 * Groups three enums that describe the connection side of sensor hardware: the lifecycle state of
 * one sensor connection, the reasons a Bluetooth LE connection can fail, and whether the hardware
 * for a network type is usable. SensorConnectionState and HardwareConnectorState each carry a
 * numeric code, read with getCode, and a reverse fromCode lookup that gives null for an unknown
 * code. SensorConnectionError has no code and is identified by its constant alone.
 */
package com.ralrevio.connector;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public class HardwareConnectorEnums {

    public enum SensorConnectionState {
        
        DISCONNECTED     (0),
        CONNECTING       (1),
        CONNECTED        (2),
        DISCONNECTING    (3);

        /** cached values() */
        @NonNull
        public static final SensorConnectionState VALUES[] = values();
        
        // ------------------------------------------------------------------------------------------

        @NonNull
        private static SparseArray<SensorConnectionState> stateByCode = new SparseArray<>();

        /**
         * Cache to enforce unique codes
         */
        static {
            // Runs after VALUES and stateByCode are set up, because static initialisers run in
            // source order; the loop registers each constant under its code.
            for (SensorConnectionState state : VALUES) {
                // A repeated code throws AssertionError while the enum class initialises, so the
                // first use of SensorConnectionState fails instead of fromCode quietly returning
                // one of the two states.
                if (stateByCode.indexOfKey(state.code) >= 0) {
                    throw new AssertionError("Non unique code");
                } else {
                    stateByCode.put(state.code, state);
                }
            }
        }

        // ------------------------------------------------------------------------------------------

        private final int code;

        SensorConnectionState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * The returned SensorConnectionState MUST equal the SensorConnectionState.VALUES[value]
         */
        @Nullable
        public static SensorConnectionState fromCode(int code) {
            // Codes 0 to 3 equal the ordinals, so fromCode(2) gives CONNECTED, which is VALUES[2];
            // a code such as 7 is not in the map and yields null.
            return stateByCode.get(code);
        }

        // ------------------------------------------------------------------------------------------

        public boolean isDisconnected() {
            return this == DISCONNECTED;
        }

        public boolean isConnecting() {
            return this == CONNECTING;
        }

        public boolean isConnected() {
            return this == CONNECTED;
        }

        public boolean isDisconnecting() {
            return this == DISCONNECTING;
        }
    }

    public enum SensorConnectionError {

        BTLE_CONFIGURE_CHARACTERISTICS_ERROR,

        /** Unable to read characteristic */
        BTLE_READ_CHARACTERISTICS_ERROR,

        BTLE_WRITE_DESCRIPTOR_ERROR,

        /** Failed to discover services */
        BTLE_DISCOVER_SERVICES_FAILURE,

        BTLE_CONNECT_GATT_TIMEOUT,

        /** Timed out discovering services */
        BTLE_DISCOVER_SERVICES_TIMEOUT,

        /** Disconnected whilst connected */
        BTLE_CONNECTION_LOST,
        
        /** Failed to connect to GATT server */
        BTLE_CONNECT_GATT_FAILURE,

        BTLE_CONNECT_GATT_EXCEPTION,

        BTLE_UNEXPECTED_DISCONNECT,

        BTLE_CONNECT_GATT_ENCRYPTED_NO_MITM,
        BTLE_CONNECT_GATT_UNKNOWN_ERROR,

        BTLE_DISABLED,

        BTLE_DESCRIPTOR_SET_VALUE_ERROR,

        /** Failed to set characteristic notification state */
        BTLE_SET_CHARACTERISTIC_NOTIFICATION_ERROR,

        /** Failed to write value */
        BTLE_CHARACTERISTIC_SET_VALUE_ERROR,

        BTLE_INTERUPTED,

        BTLE_UNEXPECTED_DFU_DEVICE,

        /** Unable to write to characteristic */
        BTLE_WRITE_CHARACTERISTICS_ERROR,

        BTLE_REQUEST_MTU_TIMEOUT;

    }

    // ------------------------------------------------------------------------------------------
    
    public enum HardwareConnectorState {

        /** The target network type is ready. */
        HARDWARE_READY          ((byte) 0),

        /** The target network type is not supported. */
        HARDWARE_NOT_SUPPORTED  ((byte) 1),

        /**
         * The target network type is supported but the
         * corresponding hardware is not enabled.
         */
        HARDWARE_NOT_ENABLED    ((byte) 2);

        /** cached values() */
        @NonNull
        public static final HardwareConnectorState[] VALUES = values();

        private final byte code;

        /**
         * Takes an int and narrows it to byte; the codes used here, 0 to 2, fit without change.
         */
        HardwareConnectorState(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        @Nullable
        public static HardwareConnectorState fromCode(int code) {
            // Linear scan with no uniqueness check, so a repeated code would return the first
            // constant in declaration order. The byte code is widened to int before the
            // comparison, so fromCode(2) returns HARDWARE_NOT_ENABLED while fromCode(258) returns
            // null.
            for (HardwareConnectorState state : VALUES) {
                if (state.code == code) {
                    return state;
                }
            }
            return null;
        }

        public boolean ready() {
            return this == HARDWARE_READY;
        }

        /**
         * True for HARDWARE_NOT_ENABLED as well as HARDWARE_READY, so supported does not imply
         * ready.
         */
        public boolean isSupported() {
            return this != HARDWARE_NOT_SUPPORTED;
        }

    }
}

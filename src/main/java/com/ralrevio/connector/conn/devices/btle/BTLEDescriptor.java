/*
 * Wraps an Android GATT descriptor with a Type looked up from the 16-bit code in its UUID, and
 * records the characteristic that owns it. create returns null for descriptors whose code has no
 * Type, and BTLECharacteristic relies on that null to drop them. Equality combines the owning
 * characteristic's UUID, the descriptor's UUID and the type, so the same descriptor UUID under two
 * characteristics gives unequal wrappers.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Convenience wrapper around a BluetoothGattDescriptor.
 */
public class BTLEDescriptor {

    /**
     * Bluetooth descriptors.
     */
    public enum Type {
        /**
         * NONE has code 0, so any UUID whose characters 4 to 8 are 0000 maps to NONE. HRS shares
         * 0x180D with the heart rate code in BTLEService.Type.
         */
        HRS(0x180D),
        NONE(0x0),

        CHARACTERISTIC_EXTENDED_PROPERTIES(0x2900),
        CHARACTERISTIC_USER_DESCRIPTION(0x2901),
        CLIENT_CHARACTERISTIC_CONFIGURATION(0x2902),
        SERVER_CHARACTERISTIC_CONFIGURATION(0x2903),
        CHARACTERISTIC_PRESENTATION_FORMAT(0x2904),
        CHARACTERISTIC_AGGREGATE_FORMAT(0x2905),
        VALID_RANGE(0x2906),
        EXTERNAL_REPORT_REFERENCE(0x2907),
        REPORT_REFERENCE(0x2908),
        NUMBER_OF_DIGITS(0x2909),
        TRIGGER_SETTING(0x290A);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public UUID getBlutoothBasedUuid() {
            return bluetoothUuids.get(this);
        }

        public int getCode() {
            return code;
        }

        /**
         * Enum constants are initialised before these static fields, so the static block below can
         * iterate values() and fill the tables.
         */
        private static final Map<Type, UUID> bluetoothUuids = new HashMap<>();

        private static final SparseArray<Type> typesByCode = new SparseArray<>();

        static {
            for (Type type : Type.values()) {
                int code = type.getCode();
                typesByCode.put(code, type);
                // CLIENT_CHARACTERISTIC_CONFIGURATION, code 0x2902, gives
                // 00002902-0000-1000-8000-00805f9b34fb, and NONE gives
                // 00000000-0000-1000-8000-00805f9b34fb.
                String str = String.format("%04x", code).toUpperCase(Locale.US);
                bluetoothUuids.put(type, UUID.fromString("0000" + str + "-0000-1000-8000-00805f9b34fb"));
            }
        }

        public static Type fromCode(int code) {
            return typesByCode.get(code);
        }

        public static Type fromUuid(UUID uuid) {
            String str = uuid.toString();
            // Same four-digit extraction as BTLECharacteristic.Type, so
            // 00002902-0000-1000-8000-00805f9b34fb gives 0x2902; an unknown code gives null
            // through SparseArray.get.
            int code = Integer.parseInt(str.substring(4, 8), 16);
            return fromCode(code);
        }

        public static boolean isClientConfigDecriptor(UUID uuid) {
            // True only when the extracted code is 0x2902; the rest of the UUID is not compared.
            return BTLEDescriptor.Type.fromUuid(uuid) == BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION;
        }
    }

    @NonNull
    private final BluetoothGattDescriptor rawDescriptor;

    @NonNull
    private final BluetoothGattCharacteristic characteristic;

    @NonNull
    private final Type type;

    private BTLEDescriptor(@NonNull BluetoothGattDescriptor descr, @NonNull Type type) {
        this.rawDescriptor = descr;
        // Caches the owning characteristic at construction so that equals and hashCode can compare
        // its UUID.
        this.characteristic = descr.getCharacteristic();
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Compares UUIDs rather than object identity, so wrappers built from different platform
        // objects with the same characteristic UUID, descriptor UUID and type are equal.
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        BTLEDescriptor other = (BTLEDescriptor) obj;

        if (this.characteristic == null) {
            if (other.characteristic != null) {
                return false;
            }
        } else if (!this.characteristic.getUuid().equals(other.characteristic.getUuid())) {
            return false;
        }

        if (this.rawDescriptor == null) {
            if (other.rawDescriptor != null) {
                return false;
            }
        } else if (!this.rawDescriptor.getUuid().equals(other.rawDescriptor.getUuid())) {
            return false;
        }

        if (this.type != other.type) {
            return false;
        }
        return true;

    }

    @NonNull
    public BluetoothGattDescriptor getRawDescriptor() {
        return rawDescriptor;
    }

    @NonNull
    public Type getType() {
        return type;
    }

    @NonNull
    public UUID getUuid() {
        return rawDescriptor.getUuid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three parts that equals compares, so equal wrappers get equal hashes.
        result = prime * result + ((this.characteristic == null) ? 0 : this.characteristic.getUuid().hashCode());
        result = prime * result + ((this.rawDescriptor == null) ? 0 : this.rawDescriptor.getUuid().hashCode());
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
        return result;
    }

    public boolean isType(Type type) {
        return this.type.equals(type);
    }

    public boolean matches(BluetoothGattDescriptor desc) {
        // Matches on the descriptor UUID only and ignores the owning characteristic.
        return rawDescriptor.getUuid().equals(desc.getUuid());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return type.name();
    }

    /**
     * @param descr BluetoothGattDescriptor to convert.
     * @return Descriptor wrapping descr if it is a identified, null otherwise.
     */
    public static BTLEDescriptor create(BluetoothGattDescriptor descr) {
        // Returns null for an unknown code and whenever an exception is thrown, for example with a
        // null descr; in that case the stack trace is printed first.
        BTLEDescriptor ptvDescr = null;
        try {
            Type type = Type.fromUuid(descr.getUuid());
            if (type != null) {
                ptvDescr = new BTLEDescriptor(descr, type);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return ptvDescr;
    }

}

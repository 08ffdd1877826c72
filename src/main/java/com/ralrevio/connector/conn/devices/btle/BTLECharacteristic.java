/*
 * Wraps an Android GATT characteristic together with a snapshot of its value and its recognized
 * descriptors, and maps 16-bit characteristic codes to the nested Type enum. The static create
 * factory looks up the raw UUID through Type.fromUuid and returns null for unknown codes, so only
 * recognized characteristics get wrapped. The private constructor then copies the current value
 * bytes into one Decoder and wraps each descriptor through BTLEDescriptor.create. Readers share
 * that single Decoder: decode() calls reset on it before handing it out, and the deprecated
 * getters read from the same instance. Type also tells callers whether to enable notification or
 * indication for a characteristic.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.util.Convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Convenience wrapper around a BluetoothGattCharacteristic.
 * <p>
 * Also provides various methods to deal with the "values" associated with the BluetoothGattCharacteristic.
 */
public class BTLECharacteristic {

    /**
     * Instance logger; its prefix is set to the type name only at the end of the constructor, so
     * descriptor warnings logged while wrapping are written before that prefix is applied.
     */
    private final Logger logger = new Logger("BTLECharacteristic");

    /**
     * Bluetooth characteristics.
     */
    public enum Type {
        /**
         * Each constant holds a 16-bit code. Constants built from a full UUID string keep only the
         * four hex digits at characters 4 to 8 of that string: 00001531-... gives 0x1531, and
         * 22eac6e9-... gives 0xC6E9.
         */
        GENERAL_APPEARANCE(0x2A01),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),
        GENERAL_DEVICE_NAME(0x2A00),
        GENERAL_RECONNECTION_ADDRESS(0x2A03),
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),
        GENERIC_SERVICE_CHANGED(0x2A05),

        DEVICE_MODEL_NUMBER(0x2A24),
        DEVICE_SYSTEM_ID(0x2A23),
        DEVICE_FIRMWARE_REV(0x2A26),
        DEVICE_SERIAL_NUMBER(0x2A25),
        DEVICE_HARDWARE_REV(0x2A27),
        DEVICE_SOFTWARE_REV(0x2A28),
        DEVICE_MANUFACTURER_NAME(0x2A29),
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A),
        DEVICE_PNP_ID(0x2A50),

        BATTERY_LEVEL(0x2A19),
        BATTERY_POWER_STATE(0x2A1A),
        BATTERY_LEVEL_STATE(0x2A1B),

        HEARTRATE_MEASUREMENT(0x2A37),
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),

        LINKLOSS_ALERT_LEVEL(0x2A06),

        TX_POWER_LEVEL(0x2A07),

        THERMOMETER_MEASUREMENT(0x2A1C),
        THERMOMETER_TYPE(0x2A1D),
        THERMOMETER_INTERMEDIATE_TEMP(0x2A1E),
        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21),

        BLOOD_PRESSURE_MEASUREMENT(0x2A35),
        BLOOD_PRESSURE_FEATURE(0x2A49),
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),

        BLOOD_GLUCOSE_MEASUREMENT(0x2A18),
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34),
        BLOOD_GLUCOSE_FEATURE(0x2A51),
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52),

        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),
        CYC_SPEED_CADENCE_FEATURE(0x2A5C),
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),

        SENSOR_LOCATION(0x2A5D),

        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2B00),
        CYC_POWER_METER_MEASUREMENT(0x2A63),
        CYC_POWER_METER_CONTROL_POINT(0x2A66),
        CYC_POWER_METER_FEATURE(0x2A65),
        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),

        ENVIRONMENTAL_PRESSURE(0x1902),
        ENVIRONMENTAL_TEMPERATURE(0x1903),

        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53),
        RUN_SPEED_CADENCE_FEATURE(0x2A54),
        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),

        // Wahoo non-standard
        FIRMWARE_CONTROL_POINT(0xE002),
        FIRMWARE_DEBUG(0xE004),
        WAHOO_CONNECTION_CONTROL_POINT(0xE009),
        DISPLAY_CONTROL_POINT(0xE006),
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),
        DISPLAY_WAHOO_ENVIRONMENTAL(0xE00B),
        DATA_TRANSFER_CONTROL_POINT(0xE007),
        SCALE_MEASUREMENT(0x2B01),
        SCALE_CONTROL_POINT(0xE003),
        TICKRX_CONTROL_POINT_LEGACY(0xE00C),
        TICKRX_CONTROL_POINT(0xE011),
        TICKRX_MOTION_ANALYSIS(0xE00D),
        TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE00E),
        MOTION_ANALYSIS_MEASUREMENT(0xE010),

        // Nordic non-standard
        NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"),
        NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"),

        // Wahoo non-standard
        WAHOO_DFU_CONTROL_POINT(0xE030),
        WAHOO_DFU_PACKET(0xE02F),
        WAHOO_DFU_STATUS_REPORT(0xE031),
        WAHOO_DFU_REVISION(0xE032),


        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),
        NEW_ALERT(0x2A46),
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),

        CURRENT_TIME(0x2A2B),
        LOCAL_TIME_INFORMATION(0x2A0F),

        BOLT_WIFI(0xE018),
        BOLT_CFG(0xE019),
        BOLT_SHARE(0xE01A),
        BOLT_WORKOUT(0xE01C),

        BOLT_NOTIF(0xE022),
        BOLT_SENSOR(0xE023),

        BOLT_FIT(0xE027),

        GYMCONN_FE_SENSOR_MEASUREMENT_INPUT(0xE016),

        GYMCONN_FE_PROGRAM_NAME(0xE01B),
        GYMCONN_FE_MEASUREMENT(0xE01D),
        GYMCONN_FE_STATE(0xE01E),
        GYMCONN_FE_TYPE(0xE01F),
        GYMCONN_FE_STATE_NAME(0xE020),
        GYMCONN_FE_USER_DATA_CONTROL_POINT(0xE024),

        ANCS_DATA("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb"),
        ANCS_HEADER("9fbf120d-6301-42d9-8c58-25e699a21dbd"),
        ANCS_CP("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9");

        /** Map of all the types indexed by characteristic code. */
        @NonNull
        private static final SparseArray<Type> typesByCode = new SparseArray<>();

        /** Map of all the types to their Bluetooth characteristic UUID. */
        @NonNull
        private static final Map<Type, UUID> bluetoothUuids = new HashMap<>();

        /** Map of all the types to their Wahoo characteristic UUID. */
        @NonNull
        private static final Map<Type, UUID> wahooUuids = new HashMap<>();

        static {
            // Runs once after all constants exist and fills the three lookup tables from each
            // code. A code must fit in 16 bits, because %04x pads to at least four digits but
            // never truncates, and the text is spliced into fixed UUID templates. For example,
            // HEARTRATE_MEASUREMENT has code 0x2A37, giving 2A37, the Bluetooth base-UUID form
            // 00002A37-0000-1000-8000-00805f9b34fb and the second form
            // A0262A37-0A7D-4AB3-97FA-F1500F9FEB8B.
            for (Type type : Type.values()) {
                int code = type.getCode();
                // SparseArray.put replaces any earlier entry, so if two constants shared a code,
                // fromCode would return the later one.
                typesByCode.put(code, type);
                String str = String.format("%04x", code).toUpperCase(Locale.US);
                // For constants built from a full UUID string, this table holds a UUID rebuilt
                // from the four extracted digits, not the string passed to their constructor.
                bluetoothUuids.put(type, UUID.fromString("0000" + str + "-0000-1000-8000-00805f9b34fb"));
                wahooUuids.put(type, UUID.fromString("A026" + str + "-0A7D-4AB3-97FA-F1500F9FEB8B"));
            }
        }

        private final int code;

        /** Constructor for characteristics that have a 4-digit hex code. */
        Type(int code) {
            this.code = code;
        }

        /** Constructor for non-standard characteristic that have a full UUID. */
        Type(String uuid) {
            // codeFromUuid is static and touches no static field, so it can run inside an enum
            // constructor even though the lookup tables are not yet initialised.
            this.code = codeFromUuid(UUID.fromString(uuid));
        }

        public int getCode() {
            return code;
        }

        /**
         * @param code 16 bit characteristic code.
         * @return Type corresponding with code, null if unknown.
         */
        public static Type fromCode(int code) {
            // SparseArray.get returns null when the key is absent, so an unknown code gives null
            // rather than throwing.
            return typesByCode.get(code);
        }

        /**
         * @param uuid characteristic UUID.
         * @return Type corresponding with the uuid's code, null if unknown.
         */
        public static Type fromUuid(@NonNull UUID uuid) {
            // Matches on the four digits only, so 00002A37-0000-1000-8000-00805f9b34fb and
            // A0262A37-0A7D-4AB3-97FA-F1500F9FEB8B both resolve to HEARTRATE_MEASUREMENT; the rest
            // of the UUID is ignored.
            return fromCode(codeFromUuid(uuid));
        }

        private static int codeFromUuid(@NonNull UUID uuid) {
            // UUID.toString yields the 8-4-4-4-12 hex form, so characters 4 to 8 are the last four
            // digits of the first group; parseInt with radix 16 turns 2a37 into 10807, which is
            // 0x2A37.
            return Integer.parseInt(uuid.toString().substring(4, 8), 16);
        }

        /**
         * @return the Wahoo UUID based on characteristic Code.
         */
        public UUID getWahooBasedUuid() {
            // Both UUID getters read tables filled in the static block, where every constant
            // receives an entry.
            return wahooUuids.get(this);
        }

        /**
         * @return the Bluetooth UUID based on characteristic Code.
         */
        public UUID getBlutoothBasedUuid() {
            return bluetoothUuids.get(this);
        }

        /**
         * @return true if we should enable indicate.
         */
        public boolean requiresIndicate() {
            // Only the two power-meter control points ask for indication; every other type returns
            // false.
            switch (this) {
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                case CYC_POWER_METER_CONTROL_POINT:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * @return true if we should enable notification.
         */
        public boolean requiresNotification(ProductType productType) {
            // The listed measurement, control-point and transfer types return true whatever
            // productType is. The next two cases depend on the platform level or the product, and
            // all remaining types return false.
            switch (this) {

                case DATA_TRANSFER_CONTROL_POINT:
                case NORDIC_DFU_CONTROL_POINT:
                case NORDIC_DFU_PACKET:
                case WAHOO_DFU_CONTROL_POINT:
                case WAHOO_DFU_PACKET:
                case WAHOO_DFU_REVISION:
                case WAHOO_DFU_STATUS_REPORT:
                case HEARTRATE_MEASUREMENT:
                case DISPLAY_CONTROL_POINT:
                case CYC_POWER_METER_MEASUREMENT:
                case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                case CYC_SPEED_CADENCE_MEASUREMENT:
                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:
                case TICKRX_CONTROL_POINT:
                case RUN_SPEED_CADENCE_MEASUREMENT:
                case MOTION_ANALYSIS_MEASUREMENT:
                case DISPLAY_WAHOO_ENVIRONMENTAL:

                case BOLT_WIFI:
                case BOLT_SENSOR:
                case BOLT_CFG:
                case BOLT_SHARE:
                case BOLT_WORKOUT:
                case BOLT_FIT:
                case BOLT_NOTIF:

                case GYMCONN_FE_MEASUREMENT:
                case GYMCONN_FE_TYPE:
                case GYMCONN_FE_STATE:
                case GYMCONN_FE_STATE_NAME:
                case GYMCONN_FE_PROGRAM_NAME:

                case GYMCONN_FE_USER_DATA_CONTROL_POINT:

                    return true;

                case FIRMWARE_CONTROL_POINT:
                    // True only on API levels above 19, so on API 19 and lower this control point
                    // is left without notification.
                    return Build.VERSION.SDK_INT > 19;

                case WAHOO_CONNECTION_CONTROL_POINT:
                    // Reference comparison with one constant, so any other product or a null
                    // productType gives false without an exception.
                    return productType == ProductType.TIMEX_M054;

                default:
                    return false;
            }
        }
    }

    /**
     * getUuid and supportsRead read through to this platform object on each call, so they reflect
     * it rather than the value snapshot.
     */
    @NonNull
    private final BluetoothGattCharacteristic rawCharacteristic;

    @NonNull
    private final Type type;

    /**
     * Holds a private copy of the value taken at construction. Later changes to the raw
     * characteristic's value are not seen, so a fresh wrapper is needed to read a new value.
     */
    @NonNull
    private final Decoder decoder;

    /**
     * Unmodifiable view, built once in the constructor, containing only the descriptors
     * BTLEDescriptor recognizes.
     */
    private final Collection<BTLEDescriptor> descriptors;

    private BTLECharacteristic(@NonNull BluetoothGattCharacteristic rawCharacteristic, @NonNull Type type) {
        this.rawCharacteristic = rawCharacteristic;
        this.type = type;

        // The bytes are copied with Arrays.copyOf, so the decoder does not share the array
        // returned by the platform.
        byte[] bytes = rawCharacteristic.getValue();
        // A null value and a zero-length value both become an empty Decoder, so the decoder field
        // always holds a non-null array.
        if (bytes != null && bytes.length > 0) {
            this.decoder = new Decoder(Arrays.copyOf(bytes, bytes.length));
        } else {
            this.decoder = new Decoder(new byte[0]);
        }

        Collection<BTLEDescriptor> descriptors = new ArrayList<>();
        // Descriptors that BTLEDescriptor.create rejects are logged and dropped, so getDescriptors
        // can be shorter than the raw descriptor list.
        for (BluetoothGattDescriptor raw : rawCharacteristic.getDescriptors()) {
            BTLEDescriptor descr = BTLEDescriptor.create(raw);
            if (descr != null) {
                descriptors.add(descr);
            } else {
                logger.w("construct", type, "unsupported descriptor " + raw.getUuid());
            }
        }
        this.descriptors = Collections.unmodifiableCollection(descriptors);

        logger.setPrefix(this.type.name());
    }

    /**
     * Uses the linear scan in getDescriptor; true as soon as any wrapped descriptor has the given
     * type.
     */
    public boolean containsDescriptor(BTLEDescriptor.Type descriptorType) {
        return getDescriptor(descriptorType) != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only the UUID, so two wrappers of the same characteristic UUID
        // are equal even when they come from different raw objects or hold different values.
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        BTLECharacteristic other = (BTLECharacteristic) obj;

        if (getUuid() == null) {
            if (other.getUuid() != null) {
                return false;
            }
        } else if (!getUuid().equals(other.getUuid())) {
            return false;
        }

        return true;
    }

    /**
     * @return a copy of the characteristic's command response bytes.
     * @deprecated use decode().copyCmdRsp();
     */
    @Deprecated
    public byte[] getCommandResponseBytes() {
        // Delegates to the shared decoder without calling reset, unlike getValueUint16 and
        // getValueUint8.
        return decoder.copyCmdRsp();
    }

    /**
     * Returns the first descriptor, in constructor order, whose type matches, or null when none
     * does. A null descriptorType matches nothing, because isType calls equals on the stored type.
     */
    public BTLEDescriptor getDescriptor(BTLEDescriptor.Type descriptorType) {
        for (BTLEDescriptor descr : descriptors) {
            if (descr.isType(descriptorType)) {
                return descr;
            }
        }

        return null;
    }

    /**
     * Returns the unmodifiable view, so callers cannot add or remove descriptors through it.
     */
    public Collection<BTLEDescriptor> getDescriptors() {
        return descriptors;
    }

    /**
     * @return the first byte of the data, which is usually the op code.
     * @deprecated use decode().first()
     */
    @Deprecated
    public byte getOpCode() {
        return decoder.first();
    }

    @NonNull
    public BluetoothGattCharacteristic getRawCharacteristic() {
        return rawCharacteristic;
    }

    public Type getType() {
        return type;
    }

    @NonNull
    public UUID getUuid() {
        return rawCharacteristic.getUuid();
    }

    /**
     * Calls reset on the shared decoder and returns that same instance, not a copy, so callers
     * holding results of earlier decode() calls share its state.
     */
    public Decoder decode() {
        decoder.reset();
        return decoder;
    }

    /**
     * @return the characteristic's bytes
     * @deprecated use decode().data()
     */
    @Deprecated
    public byte[] getValue() {
        return decoder.data();
    }

    /**
     * Formats the whole value snapshot as hex text through Convert.bytesToHexString.
     */
    public String getValueHumanReadable() {
        return Convert.bytesToHexString(decoder.data());
    }

    /**
     * @return the characteristic's bytes as a UTF-8 string
     * @deprecated use decode().utf8()
     */
    @Deprecated
    public String getValueString() {
        return decoder.utf8();
    }

    /**
     * @return the characteristic's bytes converted to a uint16
     * @deprecated use decode().uint16()
     */
    @Deprecated
    public int getValueUint16() {
        // Calls reset before reading, as decode() does, so this getter and decode().uint16() read
        // the same way.
        decoder.reset();
        return decoder.uint16();
    }

    /**
     * @return the characteristic's bytes converted to a uint8
     * @deprecated use decode().uint8()
     */
    @Deprecated
    public int getValueUint8() {
        decoder.reset();
        return decoder.uint8();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes only the UUID to stay consistent with equals; the result is 31 plus the UUID's
        // hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getUuid() == null) ? 0 : getUuid().hashCode());
        return result;
    }

    /**
     * @param type Characteristic.Type to check.
     * @return true if this is of the specified Characteristic.Type.
     */
    public boolean isType(Type type) {
        // The stored type is non-null, so a null argument gives false rather than an exception.
        return getType().equals(type);
    }

    public boolean supportsNotification() {
        // Judged only by whether a client characteristic configuration descriptor is among the
        // wrapped ones, not by the raw characteristic's notify or indicate property bits.
        return getDescriptor(BTLEDescriptor.Type.CLIENT_CHARACTERISTIC_CONFIGURATION) != null;
    }

    public boolean supportsRead() {
        // Tests the PROPERTY_READ bit (0x02) of the platform properties mask. For example,
        // properties 0x12 (read plus notify) give true, and 0x10 gives false.
        return (rawCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Prints the type name, such as HEARTRATE_MEASUREMENT, not the UUID.
        return type.toString();
    }

    /**
     * @param charac BluetoothGattCharacteristic to convert.
     * @return Characteristic wrapping charac if it is a identified, null otherwise.
     */
    public static BTLECharacteristic create(BluetoothGattCharacteristic charac) {
        // Returns null both for UUIDs with no matching Type and for any exception thrown while
        // wrapping, including a null charac, so callers must null-check the result.
        BTLECharacteristic newChara = null;
        try {
            Type type = Type.fromUuid(charac.getUuid());
            if (type != null) {
                newChara = new BTLECharacteristic(charac, type);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return newChara;
    }

}

/*
 * Wraps an Android GATT service with a Type looked up from the 16-bit code in its UUID, and wraps
 * each of the service's characteristics through BTLECharacteristic.create. create returns null
 * when the service code has no Type. The constructor keeps only recognized characteristics, logs
 * the rest, and exposes the kept ones as an unmodifiable collection built once.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Convenience wrapper around a BluetoothGattService.
 */
public class BTLEService {

    /**
     * Ble services.
     */
    public enum Type {

        /**
         * Each code is matched against characters 4 to 8 of a service UUID; for example, 0x180D is
         * found from 0000180d-0000-1000-8000-00805f9b34fb.
         */
        GENERAL(0x1800),
        GENERIC(0x1801),
        DEVICE(0x180A),
        BATTERY(0x180F),
        HEARTRATE(0x180D),
        LINK_LOSS(0x1803),
        TX_POWER(0x1804),
        THERMOMETER(0x1809),
        BLOOD_PRESSURE(0x1810),
        BLOOD_GLUCOSE(0x1808),
        CYC_SPEED_CADENCE(0x1816),
        CYC_POWER_METER(0x1818),
        RUN_SPEED_CADENCE(0x1814),
        FIRMWARE(0xEE01),
        DISPLAY(0xEE02),
        DATA_TRANSFER(0xEE03),
        SCALE(0x1901),
        IMMEDIATE_ALERT(0x1802),

        NORDIC_DFU(0x1530),
        WAHOO_DFU(0xEE0A),

        BOLT(0xEE06),

        GYMCONNECT(0xEE07)
        ;

        private static final SparseArray<Type> typesByCode = new SparseArray<>();

        static {
            Type[] values = Type.values();
            for (Type value : values) {
                // Code 0 is never stored, so fromCode(0) always returns null; no constant here has
                // code 0.
                if (value.code != 0) {
                    typesByCode.put(value.code, value);
                }
            }
        }

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Type fromCode(int code) {
            return typesByCode.get(code);
        }

        public UUID getWahooUuid() {
            // Built on each call rather than cached. For example, BOLT with code 0xEE06 gives
            // A026EE06-0A7D-4AB3-97FA-F1500F9FEB8B; the code must fit in four hex digits to fill
            // the slot.
            return UUID.fromString("A026" + String.format("%04x", code).toUpperCase(Locale.US) + "-0A7D-4AB3-97FA-F1500F9FEB8B");
        }
    }

    private final BluetoothGattService service;
    private final Type type;
    private final Logger logger;
    private final Collection<BTLECharacteristic> characteristics;

    public static BTLEService create(BluetoothGattService service) {
        BTLEService btleService = null;
        try {
            // Uses only characters 4 to 8 of the UUID string, so service UUIDs under either
            // template that share those four digits yield the same Type.
            int typeCode = Integer.parseInt(service.getUuid().toString().substring(4, 8), 16);
            Type type = Type.fromCode(typeCode);
            if (type != null) {
                btleService = new BTLEService(service, type);
            }
        } catch (Exception e) {
            // Any exception, including one from a null service, is printed and null is returned.
            e.printStackTrace();
        }
        return btleService;
    }

    private BTLEService(BluetoothGattService service, Type type) {
        this.service = service;
        this.type = type;
        this.logger = new Logger("BTLEService " + type);
        this.logger.d("alloc-construct");

        Collection<BTLECharacteristic> characteristics = new ArrayList<>();
        // Characteristics of unknown type are logged and dropped, so getCharacteristics may hold
        // fewer entries than the raw service.
        for (BluetoothGattCharacteristic raw : service.getCharacteristics()) {
            BTLECharacteristic characteristic = BTLECharacteristic.create(raw);
            if (characteristic != null) {
                characteristics.add(characteristic);
            } else {
                logger.w("Unsupported characteristic " + raw.getUuid());
            }
        }
        // Snapshot of the service's characteristics taken at construction; it does not follow
        // later changes to the raw service's list.
        this.characteristics = Collections.unmodifiableCollection(characteristics);
    }

    public Collection<BTLECharacteristic> getCharacteristics() {
        return characteristics;
    }

    public Type getType() {
        return type;
    }

    public UUID getUuid() {
        return service.getUuid();
    }

    public BluetoothGattService getService() {
        return service;
    }

    @Override
    public String toString() {
        return type.toString();
    }

}

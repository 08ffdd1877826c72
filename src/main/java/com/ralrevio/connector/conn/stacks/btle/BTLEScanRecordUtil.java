/*
 * Parses raw BLE advertising bytes, which are a run of length-prefixed fields, and maps advertised
 * service UUIDs to a SensorType. createAdvData and getServiceUuidCodes walk the same field layout:
 * one length byte, then a type byte, then length-1 data bytes. The UUID codes, taken either from
 * the raw bytes or from the platform's parsed ParcelUuid list, go to sensorTypeFromCodes. That
 * method checks them against the BTLEService codes in a fixed priority order. All members are
 * static and the class keeps no state beyond its logger.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.HardwareConnectorTypes.SensorType;
import com.ralrevio.connector.conn.devices.btle.BTLEService.Type;
import com.ralrevio.connector.util.Features;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Parses BLE advertisement data.
 */
class BTLEScanRecordUtil {

    private final static @NonNull Logger log = new Logger("BTLEScanRecord");

    private static final byte DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = (byte) 0xff;

    /**
     * Returns the advertisement data built from the first manufacturer specific data field, or null if there is none.
     */
    public @Nullable static BTLEAdvData createAdvData(@NonNull SensorType stype, @NonNull byte[] bytes) {

        // Always points at the next field's length byte when the loop test runs.
        int currentPos = 0;

        // NOTE AdvData bytes DO NOT include the "gattType" byte

        while (currentPos < bytes.length) {

            // The byte is signed, so a length of 0x80 or more reads as negative and, like a zero
            // length, ends the walk at the break below.
            int length = bytes[currentPos];
            currentPos += 1;

            if (length <= 0) break;
            // A length byte with no type byte after it is a truncated field, so parsing stops.
            if (currentPos >= bytes.length) break;

            switch (bytes[currentPos]) {
            case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                // The data runs from just after the type byte to the end of the field, length-1
                // bytes in all. For {3, 0xFF, 0x01, 0x02}: length 3, currentPos 1, copy [2,4)
                // gives {0x01, 0x02}. If the declared length runs past the array, copyOfRange pads
                // the copy with zero bytes.
                return BTLEAdvData.create(stype, Arrays.copyOfRange(bytes, currentPos + 1, currentPos + length));
            default:
                break;
            }

            // currentPos is at the type byte, so adding length lands on the next length byte. For
            // {2, 0x01, 0x06, 3, 0xFF, ...} it goes 1 to 3.
            currentPos += length;
        }

        return null;
    }


    public static @NonNull Collection<Integer> getServiceUuidCodes(@NonNull byte[] advData) {

        log.v("getServiceUuidCodesFromScanRecord", Arrays.toString(advData));

        // A set, so the same code advertised in several fields is counted once.
        Collection<Integer> result = new HashSet<>();

        int i = 0;
        while (i < advData.length) {

            int fieldLen = advData[i];

            if (fieldLen <= 0) break;
            if (i + 1 >= advData.length) break;

            int code = -1;

            switch (advData[i+1]) {
            case 0x02:  // Incomplete List of 16-bit Service Class UUIDs
            case 0x03:  // Complete List of 16-bit Service Class UUIDs
                if (i + 3 < advData.length) {
                    // Only the first UUID of a 16-bit list is read; any further UUIDs in the same
                    // field are skipped.
                    code = Decode.uint16(advData[i+2], advData[i+3]);
                }
                break;
            case 0x06:  // Incomplete List of 128-bit Service Class UUIDs
            case 0x07:  // Complete List of 128-bit Service Class UUIDs
                if (i + 15 < advData.length) {
                    // A 128-bit UUID is sent little-endian, so its 16-bit short code sits at data
                    // bytes 12-13. Data starts at i+2, which puts those bytes at i+14 and i+15.
                    // Only the first UUID of the list is read.
                    code = Decode.uint16(advData[i+14], advData[i+15]);
                }
                break;
            }
            if (code != -1) {
                result.add(code);
            }

            // i sits on the length byte here, so the step is the field length plus that byte
            // itself.
            i += fieldLen + 1;
        }
        return result;
    }

    public static @Nullable SensorType getSensorType(@NonNull byte[] advData) {
        return sensorTypeFromCodes(getServiceUuidCodes(advData));
    }

    private static int uuidToCode(@NonNull UUID uuid) {
        String uuidStr = uuid.toString();
        assert (uuidStr != null);
        // Characters 4-7 of the canonical string are the 16-bit short code. For
        // "0000abcd-0000-1000-8000-00805f9b34fb", "abcd" parses to 43981.
        String codeStr = uuidStr.substring(4, 8);
        return Integer.parseInt(codeStr, 16);
    }

    public static @Nullable SensorType sensorTypeFromUuids(@NonNull Collection<ParcelUuid> uuids) {
        List<Integer> codes = new ArrayList<>();
        for (ParcelUuid uuid : uuids) {
            UUID javaUuid = uuid.getUuid();
            assert (javaUuid != null);
            codes.add(uuidToCode(javaUuid));
        }
        return sensorTypeFromCodes(codes);
    }

    private static @Nullable SensorType sensorTypeFromCodes(@NonNull Collection<Integer> allCodes) {
        SensorType sensorType = null;

        // The first matching code in this chain wins, so a device that advertises several known
        // services gets the earliest type listed.
        if (allCodes.contains(Type.HEARTRATE.getCode())) {
            sensorType = SensorType.HEARTRATE;
        } else if (allCodes.contains(Type.CYC_SPEED_CADENCE.getCode())) {
            sensorType = SensorType.BIKE_SPEED_CADENCE;
        } else if (allCodes.contains(Type.CYC_POWER_METER.getCode())) {
            sensorType = SensorType.BIKE_POWER;
        } else if (allCodes.contains(Type.DISPLAY.getCode())) {
            sensorType = SensorType.DISPLAY;
        } else if (allCodes.contains(Type.RUN_SPEED_CADENCE.getCode())) {
            sensorType = SensorType.FOOTPOD;
        } else if (allCodes.contains(Type.BOLT.getCode())) {
            // When the BOLT code is present but the feature is off, the result is null. No later
            // code is checked, because the else-if chain has already matched.
            if (Features.isEnabled(Features.Type.DEVICE_BOLT)) {
                sensorType = SensorType.BOLT;
            }
        } else if (allCodes.contains(Type.GYMCONNECT.getCode())) {
            sensorType = SensorType.FITNESS_EQUIP;
        }

        return sensorType;
    }

}

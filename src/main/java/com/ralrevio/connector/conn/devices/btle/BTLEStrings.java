/*
 * Turns numeric Bluetooth codes from the platform into the names of their constants for log
 * messages. These codes are GATT statuses, connection states, characteristic property masks and
 * scan failure codes. Each mapper falls back to a prefixed number for a code it does not list, so
 * no input throws or yields null. device joins a device's name and address.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.support.annotation.NonNull;

/**
 * Readable names of the platform's Bluetooth codes, for the logs.
 */
public final class BTLEStrings {

    /**
     * This class has only static methods and is never instantiated.
     */
    private BTLEStrings() {
    }

    @NonNull
    public static String device(@NonNull BluetoothDevice device) {
        // String concatenation prints a null name as "null", so a device with no name still shows
        // its address.
        return device.getName() + " " + device.getAddress();
    }

    @NonNull
    public static String gattStatus(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                // A status not listed above, for example 133, comes back as "GATT_STATUS_133".
                return "GATT_STATUS_" + status;
        }
    }

    @NonNull
    public static String gattConnectionState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                // An unlisted state value, for example 7, gives "STATE_7".
                return "STATE_" + state;
        }
    }

    /**
     * For example 0x12 gives "READ NOTIFY".
     */
    @NonNull
    public static String gattCharacteristicProperties(int properties) {
        // flags and names are parallel arrays: the name at index i belongs to the bit at index i,
        // so both must change together. Their order is ascending bit value.
        final int[] flags = {BluetoothGattCharacteristic.PROPERTY_BROADCAST, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS};
        final String[] names = {"BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE",
                "SIGNED_WRITE", "EXTENDED_PROPS"};
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            // Each set bit adds its name, so 0x0A (READ 0x02 and WRITE 0x08) gives "READ WRITE". A
            // mask of 0, or one with only unlisted bits, gives an empty string.
            if ((properties & flags[i]) != 0) {
                // A space is added only when the builder already holds a name, so the result has
                // no leading or trailing space.
                sb.append(sb.length() > 0 ? " " : "").append(names[i]);
            }
        }
        return sb.toString();
    }

    @NonNull
    public static String scanCallbackErrorCode(int errorCode) {
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                return "SCAN_FAILED_ALREADY_STARTED";
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                return "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                return "SCAN_FAILED_INTERNAL_ERROR";
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                return "SCAN_FAILED_FEATURE_UNSUPPORTED";
            default:
                // An unlisted error code, for example 5, gives "SCAN_FAILED_5".
                return "SCAN_FAILED_" + errorCode;
        }
    }
}

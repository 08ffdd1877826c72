/*
 * Turns the platform's BluetoothGattCallback events into abstract callbacks keyed by
 * characteristic and descriptor UUIDs, so subclasses never handle the platform characteristic
 * object. The older overloads read characteristic.getValue(), and the newer ones receive the value
 * directly. Both kinds lead to the same abstract method, which gets a private copy. The MTU
 * callback updates maxPacketSize, and reset restores it before the next connection.
 */
package com.ralrevio.connector.conn.devices.btle;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * Hands the platform's GATT callbacks on by UUID with a copy of the value, taken at once because
 * the platform reuses the characteristic's buffer. It also tracks the maximum packet size (MTU - 3).
 */
public abstract class BTLEGattCallback extends BluetoothGattCallback {

    /**
     * The default ATT MTU of 23 leaves 20 bytes of payload.
     */
    private static final int DEFAULT_MAX_PACKET_SIZE = 20;

    /**
     * This field is volatile so that a value written in onMtuChanged is seen by any thread that
     * later calls getMaxPacketSize.
     */
    private volatile int maxPacketSize = DEFAULT_MAX_PACKET_SIZE;

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    /**
     * Back to the default packet size, for the next connection.
     */
    public void reset() {
        maxPacketSize = DEFAULT_MAX_PACKET_SIZE;
    }

    /**
     * This is called after every MTU callback, whether or not it succeeded, with the size now in
     * force. After a failure, the previous size is passed again.
     */
    protected abstract void onMaxPacketSizeChanged(BluetoothGatt gatt, int maxPacketSize, int status);

    public abstract void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull UUID charUuid, @NonNull byte[] value);

    public abstract void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull UUID charUuid, int status, @NonNull byte[] value);

    public abstract void onCharacteristicWrite(@NonNull BluetoothGatt gatt, @NonNull UUID charUuid, int status);

    public abstract void onConnectionStateChanged(@NonNull BluetoothGatt gatt, int status, int newState);

    public abstract void onDescriptorWrite(@NonNull BluetoothGatt gatt, @NonNull UUID charUuid, @NonNull UUID descriptorUuid, int status);

    public abstract void onRssiRead(@NonNull BluetoothGatt gatt, int rssi, int status);

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // In the older overload, the value is read from the characteristic itself. A null value
        // becomes an empty array, so the abstract method always gets a non-null array.
        onCharacteristicChanged(gatt, characteristic.getUuid(), copy(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic,
            @NonNull byte[] value) {
        onCharacteristicChanged(gatt, characteristic.getUuid(), copy(value));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicRead(gatt, characteristic.getUuid(), status, copy(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic,
            @NonNull byte[] value, int status) {
        onCharacteristicRead(gatt, characteristic.getUuid(), status, copy(value));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        onCharacteristicWrite(gatt, characteristic.getUuid(), status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        onConnectionStateChanged(gatt, status, newState);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The UUID of the characteristic that owns the descriptor is passed along, so a descriptor
        // write can be matched to its characteristic.
        onDescriptorWrite(gatt, descriptor.getCharacteristic().getUuid(), descriptor.getUuid(), status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        onRssiRead(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // ATT takes 3 bytes of each PDU for the opcode and handle, so an MTU of 247 gives 244
            // payload bytes. After a failure, the size stays as it was.
            maxPacketSize = mtu - 3;
        }
        onMaxPacketSizeChanged(gatt, maxPacketSize, status);
    }

    @NonNull
    private static byte[] copy(byte[] value) {
        // clone makes a separate array, so later reuse of the platform's buffer can't change a
        // value already handed on.
        return value == null ? new byte[0] : value.clone();
    }
}

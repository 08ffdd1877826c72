/*
 * Reports Bluetooth devices whose name maps to an RFLKT ProductType, through onDeviceFound. On a
 * successful start, it checks each device that BTLEChecker lists as already connected. While
 * registered, it checks the device in each ACL_CONNECTED broadcast, the only action its filter
 * adds.
 */
package com.ralrevio.connector.conn.stacks.btle;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.ralrevio.common.intents.GlobalIntentListener;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.util.btle.BTLEChecker;

/**
 * Finds RFLKT displays that do not advertise because they already hold a link to the phone: those
 * connected when started, and those whose link comes up while running.
 */
public abstract class DisplayScanner extends GlobalIntentListener {

    @NonNull
    private static final Logger logger = new Logger("DisplayScanner");

    protected abstract void onDeviceFound(@NonNull String deviceName, @NonNull BluetoothDevice bluetoothDevice);

    @Override
    public boolean start(Context context) {
        // Connected devices are checked only if registration succeeded, so a failed start reports
        // nothing.
        final boolean started = super.start(context);
        if (started) {
            for (BluetoothDevice device : BTLEChecker.getConnectedDevices(context)) {
                checkDevice(device);
            }
        }
        return started;
    }

    @Override
    protected void onReceive(@NonNull String action, @NonNull Intent intent) {
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A broadcast without the device extra is skipped.
            if (device != null) {
                checkDevice(device);
            }
        }
    }

    @Override
    protected void populateFilter(@NonNull IntentFilter filter) {
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    private void checkDevice(@NonNull BluetoothDevice device) {
        final String name = device.getName();
        // A device is reported only if it has a name, that name maps to a ProductType, and that
        // type is an RFLKT one. The same device can be reported again on each new ACL connection.
        final ProductType productType = ProductType.fromName(name);
        if (name != null && productType != null && productType.isRflkt()) {
            logger.i("checkDevice display found", name);
            onDeviceFound(name, device);
        }
    }
}

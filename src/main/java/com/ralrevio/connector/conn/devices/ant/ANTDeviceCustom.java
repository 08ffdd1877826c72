/*
 * Abstract base for ANT devices that run their own custom profile connection; it adds no behaviour
 * and only passes the context, sensor parameters and observer up to ANTDevice.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.connections.params.ANTSensorConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;

public abstract class ANTDeviceCustom extends ANTDevice {

    protected ANTDeviceCustom(@NonNull Context context,
                              @NonNull ANTSensorConnectionParams cp,
                              @NonNull BaseDevice.Observer observer) {
        super(context, cp, observer);
    }
}

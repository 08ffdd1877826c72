package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;

/**
 * Run calibration on the TICKR X control point. Calibration data itself is read and written
 * through ActivityControl_Helper, which shares the control point, so this helper handles no
 * packets.
 */
public class RunCalib_Helper extends ControlPointHelper {

    public RunCalib_Helper(@NonNull Context context, @NonNull ControlPointHelper.Observer observer,
            @NonNull BTLECharacteristic.Type characteristic) {
        super(observer, characteristic);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }
}

package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.txcp.TXCPE_Packet;

/**
 * Activity events of the TICKR X control point. It offers no capability; the events (activity
 * started, ended, parts) are only logged.
 */
public class ActivityDownload_Helper extends ControlPointHelper {

    @NonNull
    private static final Logger logger = new Logger("ActivityDownload_Helper");

    public ActivityDownload_Helper(@NonNull ControlPointHelper.Observer observer,
            @NonNull BTLECharacteristic.Type characteristic) {
        super(observer, characteristic);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet instanceof TXCPE_Packet) {
            logger.v("processPacket", packet);
        }
    }

    @Override
    protected void clearListeners() {
    }
}

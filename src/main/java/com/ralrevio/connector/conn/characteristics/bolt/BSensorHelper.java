/*
 * Logs each BSensorPacket that reaches processPacket at verbose level and ignores packets of any
 * other type. The constructor passes the observer and characteristic type straight to
 * ControlPointHelper.
 */
package com.ralrevio.connector.conn.characteristics.bolt;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.sensors.BSensorPacket;

/**
 * Helper of the BOLT_SENSOR characteristic. It offers no capability; its packets are only logged.
 */
public class BSensorHelper extends ControlPointHelper {

    @NonNull
    private static final Logger logger = new Logger("BSensorHelper");

    public BSensorHelper(@NonNull ControlPointHelper.Observer observer, @NonNull BTLECharacteristic.Type characteristic) {
        super(observer, characteristic);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet instanceof BSensorPacket) {
            logger.v("processPacket", packet);
        }
    }

    /**
     * This helper registers no listeners, so there is nothing to clear, and calling this has no
     * effect.
     */
    @Override
    protected void clearListeners() {
    }
}

package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.packets.Packet;

/**
 * The Connection capability of a BTLE device: while connected it asks for the link's RSSI every
 * few seconds. The device stores each reading in its connection params before onRssi.
 */
public class Conn_Helper extends CharacteristicHelper {

    public interface Observer extends CharacteristicHelper.Observer {

        /**
         * @return false when the RSSI cannot be requested (not connected)
         */
        boolean sendGetRssi();
    }

    @NonNull
    private static final Logger logger = new Logger("Conn_Helper");

    @NonNull
    private final Observer connObserver;

    @NonNull
    private final RunPoller rssiPoller = RunPoller.main(5000, "Conn_Helper", new Runnable() {
        @Override
        public void run() {
            if (!connObserver.sendGetRssi()) {
                rssiPoller.stop();
            }
        }
    });

    public Conn_Helper(@NonNull Observer observer) {
        super(observer);
        this.connObserver = observer;
    }

    public void registerCapability() {
        registerCapability(Capability.CapabilityType.Connection);
    }

    public void onRssi(int rssi) {
        logger.v("onRssi", rssi);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }

    @Override
    protected void onDeviceConnected() {
        rssiPoller.start();
    }

    @Override
    protected void onDeviceNotConnected() {
        rssiPoller.stop();
    }
}

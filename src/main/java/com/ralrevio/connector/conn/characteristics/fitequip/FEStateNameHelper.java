/*
 * Stores the equipment's state name from GCStateNamePacket replies and notifies listeners.
 * sendReadFEStateName asks for the name through the control point. processPacket passes matching
 * packets to handleStateNamePacket. Under the cache lock shared with getFEStateNameData, that
 * method replaces the cached name and time, posts the listener callback and registers the
 * FEStateName capability.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEStateName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStateNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEStateNameHelper extends ControlPointHelper implements FEStateName {

    private static final Logger log = new Logger("FEStateNameHelper");

    /**
     * Holds the cached data and acts as the lock object for both reader and packet handler.
     */
    private static class StateNameCache {
        Data data;
    }

    private final StateNameCache cache = new StateNameCache();

    /**
     * Copy-on-write set: a listener added twice is kept once, and dispatch iterates a snapshot.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public FEStateNameHelper(Observer observer, BTLECharacteristic.Type controlPoint) {
        super(observer, controlPoint);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCStateNamePacket)) {
            handleStateNamePacket((GCStateNamePacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override // FEStateName
    public boolean sendReadFEStateName() {
        log.i("sendReadFEStateName");
        // The returned flag covers only the read command; the name arrives later as a packet
        // through processPacket.
        return executeReadCommand().success();
    }

    @Override // FEStateName
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override // FEStateName
    public Data getFEStateNameData() {
        // null before the first state-name packet has been handled.
        synchronized (cache) {
            return cache.data;
        }
    }

    @Override // FEStateName
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Nothing is posted when no listener is registered; otherwise listeners run from a task posted
     * to mCallbackHandler with the captured data.
     */
    private void dispatchStateName(final Data data) {
        log.v("notifyFEStateNameData", data);
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onFEStateNameData(data);
                    }
                }
            });
        }
    }

    private void handleStateNamePacket(GCStateNamePacket packet) {
        synchronized (cache) {
            TimeInstant timestamp = packet.getTime();

            // Every packet replaces the cache and is dispatched, even when the name is unchanged.
            cache.data = new StateNameData(timestamp, packet.getFEStateName());
            dispatchStateName(cache.data);
            registerCapability(Capability.CapabilityType.FEStateName);
        }
    }


    private static class StateNameData extends CapabilityData implements FEStateName.Data {

        @NonNull
        private final String feStateName;

        public StateNameData(@NonNull TimeInstant timestamp, @Nullable String feStateName) {
            super(timestamp);
            // A null name is stored as an empty string so getFEStateName never returns null.
            this.feStateName = feStateName != null ? feStateName : "";
        }

        @NonNull
        @Override
        public String getFEStateName() {
            return feStateName;
        }

        @Override
        public String toString() {
            return "FEStateNameData [" + feStateName + "]";
        }
    }
}

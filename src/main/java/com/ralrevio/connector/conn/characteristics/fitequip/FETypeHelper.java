/*
 * Reads the equipment model code from GCTypePacket replies, caches it with the packet time and
 * notifies listeners. sendReadFEType sends the read through the control point. processPacket
 * routes the reply to handleTypePacket. That method replaces the cache, posts the listener
 * callback and registers the FEType capability, all under the cache lock that getFETypeData also
 * takes.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEType;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCTypePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FETypeHelper extends ControlPointHelper implements FEType {

    private static final Logger log = new Logger("FETypeHelper");

    /**
     * Single-field holder that keeps the latest data and also serves as the lock object.
     */
    private static class TypeCache {
        Data data;
    }

    private final TypeCache cache = new TypeCache();

    /**
     * Copy-on-write set, so a listener added twice is stored once and the dispatch loop sees a
     * snapshot.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public FETypeHelper(Observer observer, BTLECharacteristic.Type controlPoint) {
        super(observer, controlPoint);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCTypePacket)) {
            handleTypePacket((GCTypePacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override // FEType
    public boolean sendReadFEType() {
        log.i("sendReadFEType");
        // The result reflects only the read command; the model code comes back later through
        // processPacket.
        return executeReadCommand().success();
    }

    @Override // FEType
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override // FEType
    public Data getFETypeData() {
        synchronized (cache) {
            // null until a type packet has been handled.
            return cache.data;
        }
    }

    @Override // FEType
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called from a task posted to mCallbackHandler rather than directly from this
     * method, and nothing is posted when none are registered.
     */
    private void dispatchType(final Data data) {
        log.v("notifyFETypeData", data);
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onFETypeData(data);
                    }
                }
            });
        }
    }

    private void handleTypePacket(GCTypePacket packet) {
        synchronized (cache) {
            TimeInstant timestamp = packet.getTime();

            // Each packet overwrites the previous model code and is dispatched even if the code is
            // unchanged.
            cache.data = new TypeData(timestamp, packet.getFEType());
            dispatchType(cache.data);
            registerCapability(Capability.CapabilityType.FEType);
        }
    }

    private static class TypeData extends CapabilityData implements FEType.Data {

        @NonNull
        private final FETypeModelCode feModelCode;

        public TypeData(@NonNull TimeInstant timestamp, @NonNull FETypeModelCode feModelCode) {
            super(timestamp);
            // The model code is stored as passed in, and getFEModelCode returns that same
            // reference.
            this.feModelCode = feModelCode;
        }

        @NonNull
        @Override
        public FETypeModelCode getFEModelCode() {
            return feModelCode;
        }

        @Override
        public String toString() {
            return "FETypeData [feModelCode=" + feModelCode + "]";
        }
    }
}

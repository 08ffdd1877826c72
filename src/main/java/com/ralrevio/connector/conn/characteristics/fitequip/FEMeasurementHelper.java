/*
 * Collects fitness-equipment measurement packets and joins multi-packet measurements into one. It
 * keeps the latest complete measurement and hands it to registered listeners. processPacket passes
 * each GCMeasurementPacket to handleMeasurementPacket, which merges it under the cache lock. On
 * the end packet it publishes the result to the cache, posts a listener callback and registers the
 * FEMeasurement capability. getFEMeasurementData reads the same cache under the same lock.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEMeasurementHelper extends CharacteristicHelper implements FEMeasurement {

    @NonNull
    private static final Logger log = new Logger("FEMeasurementHelper");

    /**
     * packet holds the last complete measurement and merging holds the one being assembled; both
     * are touched only while this object's monitor is held.
     */
    private static class MeasurementCache {
        GCMeasurementPacket packet;
        GCMeasurementPacket merging;
    }

    @NonNull
    private final MeasurementCache cache = new MeasurementCache();

    /**
     * Copy-on-write set: a listener added twice is kept once, and the dispatch loop iterates a
     * snapshot.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public FEMeasurementHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCMeasurementPacket)) {
            handleMeasurementPacket((GCMeasurementPacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override // FEMeasurement
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override // FEMeasurement
    public Data getFEMeasurementData() {
        synchronized (cache) {
            return cache.packet;
        }
    }

    @Override // FEMeasurement
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called from a task posted to mCallbackHandler rather than directly from this
     * method, and the captured data is what each listener receives.
     */
    private void dispatchMeasurement(final Data data) {
        log.v("notifyFEMeasurementData", data);
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onFEMeasurementData(data);
                    }
                }
            });
        }
    }

    private void handleMeasurementPacket(@NonNull GCMeasurementPacket packet) {
        synchronized(cache) {
            // A measurement may span several packets; merge them until the end packet arrives
            if (packet.isPacketStart()) {
                cache.merging = packet;
            } else {
                // Each continuation packet is combined with the partial result so far: for start
                // A, then B, then end C, merging becomes A, then (A,B), then ((A,B),C).
                cache.merging = new GCMeasurementPacket(cache.merging, packet);
            }

            // A packet that is both start and end is published alone, and since cache.packet
            // changes only here, readers never see a partly merged measurement.
            if (packet.isPacketEnd()) {
                cache.packet = cache.merging;
                dispatchMeasurement(cache.packet);
                registerCapability(Capability.CapabilityType.FEMeasurement);
            }
        }
    }
}

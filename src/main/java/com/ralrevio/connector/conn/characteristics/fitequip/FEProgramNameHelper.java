/*
 * Receives program-name packets from the equipment, stores the newest name with its packet time,
 * and notifies listeners. sendReadFEProgramName asks for the value through the control point.
 * processPacket routes each GCProgramNamePacket to handleProgramNamePacket. That method replaces
 * the cached data, posts a listener callback and registers the FEProgramName capability, all under
 * the cache lock that getFEProgramNameData also takes.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEProgramName;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCProgramNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEProgramNameHelper extends ControlPointHelper implements FEProgramName {

    private static final Logger log = new Logger("FEProgramNameHelper");

    /**
     * Holds the latest data and serves as the lock object shared by the reader and the packet
     * handler.
     */
    private static class ProgramNameCache {
        Data data;
    }

    private final ProgramNameCache cache = new ProgramNameCache();

    /**
     * Copy-on-write set, so duplicate listeners are stored once and dispatch iterates a snapshot.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public FEProgramNameHelper(Observer observer, BTLECharacteristic.Type controlPoint) {
        super(observer, controlPoint);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCProgramNamePacket)) {
            handleProgramNamePacket((GCProgramNamePacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override // FEProgramName
    public boolean sendReadFEProgramName() {
        log.i("sendReadFEProgramName");
        // Returns only whether the read command succeeded; the name itself arrives later as a
        // GCProgramNamePacket through processPacket.
        return executeReadCommand().success();
    }

    @Override // FEProgramName
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override // FEProgramName
    public Data getFEProgramNameData() {
        synchronized (cache) {
            return cache.data;
        }
    }

    @Override // FEProgramName
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Nothing is posted when no listener is registered; otherwise listeners run from a task posted
     * to mCallbackHandler with the captured data.
     */
    private void dispatchProgramName(final Data data) {
        log.v("notifyFEProgramNameData", data);
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onFEProgramNameData(data);
                    }
                }
            });
        }
    }

    private void handleProgramNamePacket(GCProgramNamePacket packet) {
        synchronized (cache) {
            TimeInstant timestamp = packet.getTime();

            // Each packet replaces the previous data outright with no comparison, so a repeated
            // name is dispatched again.
            cache.data = new ProgramNameData(timestamp, packet.getFEProgramName());
            dispatchProgramName(cache.data);
            registerCapability(Capability.CapabilityType.FEProgramName);
        }
    }

    private static class ProgramNameData extends CapabilityData implements FEProgramName.Data {

        @NonNull
        private final String feProgramName;

        public ProgramNameData(@NonNull TimeInstant timestamp, @Nullable String feProgramName) {
            super(timestamp);
            // A missing name becomes an empty string so getFEProgramName never returns null.
            this.feProgramName = feProgramName != null ? feProgramName : "";
        }

        @NonNull
        @Override
        public String getFEProgramName() {
            return feProgramName;
        }

        @Override
        public String toString() {
            return "FEProgramNameData [" + feProgramName + "]";
        }
    }
}

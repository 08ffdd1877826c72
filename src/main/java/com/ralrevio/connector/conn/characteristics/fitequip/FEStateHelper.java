/*
 * Tracks the operating state reported by fitness equipment and turns changes of its simplified
 * state into start, pause and stop events. On connect it requests the state. Each GCStatePacket is
 * handled under the cache lock, where its simplified code is compared with the last one seen. A
 * StateData holding the full code and any event is then cached, listeners are notified through
 * mCallbackHandler, and the FEState capability is registered. getFEStateData reads the cache under
 * the same lock.
 */
package com.ralrevio.connector.conn.characteristics.fitequip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.fitequip.FEState;
import com.ralrevio.connector.conn.characteristics.ControlPointHelper;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCStatePacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class FEStateHelper extends ControlPointHelper implements FEState {

    @NonNull
    private static final Logger log = new Logger("FEStateHelper");

    /**
     * simpleCode remembers the last simplified state across packets; starting at UNKNOWN makes the
     * first STOPPED, ACTIVE or PAUSED state produce an event.
     */
    private static class StateCache {
        StateData data;
        FEStateCodeSimple simpleCode = FEStateCodeSimple.UNKNOWN;
    }

    @NonNull
    private final StateCache cache = new StateCache();

    /**
     * Copy-on-write set: duplicates are kept once and dispatch iterates a snapshot.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public FEStateHelper(@NonNull Observer observer, @NonNull BTLECharacteristic.Type controlPoint) {
        super(observer, controlPoint);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GCStatePacket)) {
            handleStatePacket((GCStatePacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override // FEState
    public boolean sendReadFEState() {
        log.i("sendReadFEState");
        // Reports only whether the read command succeeded; the state comes back later through
        // processPacket.
        return executeReadCommand().success();
    }

    @Override // FEState
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Override // FEState
    public Data getFEStateData() {
        // null until the first state packet has been handled.
        synchronized (cache) {
            return cache.data;
        }
    }

    @Override // FEState
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners are called from a task posted to mCallbackHandler rather than directly here, each
     * receiving the captured data.
     */
    private void dispatchState(final Data data) {
        log.v("notifyFEStateData", data);
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onFEStateData(data);
                    }
                }
            });
        }
    }

    private void handleStatePacket(@NonNull GCStatePacket packet) {
        synchronized (cache) {
            TimeInstant timestamp = packet.getTime();

            FEStateCode feState = packet.getFEState();
            FEStateCodeSimple feStateSimple = feState.getFEStateCodeSimple();

            // An event is only raised when the simplified state changes
            FEStateEvent feStateEvent = null;
            // Example: UNKNOWN then ACTIVE gives START, a second ACTIVE gives no event, and then
            // PAUSED gives PAUSE. A simplified value not listed in the switch still updates
            // simpleCode but leaves the event null.
            if (cache.simpleCode != feStateSimple) {
                switch (feStateSimple) {
                    case STOPPED:
                        feStateEvent = FEStateEvent.STOP;
                        break;
                    case ACTIVE:
                        feStateEvent = FEStateEvent.START;
                        break;
                    case PAUSED:
                        feStateEvent = FEStateEvent.PAUSE;
                        break;
                }
                cache.simpleCode = feStateSimple;
            }

            // Data is cached and dispatched for every packet, even with a null event, so listeners
            // see every state code including repeats.
            cache.data = new StateData(timestamp, feState, feStateEvent);
            dispatchState(cache.data);
            registerCapability(Capability.CapabilityType.FEState);
        }
    }

    @Override
    protected void onDeviceConnected() {
        // Requests the current state as soon as the device connects, so the cache and the first
        // event can be filled without waiting for the equipment to report on its own.
        sendReadFEState();
    }

    private static class StateData extends CapabilityData implements FEState.Data {

        @NonNull
        private final FEStateCode feStateCode;

        @Nullable
        private final FEState.FEStateEvent feStateEvent;

        public StateData(@NonNull TimeInstant timestamp, @Nullable FEStateCode feStateCode, @Nullable FEStateEvent feStateEvent) {
            super(timestamp);
            this.feStateEvent = feStateEvent;
            // A null code is stored as UNKNOWN so getFEStateCode never returns null, while the
            // event stays null whenever the simplified state did not change.
            this.feStateCode = feStateCode != null ? feStateCode : FEState.FEStateCode.UNKNOWN;
        }

        @NonNull
        @Override
        public FEStateCode getFEStateCode() {
            return feStateCode;
        }

        @Nullable
        @Override
        public FEStateEvent getFEStateEvent() {
            return feStateEvent;
        }

        @Override
        public String toString() {
            return "FEStateCodeData [" + feStateCode + " " + feStateEvent + "]";
        }
    }
}

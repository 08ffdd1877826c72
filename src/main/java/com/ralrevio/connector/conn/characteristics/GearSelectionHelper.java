/*
 * Turns gear-selection packets into the latest front and rear gear status and pushes each update
 * to registered listeners. processPacket ignores any packet whose type is not GearSelectionPacket.
 * For the rest it builds an immutable GearSelectionData from the packet time and both statuses and
 * hands it to setData. setData registers the GearSelection capability, then stores the value and
 * calls the listeners while holding the state lock. Unlike the helpers that post callbacks to a
 * handler, the listeners here run on the thread that delivered the packet.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GearSelectionHelper extends CharacteristicHelper implements GearSelection {

    private static final Logger log = new Logger("GearSelectionHelper");

    /**
     * Set semantics mean that adding the same listener twice registers it once. Iteration runs
     * over a snapshot, so adding or removing a listener inside a callback does not change the loop
     * already in progress.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private final GearSelectionState state = new GearSelectionState();

    public GearSelectionHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public Data getGearSelectionData() {
        // Returns null until the first gear-selection packet has been processed.
        synchronized (state) {
            return state.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.GearSelectionPacket)) {
            GearSelectionPacket p = (GearSelectionPacket) packet;
            GearStatus frontGear = p.getStatus(GearType.FRONT);
            GearStatus rearGear = p.getStatus(GearType.REAR);
            // Either status may be null; hasGearStatus on the built data reports which of the two
            // are present.
            setData(new GearSelectionData(packet.getTime(), frontGear, rearGear));
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void setData(Data gearSelectionData) {
        // Registration happens before the lock is taken, so it repeats on every packet rather than
        // only the first.
        registerCapability(Capability.CapabilityType.GearSelection);

        // Listeners are called while the lock is held, so a concurrent getGearSelectionData call
        // waits until every callback has returned.
        synchronized (state) {
            state.data = gearSelectionData;
            notifyListeners(gearSelectionData);
        }
    }

    private void notifyListeners(Data gearSelectionData) {
        log.v("notifyGearSelectionData", gearSelectionData);

        for (Listener l : listeners) {
            l.onGearSelectionData(gearSelectionData);
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private static class GearSelectionState {

        Data data;

    }

    private static class GearSelectionData extends CapabilityData implements Data {

        @Nullable
        private final GearStatus front;

        @Nullable
        private final GearStatus rear;

        public GearSelectionData(@NonNull TimeInstant timein, @Nullable GearStatus front, @Nullable GearStatus rear) {
            super(timein);
            this.front = front;
            this.rear = rear;
        }

        @Override
        @Nullable
        public GearStatus getStatus(@NonNull GearType gearType) {
            switch (gearType) {
                case FRONT:
                    return front;
                case REAR:
                    return rear;
            }
            // Reached only for a GearType constant other than FRONT or REAR; hasGearStatus answers
            // false for such a constant instead of throwing.
            throw new AssertionError(gearType.name());
        }

        @Override
        public boolean hasGearStatus(@NonNull GearType gearType) {
            switch (gearType) {
                case FRONT:
                    return front != null;
                case REAR:
                    return rear != null;
            }
            return false;
        }

        @Override
        public String toString() {
            return "GearSelectionData [front=" + front + ", rear=" + rear + "]";
        }

    }

}

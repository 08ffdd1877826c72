/*
 * Turns each muscle oxygen packet into an immutable total hemoglobin reading, keeps the latest one
 * and hands it to registered listeners. processPacket filters by packet type and builds the
 * reading with the packet's time. updateData then registers the capability, stores the reading and
 * posts a notification to the callback handler. Readers and the packet path share the holder and
 * its lock, while listeners live in a copy-on-write set that can change from any thread.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.HemoglobinConcentration;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reports the total hemoglobin concentration carried by MuscleOxygen packets.
 */
public class HemoglobinConcentrationHelper extends CharacteristicHelper implements HemoglobinConcentration {

    private static final Logger log = new Logger("HemoglobinConcentrationHelper");

    private final CopyOnWriteArraySet<HemoglobinConcentration.Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Its instance is the lock for the latest reading. The data stays null until the first muscle
     * oxygen packet arrives.
     */
    private static class HemoglobinDataHolder {
        HemoglobinConcentration.Data data;
    }

    private final HemoglobinDataHolder dataHolder = new HemoglobinDataHolder();

    public HemoglobinConcentrationHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull HemoglobinConcentration.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public Data getHemoglobinConcentrationData() {
        synchronized (dataHolder) {
            return dataHolder.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Other packet types are ignored, and the stored reading is left unchanged.
        if (packet.isType(Packet.Type.MuscleOxygenPacket)) {
            synchronized (dataHolder) {
                final MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket) packet;
                final OpticalMeasurementState readingState = muscleOxygenPacket.getTotalHemoglobinConcentrationReadingState();
                final double totalHemoglobin = muscleOxygenPacket.getTotalHemoglobinConcentration();

                final Data data = new HemoglobinConcentrationData(packet.getTime(), readingState, totalHemoglobin);
                // updateData locks the same holder again, which is fine because Java monitors are
                // reentrant.
                updateData(data);
            }
        }
    }

    private void updateData(HemoglobinConcentration.Data data) {
        // Called on every packet, not only the first, and while the caller still holds the holder
        // lock.
        registerCapability(Capability.CapabilityType.HemoglobinConcentration);
        synchronized (dataHolder) {
            dataHolder.data = data;
            notifyListeners(data);
        }
    }

    @Override
    public void removeListener(@NonNull HemoglobinConcentration.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run later on the callback handler's thread, outside the holder lock. The set is
     * read when the runnable runs, so a listener added before then also gets this reading and one
     * removed before then does not. With no listeners, nothing is posted.
     */
    private void notifyListeners(final HemoglobinConcentration.Data data) {
        log.v("notifyHemoglobinConcentrationData", data);
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (HemoglobinConcentration.Listener listener : listeners) {
                        listener.onHemoglobinConcentrationData(data);
                    }
                }
            });
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Immutable value of one reading, timestamped with the packet time that is passed to
     * CapabilityData.
     */
    private static class HemoglobinConcentrationData extends CapabilityData implements HemoglobinConcentration.Data {

        @NonNull
        private final OpticalMeasurementState readingState;
        private final double totalHemoglobinConcentration;

        public HemoglobinConcentrationData(@NonNull TimeInstant timestamp, @NonNull OpticalMeasurementState readingState, double totalHemoglobinConcentration) {
            super(timestamp);
            this.readingState = readingState;
            this.totalHemoglobinConcentration = totalHemoglobinConcentration;
        }

        @NonNull
        @Override
        public OpticalMeasurementState getOpticalMeasurementState() {
            return readingState;
        }

        @Override
        public double getTotalHemoglobinConcentration() {
            return totalHemoglobinConcentration;
        }

        @Override
        public String toString() {
            // Only the concentration is printed; the reading state is left out.
            return "HemoglobinConcentration.Data [" + totalHemoglobinConcentration + "]";
        }
    }
}

/*
 * Extracts the saturated hemoglobin percent and its reading state from each muscle oxygen packet,
 * stores the newest value and posts it to listeners. The packet path runs processPacket and then
 * updateData. Under the holder's lock, updateData registers the SaturatedHemoglobin capability,
 * replaces the stored value and calls notifyListeners. getSaturatedHemoglobinData reads the same
 * holder, and listeners are kept in a copy-on-write set so they can be added or removed while a
 * notification iterates.
 */
package com.ralrevio.connector.conn.characteristics.muscleoxygen;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.capabilities.SaturatedHemoglobin;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.muscleoxygen.MuscleOxygenPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reports the saturated hemoglobin percent carried by MuscleOxygen packets.
 */
public class SaturatedHemoglobinHelper extends CharacteristicHelper implements SaturatedHemoglobin {

    private static final Logger log = new Logger("SaturatedHemoglobinHelper");

    private final CopyOnWriteArraySet<SaturatedHemoglobin.Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Its instance doubles as the monitor that guards the newest value, which is null until a
     * muscle oxygen packet is processed.
     */
    private static class SaturatedDataHolder {
        Data data;
    }

    private final SaturatedDataHolder dataHolder = new SaturatedDataHolder();

    public SaturatedHemoglobinHelper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull SaturatedHemoglobin.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public Data getSaturatedHemoglobinData() {
        synchronized (dataHolder) {
            return dataHolder.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(Packet.Type.MuscleOxygenPacket)) {
            // The lock is held across reading the packet and storing the value, so a concurrent
            // reader sees either the old value or the new one.
            synchronized (dataHolder) {
                final MuscleOxygenPacket muscleOxygenPacket = (MuscleOxygenPacket) packet;
                final OpticalMeasurementState readingState = muscleOxygenPacket.getSaturatedHemoglobinPercentReadingState();
                final double saturatedHemoglobinPercent = muscleOxygenPacket.getSaturatedHemoglobinPercent();

                final Data data = new SaturatedHemoglobinData(packet.getTime(), readingState, saturatedHemoglobinPercent);
                updateData(data);
            }
        }
    }

    private void updateData(SaturatedHemoglobin.Data data) {
        // Runs for every packet, inside the processPacket lock; the nested synchronized block
        // re-enters the same monitor.
        registerCapability(Capability.CapabilityType.SaturatedHemoglobin);
        synchronized (dataHolder) {
            dataHolder.data = data;
            notifyListeners(data);
        }
    }

    @Override
    public void removeListener(@NonNull SaturatedHemoglobin.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The same data object goes to every listener on the callback handler, after this method has
     * returned and the lock is released. Membership is read at delivery time, so late additions
     * receive the value and late removals do not. An empty set posts nothing.
     */
    private void notifyListeners(final SaturatedHemoglobin.Data data) {
        log.v("notifySaturatedHemoglobinData", data);
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SaturatedHemoglobin.Listener listener : listeners) {
                        listener.onSaturatedHemoglobinData(data);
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
     * Immutable per-packet value. The timestamp goes to CapabilityData and the percent is kept
     * exactly as the packet reported it.
     */
    private static class SaturatedHemoglobinData extends CapabilityData implements SaturatedHemoglobin.Data {

        @NonNull
        private final OpticalMeasurementState readingState;
        private final double saturatedHemoglobinPercent;

        public SaturatedHemoglobinData(@NonNull TimeInstant timestamp, @NonNull OpticalMeasurementState readingState, double saturatedHemoglobinPercent) {
            super(timestamp);
            this.readingState = readingState;
            this.saturatedHemoglobinPercent = saturatedHemoglobinPercent;
        }

        @NonNull
        @Override
        public OpticalMeasurementState getOpticalMeasurementState() {
            return readingState;
        }

        @Override
        public double getSaturatedHemoglobinPercent() {
            return saturatedHemoglobinPercent;
        }

        @Override
        public String toString() {
            // The reading state is not included in this text.
            return "SaturatedHemoglobin.Data [" + saturatedHemoglobinPercent + "]";
        }
    }
}

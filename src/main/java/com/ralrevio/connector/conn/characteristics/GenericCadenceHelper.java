/*
 * Turns gym-equipment measurement packets into cadence data with running movement and time totals,
 * and delivers each update to listeners through the callback handler. processPacket forwards only
 * GCMeasurementPacket instances to processMeasurement. processMeasurement needs cadence, movement
 * count and elapsed workout time together. It folds the device's raw counters into totals that
 * never decrease, stores a new CadenceData and posts it. The state lock guards the counters and
 * the latest data alike, so getCadenceData returns the value from the last finished update.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericCadence;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericCadenceHelper extends CharacteristicHelper implements GenericCadence {

    @NonNull
    private static final Logger log = new Logger("GenericCadenceHelper");

    @NonNull
    private final CadenceState state = new CadenceState();
    /**
     * Duplicate listeners are stored once, and callbacks iterate a snapshot of the set.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public GenericCadenceHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Nullable
    @Override
    public Data getCadenceData() {
        // Null until a measurement carrying all three required values has arrived.
        synchronized (state) {
            return state.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case GCMeasurementPacket:
                processMeasurement((GCMeasurementPacket) packet);
                break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private void notifyListeners(@NonNull final Data cadenceData) {
        log.v("notifyCadenceData", cadenceData);

        // Nothing is posted when there are no listeners. The Runnable reads the listener set when
        // it runs on the handler, not when it is posted, so a listener added or removed in between
        // is included or skipped accordingly.
        if (!listeners.isEmpty()) {

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onCadenceData(cadenceData);
                    }
                }
            });

        }
    }

    private void processMeasurement(@NonNull GCMeasurementPacket p) {

        Rate cadence = (Rate) p.getValue(FEMeasurement.FEMeasurementDataType.CADENCE);
        Integer movements = (Integer) p.getValue(FEMeasurement.FEMeasurementDataType.MOVEMENTS);
        TimePeriod elapsed = (TimePeriod) p.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // If any of the three values is missing, the packet changes nothing: counters, stored data
        // and capability registration stay as they were, and only an error is logged.
        if ((cadence != null) && (movements != null) && (elapsed != null)) {

            synchronized (state) {

                // The first sample (lastMovements still -1) and any count lower than the previous
                // one add nothing; they only set a new baseline. For counts 10, 15, 3, 7 the total
                // runs 0, 5, 5, 9.
                if ((state.lastMovements < 0) || (movements < state.lastMovements)) {
                    // NA
                } else {
                    double curMovements = movements.intValue();
                    double deltaMovements = curMovements - state.lastMovements;
                    state.totalMovements += deltaMovements;
                }
                // The baseline is stored in every case, so the next delta is measured from this
                // sample.
                state.lastMovements = movements.intValue();

                long elapsedMs = elapsed.asMs();
                // Elapsed time follows the same rule: values of 1000, 3000, 500 and 2500 ms give
                // totals of 0, 2000, 2000 and 4000 ms.
                if ((state.lastElapsedMs < 0) || (elapsedMs < state.lastElapsedMs)) {
                    // NA
                } else {
                    long deltaElapsedMs = elapsedMs - state.lastElapsedMs;
                    state.totalElapsedMs += deltaElapsedMs;
                }
                state.lastElapsedMs = elapsedMs;

                registerCapability(Capability.CapabilityType.GenericCadence);
                // Cadence is the packet's own value, while movements and period are the
                // accumulated totals; the double movement total is truncated to int here. Nothing
                // in this class resets the totals, so they span the helper's whole lifetime.
                state.data = new CadenceData(p.getTime(), cadence, (int) state.totalMovements, TimePeriod.fromMs(state.totalElapsedMs));
                notifyListeners(state.data);
            }

        } else {
            log.e("process_GCMeasurementPacket insufficient data", cadence, movements, elapsed);
        }
    }

    /**
     * A negative last value means no sample has been seen yet; the totals start at zero and only
     * grow.
     */
    private static class CadenceState {

        @Nullable
        Data data;

        double lastMovements = -1;
        double totalMovements = 0;

        long lastElapsedMs = -1;
        long totalElapsedMs = 0;
    }

    /**
     * All fields are final, so the object handed to the posted Runnable does not change after it
     * is posted. Each packet creates a new instance.
     */
    private static class CadenceData implements Data {

        @NonNull
        final TimeInstant time;
        @NonNull
        final Rate cadence;

        final int accumulatedMovements;
        @NonNull
        final TimePeriod accumulationPeriod;

        private CadenceData(@NonNull TimeInstant time,
                            @NonNull Rate cadence,
                            int accumulatedMovements,
                            @NonNull TimePeriod accumulationPeriod) {
            this.time = time;
            this.cadence = cadence;
            this.accumulatedMovements = accumulatedMovements;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public int getAccumulatedMovements() {
            return accumulatedMovements;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @NonNull
        @Override
        public Rate getCadence() {
            return cadence;
        }

        @NonNull
        @Override
        public TimeInstant getTime() {
            return time;
        }

        @Override
        public long getTimeMs() {
            return time.asMs();
        }

        @Override
        public String toString() {
            return "CadenceGenericData [" +
                    time.asMs() + " " +
                    cadence + " " +
                    accumulatedMovements + " " +
                    accumulationPeriod.asMs() + "]";
        }
    }
}

/*
 * Turns gym-equipment measurement packets into speed data with accumulated horizontal distance and
 * elapsed time, and delivers each update to listeners through the callback handler. processPacket
 * forwards only GCMeasurementPacket instances to processMeasurement. processMeasurement needs
 * speed, distance and elapsed workout time together. It folds the device's raw distance and time
 * counters into totals that never decrease and stores and posts a new SpeedData. A single lock on
 * the state object covers the counters and the latest data, and getSpeedData takes the same lock.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericSpeed;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericSpeedHelper extends CharacteristicHelper implements GenericSpeed {

    @NonNull
    private static final Logger log = new Logger("GenericSpeedHelper");

    @NonNull
    private final SpeedState state = new SpeedState();

    /**
     * Duplicate listeners are stored once, and each notification iterates a snapshot of the set.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners
            = new CopyOnWriteArraySet<>();

    public GenericSpeedHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Nullable
    @Override
    public Data getSpeedData() {
        // Null until a measurement with speed, distance and elapsed time has been processed.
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

    private void notifyListeners(@NonNull final Data data) {
        log.v("notifySpeedData", data);

        // Nothing is posted when the set is empty. The Runnable reads the set at run time on the
        // handler, so listener changes between post and run decide who is called.
        if (!listeners.isEmpty()) {

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onSpeedData(data);
                    }
                }
            });

        }
    }

    private void processMeasurement(@NonNull GCMeasurementPacket p) {

        Speed speed = (Speed) p.getValue(FEMeasurement.FEMeasurementDataType.SPEED);
        Distance distance = (Distance) p.getValue(FEMeasurement.FEMeasurementDataType.HORIZONTAL_DISTANCE);
        TimePeriod elapsed = (TimePeriod) p.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // If any of the three values is missing, only an error is logged; totals, stored data and
        // capability registration stay unchanged.
        if ((speed != null) && (distance != null) && (elapsed != null)) {

            synchronized (state) {

                double currentM = distance.asM();
                // The first reading (lastMeters still -1) and any distance below the previous one
                // add nothing and only rebase. Readings of 50, 120, 10 and 60 m give totals of 0,
                // 70, 70 and 120 m, so the distance in the first reading is never counted.
                if ((state.lastMeters < 0) || (currentM < state.lastMeters)) {
                    // NA
                } else {
                    double deltaM = currentM - state.lastMeters;
                    state.totalMeters += deltaM;
                }
                // The baseline is updated in every branch, so the next delta is taken from this
                // reading.
                state.lastMeters = currentM;

                long elapsedMs = elapsed.asMs();
                // Time follows the same rule: 1000, 3000, 500 and 2500 ms give totals of 0, 2000,
                // 2000 and 4000 ms.
                if ((state.lastElapsedMs < 0) || (elapsedMs < state.lastElapsedMs)) {
                    // NA
                } else {
                    long deltaElapsed = elapsedMs - state.lastElapsedMs;
                    state.totalElapsedMs += deltaElapsed;
                }
                state.lastElapsedMs = elapsedMs;

                // The totals are never reset in this class, so they cover the helper's whole
                // lifetime.
                Distance totalDistance = Distance.fromM(state.totalMeters);
                TimePeriod totalElapsed = TimePeriod.fromMs(state.totalElapsedMs);

                registerCapability(Capability.CapabilityType.GenericSpeed);

                // Speed is the packet's own value, while distance and period are the accumulated
                // totals.
                state.data = new SpeedData(p.getTime(), speed, totalDistance, totalElapsed);

                notifyListeners(state.data);
            }

        } else {
            log.e("process_GCMeasurementPacket insufficient data", speed, distance, elapsed);
        }
    }

    /**
     * Negative last values mean no reading has been seen yet; the totals start at zero.
     */
    private static class SpeedState {

        @Nullable
        Data data;

        double lastMeters = -1;
        double totalMeters = 0;

        long lastElapsedMs = -1;
        long totalElapsedMs = 0;

    }

    /**
     * Fields are final and each packet creates a new instance, so the object handed to the posted
     * Runnable is not changed by later packets.
     */
    private static class SpeedData implements Data {

        @NonNull
        final TimeInstant time;
        @NonNull
        final Speed speed;

        @NonNull
        final Distance distance;
        @NonNull
        final TimePeriod accumulationPeriod;

        private SpeedData(@NonNull TimeInstant time,
                          @NonNull Speed speed,
                          @NonNull Distance distance,
                          @NonNull TimePeriod accumulationPeriod) {
            this.time = time;
            this.speed = speed;
            this.distance = distance;
            this.accumulationPeriod = accumulationPeriod;
        }

        @NonNull
        @Override
        public Distance getAccumulatedDistance() {
            return distance;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @NonNull
        @Override
        public Speed getSpeed() {
            return speed;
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
            return "SpeedGenericData [" +
                    time.asMs() + " " +
                    speed + " " +
                    distance + " " +
                    accumulationPeriod.asMs() + "]";
        }
    }

}

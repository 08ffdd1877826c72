/*
 * Turns gym-equipment measurement packets into power data with accumulated work and elapsed time,
 * and delivers each update to listeners through the callback handler. processPacket forwards only
 * GCMeasurementPacket instances to processMeasurement. processMeasurement needs power, energy and
 * elapsed workout time together. It folds the device's raw energy and time counters into totals
 * that never decrease, wraps them as Work and TimePeriod, and posts a new PowerData. The state
 * lock covers the counters and the stored data, so getPowerData sees only finished updates.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Work;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericPower;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericPowerHelper extends CharacteristicHelper implements GenericPower {

    @NonNull
    private static final Logger log = new Logger("GenericPowerHelper");

    @NonNull
    private final PowerState state = new PowerState();
    /**
     * Duplicate listeners are stored once, and each notification iterates a snapshot of the set.
     */
    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public GenericPowerHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Nullable
    @Override
    public Data getPowerData() {
        // Null until a measurement with power, energy and elapsed time has been processed.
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
        log.v("notifyPowerData", data);

        // Nothing is posted without listeners. The Runnable reads the set when it executes on the
        // handler, so a listener removed after the post but before that moment is not called.
        if (!listeners.isEmpty()) {

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onPowerData(data);
                    }
                }
            });

        }
    }

    private void processMeasurement(@NonNull GCMeasurementPacket p) {

        Power power = (Power) p.getValue(FEMeasurement.FEMeasurementDataType.POWER);
        Energy energy = (Energy) p.getValue(FEMeasurement.FEMeasurementDataType.ENERGY);
        TimePeriod elapsed = (TimePeriod) p.getValue(FEMeasurement.FEMeasurementDataType.ELAPSED_WORKOUT_TIME);

        // A packet missing any of the three values only logs an error; the counters, stored data
        // and capability registration are left unchanged.
        if ((power != null) && (energy != null) && (elapsed != null)) {

            synchronized (state) {

                double curEnergyJoules = energy.asJoules();
                // The first sample (lastJoules still -1) and any energy reading below the previous
                // one contribute nothing and only rebase. Readings of 100, 250, 40 and 90 J give
                // totals of 0, 150, 150 and 200 J, so the energy in the very first reading is
                // never counted.
                if ((state.lastJoules < 0) || (curEnergyJoules < state.lastJoules)) {
                    // NA
                } else {
                    double deltaJoules = curEnergyJoules - state.lastJoules;
                    state.totalJoules += deltaJoules;
                }
                // The baseline is updated in every branch, so the next delta starts from this
                // reading.
                state.lastJoules = curEnergyJoules;

                long elapsedMs = elapsed.asMs();
                // Time uses the same rule: 1000, 3000, 500 and 2500 ms give totals of 0, 2000,
                // 2000 and 4000 ms.
                if ((state.lastElapsedMs < 0) || (elapsedMs < state.lastElapsedMs)) {
                    // NA
                } else {
                    long deltaElapsed = elapsedMs - state.lastElapsedMs;
                    state.totalElapsedMs += deltaElapsed;
                }
                state.lastElapsedMs = elapsedMs;

                // Both totals persist for the helper's lifetime; nothing in this class resets
                // them.
                Work totalWork = Work.fromJoules(state.totalJoules);
                TimePeriod totalElapsed = TimePeriod.fromMs(state.totalElapsedMs);

                registerCapability(Capability.CapabilityType.GenericPower);

                // Power is the packet's instantaneous value, while work and period are the
                // accumulated totals.
                state.data = new PowerData(p.getTime(), power, totalWork, totalElapsed);

                notifyListeners(state.data);
            }

        } else {
            log.e("process_GCMeasurementPacket insufficient data", power, energy, elapsed);
        }
    }

    /**
     * Negative last values mark that no sample has been seen yet; the totals start at zero.
     */
    private static class PowerState {

        @Nullable
        Data data;

        double lastJoules = -1;
        double totalJoules = 0;

        long lastElapsedMs = -1;
        long totalElapsedMs = 0;
    }

    /**
     * Fields are final and a new instance is built per packet, so the object captured by the
     * posted Runnable stays as it was when posted.
     */
    private static class PowerData implements Data {

        @NonNull
        final TimeInstant time;
        @NonNull
        final Power power;

        @NonNull
        final Work work;
        @NonNull
        final TimePeriod accumulationPeriod;

        private PowerData(@NonNull TimeInstant time,
                          @NonNull Power power,
                          @NonNull Work work,
                          @NonNull TimePeriod accumulationPeriod) {
            this.time = time;
            this.power = power;
            this.work = work;
            this.accumulationPeriod = accumulationPeriod;
        }

        @NonNull
        @Override
        public Work getAccumulatedWork() {
            return work;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @NonNull
        @Override
        public Power getPower() {
            return power;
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
            return "PowerGenericData [" +
                    time.asMs() + " " +
                    power + " " +
                    work + " " +
                    accumulationPeriod.asMs() + "]";
        }
    }
}

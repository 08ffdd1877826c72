/*
 * Turns heart-rate readings into Heartrate.Data snapshots and pushes them to registered listeners.
 * Readings come in through processPacket, either as heart-rate packets or as gym measurement
 * packets that carry a heart-rate value. Measurement packets are rewrapped so both kinds follow
 * one path. That path runs under the lock on the shared state object. It feeds the rate into an
 * Integrator, builds an immutable snapshot of current rate, average rate and accumulated beats,
 * stores it for getHeartrateData and posts it to listeners through mCallbackHandler. The first
 * accepted reading creates the integrator and registers the heart-rate capability.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Heartrate;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;
import com.ralrevio.connector.packets.hrm.HRM_Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class HRM_Helper extends CharacteristicHelper implements Heartrate {

    @NonNull
    private static final Logger logger = new Logger("HRM_Helper");

    /**
     * A copy-on-write set, so listeners can be added or removed while a posted callback is
     * iterating. Adding the same listener twice keeps one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<Heartrate.Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Holds the latest snapshot and the integrator. Every read and write of its fields takes this
     * object's lock, so packet processing, reads and resets do not interleave.
     */
    @NonNull
    private final HrmState state = new HrmState(); // synchronize on state

    public HRM_Helper(@NonNull Observer obs) {
        super(obs);
    }

    @Override
    public void addListener(@NonNull Heartrate.Listener listener) {
        listeners.add(listener);
    }

    @Override
    @Nullable
    public Heartrate.Data getHeartrateData() {
        // Returns null until a reading strictly between 0 and 230 bpm has been accepted.
        synchronized (state) {
            return state.data;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

        if (packet.isType(Packet.Type.HRM_Packet)) {
            processHrmPacket((HRM_Packet) packet);
        } else if (packet.isType(Packet.Type.GCMeasurementPacket)) {
            final GCMeasurementPacket gcPacket = (GCMeasurementPacket) packet;
            // A measurement packet without a heart-rate value yields null here and is dropped
            // without producing any data.
            final Integer hrBpm = (Integer) gcPacket.getValue(FEMeasurement.FEMeasurementDataType.HEARTRATE_BPM);
            if (hrBpm != null) {
                // Keeps the measurement packet's time, so the integrator sees the same timeline as
                // for direct heart-rate packets.
                processHrmPacket(new HRM_Packet(hrBpm, gcPacket.getTimeMs()));
            }
        }
    }

    @Override
    public void removeListener(@NonNull Heartrate.Listener listener) {
        listeners.remove(listener);
    }

    private void notifyHeartrateData(@NonNull final Heartrate.Data data) {

        logger.v("notifyHeartrateData", data);

        // With no listeners nothing is posted, but the snapshot is still kept in state for
        // polling.
        if (listeners.isEmpty()) {
            return;
        }

        // Listeners are invoked from a Runnable posted to the handler rather than directly. They
        // therefore run after this call returns and outside the state lock held by
        // processHrmPacket.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Heartrate.Listener listener : listeners) {
                    listener.onHeartrateData(data);
                }
            }
        });
    }

    private void processHrmPacket(@NonNull HRM_Packet tlvHRMPacket) {
        synchronized (state) {
            final int bpm = tlvHRMPacket.getHeartrate();

            // Only readings strictly between 0 and 230 bpm count. Zero, negative values and values
            // of 230 or more are logged and leave the integrator, the stored snapshot and the
            // listeners untouched.
            if (bpm > 0 && bpm < 230) {

                final long timeMs = tlvHRMPacket.getTimeMs();
                final TimeInstant timestamp = TimeInstant.fromMs(timeMs);

                // The first accepted reading only seeds the integrator, so accumulated beats and
                // period start at zero and the average equals this reading.
                if (state.integrator == null) {
                    state.integrator = new Integrator(Integrator.RateType.PER_MINUTE, bpm, timeMs);
                    registerCapability(Capability.CapabilityType.Heartrate);
                } else {
                    // Each later reading adds the trapezoid area since the previous one; for
                    // example, 60 bpm followed by 120 bpm one minute later adds 90 beats.
                    state.integrator.registerRate(bpm, timeMs);
                }

                // The integrator was created per minute, so these raw values are already beats per
                // minute.
                final Rate rate = Rate.fromEventsPerMinute(state.integrator.getLastRate());
                final Rate avgRate = Rate.fromEventsPerMinute(state.integrator.getAvgRate());
                final double accumulatedEvents = state.integrator.getAccumulatedEvents();
                final TimePeriod accumulationPeriod = TimePeriod
                        .fromMilliseconds(state.integrator.getAccumulationTimeMs());

                // A new immutable object is built for each reading, so a snapshot handed to a
                // listener or caller never changes afterwards.
                state.data = new HeartrateData(timestamp, rate, avgRate, accumulatedEvents,
                        accumulationPeriod);

                notifyHeartrateData(state.data);

            } else {
                logger.d("process_HRM_Packet ignoring heartrate", bpm);
            }

        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void resetHeartrateData() {
        synchronized (state) {
            // Before the first accepted reading there is no integrator to reset, but listeners are
            // still told about the reset.
            if (state.integrator != null) {
                state.integrator.reset();
            }
        }

        if (listeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Heartrate.Listener listener : listeners) {
                    listener.onHeartrateDataReset();
                }
            }
        });
    }

    /**
     * Immutable snapshot of one accepted reading. The two pairs of accumulated-beat getters return
     * the same values, one narrowed to float.
     */
    private static class HeartrateData extends CapabilityData implements Heartrate.Data {

        @NonNull
        private final Rate heartrate, avgHeartrate;

        private final double accumulatedBeats;

        @NonNull
        private final TimePeriod accumulationPeriod;

        public HeartrateData(@NonNull TimeInstant timestamp, @NonNull Rate heartrate,
                @NonNull Rate avgHeartrate, double accumulatedBeats,
                @NonNull TimePeriod accumulationPeriod) {
            super(timestamp);
            this.heartrate = heartrate;
            this.avgHeartrate = avgHeartrate;
            this.accumulatedBeats = accumulatedBeats;
            this.accumulationPeriod = accumulationPeriod;
        }

        @Override
        public float getAccumBeatCount() {
            return (float) accumulatedBeats;
        }

        @Override
        @NonNull
        public TimePeriod getAccumBeatCountPeriod() {
            return accumulationPeriod;
        }

        @Override
        public double getAccumulatedBeats() {
            return accumulatedBeats;
        }

        @Override
        @NonNull
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @Override
        @NonNull
        public Rate getAvgHeartrate() {
            return avgHeartrate;
        }

        @Override
        @NonNull
        public Rate getHeartrate() {
            return heartrate;
        }

        @Override
        public int getHeartrateBpm() {
            // Rounds to the nearest whole bpm; for example, 72.5 becomes 73.
            return (int) Math.round(heartrate.asEventsPerMinute());
        }

        @Override
        public String toString() {
            return "Heartrate.Data [bpm=" + heartrate.asEventsPerMinute() + " avg=" + avgHeartrate
                    .asEventsPerMinute() + " accumBeats=" + accumulatedBeats + " accumPeriodMs="
                    + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
        }
    }

    /**
     * Mutable container guarded by its own monitor; both fields start null.
     */
    private static class HrmState {
        Heartrate.Data data;
        Integrator integrator;
    }
}

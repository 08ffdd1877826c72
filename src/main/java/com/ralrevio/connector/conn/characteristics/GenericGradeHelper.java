/*
 * Reads the grade angle from gym-equipment measurement packets, keeps the latest value and posts
 * it to listeners on the callback handler. processPacket forwards only GCMeasurementPacket
 * instances. processMeasurement registers the GenericGrade capability, replaces the stored
 * GradeData and notifies, all under the state lock that getGradeData also takes. No totals are
 * kept, so each update depends only on the current packet.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GenericGrade;
import com.ralrevio.connector.capabilities.fitequip.FEMeasurement;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.gymconn.GCMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class GenericGradeHelper extends CharacteristicHelper implements GenericGrade {

    @NonNull
    private static final Logger log = new Logger("GenericGradeHelper");

    @NonNull
    private final GradeState state = new GradeState();

    @NonNull
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public GenericGradeHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    @Nullable
    @Override
    public Data getGradeData() {
        // Null until a packet that carries a grade has been processed.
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
        log.v("notifyGradeData", data);

        // Nothing is posted when the set is empty. The set is read only when the Runnable runs, so
        // listener changes made before then take effect for that update.
        if (!listeners.isEmpty()) {

            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener l : listeners) {
                        l.onGradeData(data);
                    }
                }
            });

        }
    }

    private void processMeasurement(@NonNull GCMeasurementPacket p) {

        Angle grade = (Angle) p.getValue(FEMeasurement.FEMeasurementDataType.GRADE);

        // A packet without a grade is dropped without logging and leaves the previous data and
        // capability state untouched.
        if (grade != null) {
            synchronized (state) {

                registerCapability(Capability.CapabilityType.GenericGrade);

                state.data = new GradeData(p.getTime(), grade);

                notifyListeners(state.data);
            }
        }
    }

    private static class GradeState {

        @Nullable
        Data data;

    }

    /**
     * Fields are final and each packet builds a new instance, so the object posted to the handler
     * is not altered by later updates.
     */
    private static class GradeData implements Data {

        @NonNull
        final TimeInstant time;

        @NonNull
        final Angle grade;

        private GradeData(@NonNull TimeInstant time,
                          @NonNull Angle grade) {
            this.time = time;
            this.grade = grade;
        }

        @NonNull
        @Override
        public Angle getGrade() {
            return grade;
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
            return "GradeGenericData [" + time.asMs() + " " + grade + "]";
        }
    }

}

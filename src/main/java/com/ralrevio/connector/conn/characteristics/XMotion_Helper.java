/*
 * Turns MAM_Packet updates for the X_COUNTING activity into cumulative motion data and posts it to
 * listeners. Raw counters are fed through a timestamp tracker and accumulators that persist in a
 * shared state object across packets. A new snapshot is built, the XMotion capability registered
 * and listeners notified only when at least one of them reports a change. resetXMotionData clears
 * every accumulator, so the next packet starts fresh.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.XMotion;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_XCountInfo;
import com.ralrevio.connector.util.CodedValueAccumulator;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public class XMotion_Helper extends CharacteristicHelper implements XMotion {

    private static final Logger logger = new Logger("XMotion_Helper");

    /**
     * Copy-on-write, so the posted callbacks can iterate while listeners change on other threads.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<Listener>();

    /**
     * Lock and store for all accumulation state; handleMamPacket, resetXMotionData and
     * getXMotionData synchronize on it.
     */
    private final XMotionState motionState = new XMotionState();

    public XMotion_Helper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    /**
     * Returns the latest snapshot, which is null before the first X_COUNTING packet and after a
     * reset.
     */
    @Override
    public Data getXMotionData() {
        synchronized (motionState) {
            return motionState.data;
        }
    }

    @Override
    public void processPacket(@NonNull final Packet base) {
        switch (base.getType()) {
            case MAM_Packet: {
                final MAM_Packet mam_packet = (MAM_Packet) base;

                // Only X_COUNTING packets are handled, which is what makes the MAM_XCountInfo cast
                // in handleMamPacket hold.
                if (mam_packet.getActivityType() == ActivityType.X_COUNTING) {
                    handleMamPacket(mam_packet);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Setting every field to null makes the next packet take the first-packet path and rebuild all
     * accumulators from its raw values.
     */
    @Override
    public void resetXMotionData() {
        logger.i("resetXMotionData");
        synchronized (motionState) {
            motionState.timestamp = null;
            motionState.lastPacket = null;
            motionState.motionCountAccumulator = null;
            motionState.movingTimeAccumulator = null;
            motionState.correctPosAccumulator = null;
            motionState.incorrectPosAccumulator = null;
            motionState.data = null;
        }
        notifyXMotionDataReset();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private void handleMamPacket(MAM_Packet packet) {
        final TimeInstant timestamp = packet.getTime();
        final long timestampMS = timestamp.asMs();

        // Cast relies on processPacket passing only X_COUNTING packets here.
        final MAM_XCountInfo activityInfo = (MAM_XCountInfo) packet.getActivityInfo();

        synchronized (motionState) {
            boolean dataUpdate = false;

            // lastPacket acts only as a first-packet marker here. When it is null, the timestamp
            // tracker and count accumulator are created from this packet, and the packet always
            // counts as an update.
            if (motionState.lastPacket == null) {
                motionState.timestamp = new WFTimestamp3(64000, 1024, "TXMAC_Helper");
                motionState.timestamp.updateTimestamp(packet.getLastMotionEventTime_1024s(), timestampMS);
                motionState.motionCountAccumulator = new CodedValueAccumulator(packet.getMotionCount(), timestampMS, packet.getMotionCountRollover());
                dataUpdate = true;
            } else {
                // The change flags are OR-ed, so one changed value is enough to produce a new
                // snapshot.
                dataUpdate |= motionState.timestamp.updateTimestamp(packet.getLastMotionEventTime_1024s(), timestampMS);
                dataUpdate |= motionState.motionCountAccumulator.registerValue(packet.getMotionCount(), timestampMS);
            }

            TimePeriod accumMovingTime = null;
            if (activityInfo.hasAccumMovingTime()) {
                int accumMovingTime_1024s = activityInfo.getAccumMovingTime_1024s();
                if (motionState.movingTimeAccumulator == null) {
                    // The first time a field appears, its accumulator is created and an update is
                    // forced. 0x00FFFF is passed in the same argument position where the motion
                    // count passes the packet's rollover value.
                    motionState.movingTimeAccumulator = new CodedValueAccumulator(accumMovingTime_1024s, timestampMS, 0x00FFFF);
                    dataUpdate = true;
                } else {
                    dataUpdate |= motionState.movingTimeAccumulator.registerValue(accumMovingTime_1024s, timestampMS);
                }
                // Accumulated values are in 1/1024 s. For example, an accumulated 1536 becomes
                // 1536 / 1024.0 = 1.5 seconds.
                accumMovingTime = TimePeriod.fromSeconds(motionState.movingTimeAccumulator.getAccumulatedValue() / 1024.0d);
            }

            // If this packet lacks a field, its snapshot value stays null even when an accumulator
            // exists from earlier packets.
            TimePeriod accumCorrectPosTime = null;
            if (activityInfo.hasAccumCorrectPosTime()) {
                int accumCorrectPosTime_1024s = activityInfo.getAccumCorrectPosTime_1024s();
                if (motionState.correctPosAccumulator == null) {
                    motionState.correctPosAccumulator = new CodedValueAccumulator(accumCorrectPosTime_1024s, timestampMS, 0x00FFFF);
                    dataUpdate = true;
                } else {
                    dataUpdate |= motionState.correctPosAccumulator.registerValue(accumCorrectPosTime_1024s, timestampMS);
                }
                accumCorrectPosTime = TimePeriod.fromSeconds(motionState.correctPosAccumulator.getAccumulatedValue() / 1024.0d);
            }

            TimePeriod accumIncorrectPosTime = null;
            if (activityInfo.hasAccumIncorrectPosTime()) {
                int accumIncorrectPosTime_1024s = activityInfo.getAccumIncorrectPosTime_1024s();
                if (motionState.incorrectPosAccumulator == null) {
                    motionState.incorrectPosAccumulator = new CodedValueAccumulator(accumIncorrectPosTime_1024s, timestampMS, 0x00FFFF);
                    dataUpdate = true;
                } else {
                    dataUpdate |= motionState.incorrectPosAccumulator.registerValue(accumIncorrectPosTime_1024s, timestampMS);
                }
                accumIncorrectPosTime = TimePeriod.fromSeconds(motionState.incorrectPosAccumulator.getAccumulatedValue() / 1024.0d);
            }

            // Recorded after processing, so the null check above sees it only on the next packet.
            motionState.lastPacket = packet;

            // Without a change, the previous snapshot stays and neither capability registration
            // nor notification happens.
            if (dataUpdate) {
                // The snapshot time is the packet's own time. The last motion time comes from the
                // tracker's current device time, converted back into a TimeInstant.
                motionState.data = new XMotionSnapshot(
                        timestamp,
                        motionState.motionCountAccumulator.getAccumulatedValue(),
                        TimeInstant.fromMs(motionState.timestamp.getCurrentDeviceTimeMs()),
                        accumMovingTime,
                        accumCorrectPosTime,
                        accumIncorrectPosTime,
                        activityInfo.getDeviceOrientation());
                registerCapability(Capability.CapabilityType.XMotion);
                notifyXMotionData(motionState.data);
            }
        }
    }

    /**
     * Posted to the callback handler, so listeners are called outside the motionState lock.
     */
    private void notifyXMotionData(@NonNull final Data data) {
        logger.v("notifyXMotionData", data);

        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onXMotionData(data);
                    }
                }
            });
        }
    }

    private void notifyXMotionDataReset() {
        logger.v("notifyXMotionDataReset");
        if (!listeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : listeners) {
                        listener.onXMotionDataReset();
                    }
                }
            });
        }
    }

    /**
     * Immutable result handed to listeners; the three time periods may be null when the source
     * packet did not carry them.
     */
    private static class XMotionSnapshot extends CapabilityData implements Data {

        private final long accumMotionCount;

        @NonNull
        private final TimeInstant lastMotionDeviceTime;

        @Nullable
        private final TimePeriod accumMovingTime;

        @Nullable
        private final TimePeriod accumCorrectPosTime;

        @Nullable
        private final TimePeriod accumIncorrectPosTime;

        @NonNull
        private final DeviceOrientation deviceOrientation;

        public XMotionSnapshot(@NonNull TimeInstant time,

                               long accumMotionCount,
                               @NonNull TimeInstant lastMotionDeviceTime,
                               @Nullable TimePeriod accumMovingTime,
                               @Nullable TimePeriod accumCorrectPosTime,

                               @Nullable TimePeriod accumIncorrectPosTime,
                               @NonNull DeviceOrientation deviceOrientation) {

            super(time);

            this.accumMotionCount = accumMotionCount;
            this.lastMotionDeviceTime = lastMotionDeviceTime;
            this.accumMovingTime = accumMovingTime;
            this.accumCorrectPosTime = accumCorrectPosTime;

            this.accumIncorrectPosTime = accumIncorrectPosTime;
            this.deviceOrientation = deviceOrientation;
        }

        @Nullable
        @Override
        public TimePeriod getAccumCorrectPosTime() {
            return accumCorrectPosTime;
        }

        @Nullable
        @Override
        public TimePeriod getAccumIncorrectPosTime() {
            return accumIncorrectPosTime;
        }

        @Override
        public long getAccumMotionCount() {
            return accumMotionCount;
        }

        @Nullable
        @Override
        public TimePeriod getAccumMovingTime() {
            return accumMovingTime;
        }

        @NonNull
        @Override
        public DeviceOrientation getDeviceOrientation() {
            return deviceOrientation;
        }

        @NonNull
        @Override
        public TimeInstant getLastMotionDeviceTime() {
            return lastMotionDeviceTime;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("XMotionData [");
            sb.append("accumCorrectPosTime=");
            sb.append(accumCorrectPosTime);
            sb.append(" accumIncorrectPosTime=");
            sb.append(accumIncorrectPosTime);
            sb.append(" accumMotionCount=");
            sb.append(accumMotionCount);
            sb.append(" accumMovingTime=");
            sb.append(accumMovingTime);
            sb.append(" deviceOrientation=");
            sb.append(deviceOrientation);
            sb.append(" lastMotionDeviceTime=");
            sb.append(lastMotionDeviceTime);
            sb.append(" ");
            sb.append(getTimeMs());
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Mutable accumulation state; every field is null until the first X_COUNTING packet and again
     * after resetXMotionData.
     */
    private static class XMotionState {
        MAM_Packet lastPacket;

        WFTimestamp3 timestamp;

        CodedValueAccumulator motionCountAccumulator;

        CodedValueAccumulator movingTimeAccumulator;

        CodedValueAccumulator correctPosAccumulator;

        CodedValueAccumulator incorrectPosAccumulator;

        Data data;
    }

}

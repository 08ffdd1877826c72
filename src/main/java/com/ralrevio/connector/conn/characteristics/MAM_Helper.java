/*
 * Derives running metrics from motion-sensor packets and, when a speed source is set, a smoothness
 * score. Running-activity MAM packets are repacked as TXMAC packets so both share
 * processTxmacPacket. Under the state lock, that method diffs each packet against the previous one
 * using wrap-around masks and turns the differences into step rate and per-step averages. Each new
 * RunMotion.Data is posted to listeners, and processSmoothness then pairs it with the speed
 * provider's latest reading. The provider is either supplied by the caller or an internal
 * GpsConnector that this helper starts and stops itself.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.GpsConnector;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.RunMotion;
import com.ralrevio.connector.capabilities.RunSmoothness;
import com.ralrevio.connector.capabilities.SpeedProvider;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.mam.MAM_RunningInfo;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.WFTimestamp3;

import java.util.concurrent.CopyOnWriteArraySet;

public class MAM_Helper extends CharacteristicHelper implements RunMotion, RunSmoothness {

    private static final Logger logger = new Logger("MAM_Helper");

    /**
     * Guards all MamState fields. Nested synchronized blocks on it in one thread, as in
     * enableSmoothness and processTxmacPacket, work because Java monitors are reentrant.
     */
    private final MamState state = new MamState(); // synchronize on state

    /**
     * Used only to start the internal GpsConnector.
     */
    private final Context context;

    /**
     * Copy-on-write sets let posted callbacks iterate while listeners are added or removed. A
     * listener added twice is kept once.
     */
    private final CopyOnWriteArraySet<RunMotion.Listener> runMotionListeners = new CopyOnWriteArraySet<>();

    private final CopyOnWriteArraySet<RunSmoothness.Listener> runSmoothnessListeners = new CopyOnWriteArraySet<>();

    public MAM_Helper(Context context, Observer obs) {
        super(obs);
        this.context = context;
    }

    @Override
    public void addListener(@NonNull RunMotion.Listener listener) {
        runMotionListeners.add(listener);
    }

    @Override
    public void addListener(@NonNull RunSmoothness.Listener listener) {
        runSmoothnessListeners.add(listener);
    }

    @Override
    public void disableSmoothness() {
        logger.i("disableSmoothness");

        // Stops and drops an internal GPS provider. The block below also drops a caller-supplied
        // provider, but without stopping it.
        stopSpeedProvider();

        synchronized (state) {
            state.speedProvider = null;
            state.usingGpsSpeed = false;
        }
    }

    @Override
    public void enableSmoothness() {
        synchronized (state) {
            // Keeps an internal GPS provider that is already set up instead of creating a second
            // one. A caller-supplied provider is replaced by an internal one.
            if (state.speedProvider != null && state.usingGpsSpeed) {
                logger.i("enableSmoothness internal gpsSpeedProvider already setup");
            } else {
                enableSmoothness(null);
            }
        }

    }

    @Override
    public void enableSmoothness(@NonNull SpeedProvider speedProvider) {
        // The no-argument overload passes null here to request the internal GPS provider, which is
        // what this check tells apart.
        logger.i("enableSmoothness", speedProvider != null ? "custom" : "internal");
        synchronized (state) {

            // An internal GPS provider from an earlier call is stopped first, so it does not keep
            // running after being replaced. A caller's provider is simply overwritten.
            stopSpeedProvider();

            final SpeedProvider newSpeedProvider;
            if (speedProvider == null) {
                // The internal provider is started with the stored context before it goes into
                // state. usingGpsSpeed marks it as owned, so stopSpeedProvider will stop it.
                newSpeedProvider = new GpsConnector();
                ((GpsConnector) newSpeedProvider).start(context);
                state.speedProvider = newSpeedProvider;
                state.usingGpsSpeed = true;
            } else {
                newSpeedProvider = speedProvider;
                state.speedProvider = newSpeedProvider;
                state.usingGpsSpeed = false;
            }
        }

    }

    @Override
    public RunMotion.Data getRunMotionData() {
        synchronized (state) {
            return state.runMotionData;
        }
    }

    @Override
    public RunSmoothness.Data getRunSmoothnessData() {
        synchronized (state) {
            return state.runSmoothnessData;
        }
    }

    /**
     * True for either kind of provider, internal or caller-supplied.
     */
    @Override
    public boolean isSmoothnessEnables() {
        synchronized (state) {
            return state.speedProvider != null;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {

        // Packets of any other type are ignored.
        switch (packet.getType()) {
            case TXMAC_Packet:
                processTxmacPacket((TXMAC_Packet) packet);
                break;
            case MAM_Packet:
                processMamPacket((MAM_Packet) packet);
                break;
            default:
                break;
        }
    }

    @Override
    public void removeListener(@NonNull RunMotion.Listener listener) {
        runMotionListeners.remove(listener);
    }

    @Override
    public void removeListener(@NonNull RunSmoothness.Listener listener) {
        runSmoothnessListeners.remove(listener);
    }

    @Override
    public void resetRunMotionData() {
        synchronized (state) {
            // Clearing lastPacket makes the next packet a fresh baseline, and the timestamp
            // tracker is rebuilt. No motion data appears until the packet after that one. The last
            // smoothness snapshot is kept.
            state.accumMotionCount = 0;
            state.timestamp = null;
            state.lastPacket = null;
            state.runMotionData = null;
        }

        if (runMotionListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunMotion.Listener listener : runMotionListeners) {
                    listener.onRunMotionDataReset();
                }
            }
        });
    }

    private void notifyRunMotionData(final RunMotion.Data data) {

        if (runMotionListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunMotion.Listener listener : runMotionListeners) {
                    listener.onRunMotionData(data);
                }
            }
        });
    }

    private void notifyRunSmoothnessData(final RunSmoothness.Data data) {

        if (runSmoothnessListeners.isEmpty()) {
            return;
        }

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (RunSmoothness.Listener listener : runSmoothnessListeners) {
                    listener.onRunSmoothnessData(data);
                }
            }
        });
    }

    private void processMamPacket(MAM_Packet tlvMAMPacket) {

        final ActivityType activityType = tlvMAMPacket.getActivityType();

        // Only running activity is handled; other activity types produce no data.
        switch (activityType) {
            case RUNNING:
                processRunningPacket(tlvMAMPacket);
                break;
            default:
                break;
        }
    }

    private void processRunningPacket(MAM_Packet tlvMAMPacket) {
        // Packets missing motion count or jerk sums are logged and dropped. They never become the
        // previous packet for the next delta.
        if (!tlvMAMPacket.hasMotionCountInfo()) {
            logger.e("process_MAM_Packet_Running no motion count info");
            return;
        }

        final MAM_RunningInfo info = (MAM_RunningInfo) tlvMAMPacket.getActivityInfo();
        if (!info.hasAccumJerk()) {
            logger.e("process_MAM_Packet_Running no jerk info");
            return;
        }

        final long timeMs = tlvMAMPacket.getTimeMs();
        final int ma_x = info.getAccumSquaredJerkX();
        final int ma_y = info.getAccumSquaredJerkY();
        final int ma_z = info.getAccumSquaredJerkZ();
        final int motionCount = tlvMAMPacket.getMotionCount();
        final int last_mct = tlvMAMPacket.getLastMotionEventTime_1024s();
        // Boxed so that an absent ground contact time or vertical oscillation travels as null into
        // the TXMAC packet.
        final Integer gct_ms;
        final Integer vo_mm;
        if (info.hasAccumGroundContactTimeMs()) {
            gct_ms = info.getAccumGroundContactTimeMs();
        } else {
            gct_ms = null;
        }
        if (info.hasAccumVerticalOscillation()) {
            vo_mm = info.getAccumVerticalOscillationMm();
        } else {
            vo_mm = null;
        }

        // Rebuilds the values as a TXMAC packet, so the delta logic in processTxmacPacket serves
        // both packet sources.
        final TXMAC_Packet txmacPacket = new TXMAC_Packet(timeMs, ma_x, ma_y, ma_z, motionCount,
                last_mct, gct_ms, null, vo_mm);

        processTxmacPacket(txmacPacket);
    }

    private void processSmoothness() {

        synchronized (state) {

            // Needs both a motion snapshot and a speed reading. If either is missing, the previous
            // smoothness result stays in place.
            if (state.runMotionData == null) {
                logger.w("process_smoothness cannot calculate smoothness, no runMotionData");
                return;
            }

            if (state.speedProvider == null) {
                return;
            }

            final SpeedProvider.Data speedData = state.speedProvider.getSpeedData();

            if (speedData == null) {
                logger.w("process_smoothness cannot calculate smoothness, no speedData");
                return;
            }

            final TimeInstant smoothnessTime = state.runMotionData.getTime();
            final TimeInstant speedTimestamp = speedData.getTime();

            final TimePeriod deltaTime = TimePeriod.between(smoothnessTime, speedTimestamp);

            // Motion and speed readings that differ by more than 10000 ms are not combined.
            if (deltaTime.asMilliseconds() > 10000) {
                logger.w("process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run="
                        , smoothnessTime.asMs()
                        , "speedData=", speedTimestamp.asMs()
                        , "delta=", deltaTime);
                return;
            }

            final double smoothness = RunSmoothnessCalculator
                    .calculateSmoothness(state.runMotionData.getMotionPowerX(),
                            state.runMotionData.getMotionPowerY(),
                            state.runMotionData.getMotionPowerZ(),
                            speedData.getSpeed().asMetersPerSecond());

            // A result of zero or below produces no new data and no notification.
            if (smoothness > 0.0) {
                state.runSmoothnessData = new SmoothnessData(smoothnessTime, smoothness,
                        RunSmoothnessCalculator.colorForSmoothness(smoothness),
                        state.runMotionData);

                notifyRunSmoothnessData(state.runSmoothnessData);

            }

        }

    }

    private void processTxmacPacket(TXMAC_Packet tlvPacket) {

        synchronized (state) {

            final long lastReceivedTimeMs = tlvPacket.getTimeMs();

            // The first packet after construction or reset only sets up the timestamp tracker and
            // becomes the baseline. Deltas need two packets, so no data is produced yet.
            if (state.lastPacket == null) {

                state.timestamp = new WFTimestamp3(64000, 1024, "MAM_Helper");

                state.timestamp
                        .updateTimestamp(tlvPacket.getMotionCountTime1024(), lastReceivedTimeMs);

            } else {

                state.timestamp
                        .updateTimestamp(tlvPacket.getMotionCountTime1024(), lastReceivedTimeMs);

                // Device-side time of the latest motion event as reported by the tracker. The
                // snapshot's main timestamp below is the packet's receive time instead.
                final TimeInstant runMotionTime = TimeInstant
                        .fromMs(state.timestamp.getCurrentDeviceTimeMs());

                // Sensor counters wrap, so each difference is masked to its counter's width. For
                // example, a motion count going from 250 to 3 gives (3 - 250) & 0xff = 9 steps.
                final int deltaMotionCount = delta8(tlvPacket.getMotionCount(),
                        state.lastPacket.getMotionCount());

                final int deltaMotionX = delta24(tlvPacket.getMa_x(), state.lastPacket.getMa_x());
                final int deltaMotionY = delta24(tlvPacket.getMa_y(), state.lastPacket.getMa_y());
                final int deltaMotionZ = delta24(tlvPacket.getMa_z(), state.lastPacket.getMa_z());

                // Running total of steps since the last reset; the snapshot reports it as the
                // motion count.
                state.accumMotionCount += deltaMotionCount;

                final double deltaMs = state.timestamp.getLastDeviceTimeDeltaMs();

                final Rate stepRate;
                // Steps per minute over the device time between the two packets; for example, 3
                // steps over 1000 ms gives 180. Zero or negative elapsed time yields Rate.ZERO.
                if (deltaMs > 0) {
                    stepRate = Rate.fromEventsPerMinute(deltaMotionCount * 60000.0 / deltaMs);
                } else {
                    stepRate = Rate.ZERO;
                }

                final double powerX, powerY, powerZ;
                // Power is the jerk sum per step. With no new steps each axis is set to -1 instead
                // of dividing by zero.
                if (deltaMotionCount > 0) {
                    powerX = (double) deltaMotionX / deltaMotionCount;
                    powerY = (double) deltaMotionY / deltaMotionCount;
                    powerZ = (double) deltaMotionZ / deltaMotionCount;
                } else {
                    powerX = -1;
                    powerY = -1;
                    powerZ = -1;
                }

                final TimePeriod avgGroundContactTime;
                // Needs the value in both packets and at least one step, otherwise the average is
                // null. For example, 600 ms over 3 steps gives 200 ms, with the long cast dropping
                // any fraction.
                if (deltaMotionCount > 0 && tlvPacket.hasGct()
                        && state.lastPacket.hasGct()) {

                    final int deltaGctMs = delta16(tlvPacket.getGctMs(),
                            state.lastPacket.getGctMs());
                    avgGroundContactTime = TimePeriod
                            .fromMilliseconds((long) ((double) deltaGctMs / deltaMotionCount));
                } else {
                    avgGroundContactTime = null;
                }

                final Distance avgVerticalOscillation;
                // Same rule for vertical oscillation, but the per-step value keeps its fractional
                // millimetres.
                if (deltaMotionCount > 0 && tlvPacket.hasVerticalOsc()
                        && state.lastPacket.hasVerticalOsc()) {

                    final int deltaVerticalOscillationMm = delta16(tlvPacket.getVerticalOsc(),
                            state.lastPacket.getVerticalOsc());
                    avgVerticalOscillation = Distance
                            .fromMillimeters((double) deltaVerticalOscillationMm
                                    / deltaMotionCount);
                } else {
                    avgVerticalOscillation = null;
                }

                final TimeInstant currentTime = TimeInstant.fromMs(lastReceivedTimeMs);

                state.runMotionData = new RunMotionData(currentTime, runMotionTime,
                        state.accumMotionCount, stepRate, powerX, powerY, powerZ,
                        avgGroundContactTime, avgVerticalOscillation);

                // Both capabilities are registered on every packet that yields motion data, even
                // when no speed provider is set.
                registerCapability(Capability.CapabilityType.RunMotion);
                registerCapability(Capability.CapabilityType.RunSmoothness);

                notifyRunMotionData(state.runMotionData);

                // Runs only after the motion snapshot is stored, because it reads
                // state.runMotionData; the state lock is already held here.
                processSmoothness();
            }

            // Saved after processing, including for the first packet, so the next packet is diffed
            // against this one.
            state.lastPacket = tlvPacket;
        }
    }

    private void stopSpeedProvider() {
        synchronized (state) {
            // Only an internal GPS connector is stopped, and its reference is cleared from state.
            if (state.speedProvider != null && state.usingGpsSpeed) {
                ((GpsConnector) state.speedProvider).stop();
                state.speedProvider = null;
                state.usingGpsSpeed = false;
            }
        }
    }

    @Override
    protected void clearListeners() {
        // Besides dropping listeners, stops an internal GPS provider so it does not keep running.
        runMotionListeners.clear();
        runSmoothnessListeners.clear();
        stopSpeedProvider();
    }

    /**
     * Masks keep each delta non-negative within 16, 24 or 8 bits, which absorbs one counter wrap
     * between packets; several wraps cannot be told apart.
     */
    private static int delta16(int curr, int last) {
        return (curr - last) & 0xffff;
    }

    private static int delta24(int curr, int last) {
        return (curr - last) & 0xffffff;
    }

    private static int delta8(int curr, int last) {
        return (curr - last) & 0xff;
    }

    /**
     * Immutable smoothness result that also carries the motion snapshot it was computed from.
     */
    private static class SmoothnessData extends CapabilityData implements RunSmoothness.Data {

        private final double smoothness;

        private final int color;

        @NonNull
        private final RunMotion.Data motionData;

        public SmoothnessData(@NonNull TimeInstant smoothnessTime, double smoothness, int color,
                @NonNull RunMotion.Data motionData) {
            super(smoothnessTime);
            this.smoothness = smoothness;
            this.color = color;
            this.motionData = motionData;
        }

        @Override
        public double getSmoothness() {
            return smoothness;
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public RunMotion.Data getRunMotionData() {
            return motionData;
        }

        @Override
        public String toString() {
            return "RunSmoothnessData [smoothness=" + smoothness + ", color=" + color + "]";
        }
    }

    /**
     * Immutable motion snapshot. The superclass timestamp is the packet's receive time, while
     * deviceTime is the sensor-side event time.
     */
    private static class RunMotionData extends CapabilityData implements RunMotion.Data {

        @NonNull
        private final TimeInstant deviceTime;

        private final long motionCount;

        @NonNull
        private final Rate stepRate;

        /**
         * Per-step jerk sums for each axis, or -1 when no steps were counted.
         */
        private final double powerX, powerY, powerZ;

        /**
         * Null when either packet lacked ground contact time or no steps were counted; vertical
         * oscillation below follows the same rule.
         */
        @NonNull
        private final TimePeriod groundContactTime;

        @NonNull
        private final Distance verticalOscillation;

        public RunMotionData(@NonNull TimeInstant timestamp, @NonNull TimeInstant deviceTime,
                long motionCount, @NonNull Rate stepRate, double powerX, double powerY, double powerZ,
                @NonNull TimePeriod groundContactTime, @NonNull Distance verticalOscillation) {
            super(timestamp);
            this.deviceTime = deviceTime;
            this.motionCount = motionCount;
            this.stepRate = stepRate;
            this.powerX = powerX;
            this.powerY = powerY;
            this.powerZ = powerZ;
            this.groundContactTime = groundContactTime;
            this.verticalOscillation = verticalOscillation;
        }

        @Override
        @NonNull
        public TimePeriod getAvgGroundContactTime() {
            return groundContactTime;
        }

        @Override
        public Distance getAvgVerticalOscillation() {
            return verticalOscillation;
        }

        @Override
        public long getMotionCount() {
            return motionCount;
        }

        @Override
        @NonNull
        public TimeInstant getMotionDeviceTime() {
            return deviceTime;
        }

        @Override
        public double getMotionPowerX() {
            return powerX;
        }

        @Override
        public double getMotionPowerY() {
            return powerY;
        }

        @Override
        public double getMotionPowerZ() {
            return powerZ;
        }

        @Override
        @NonNull
        public Rate getStepRate() {
            return stepRate;
        }

        @Override
        public String toString() {
            return "RunMotionData [gct=" + groundContactTime + " vertOcs=" + verticalOscillation
                    + " devTime=" + deviceTime + " motionCount=" + motionCount + " x=" + powerX
                    + " y=" + powerY + " z=" + powerZ + " stepRate=" + stepRate + "]";
        }
    }

    /**
     * Mutable state shared by packet processing, smoothness control and the getters; it is
     * accessed only under its own monitor.
     */
    private final class MamState {
        SpeedProvider speedProvider;

        boolean usingGpsSpeed;

        int accumMotionCount;

        WFTimestamp3 timestamp;

        TXMAC_Packet lastPacket;

        RunMotion.Data runMotionData;

        RunSmoothness.Data runSmoothnessData;

        private MamState() {
        }
    }
}

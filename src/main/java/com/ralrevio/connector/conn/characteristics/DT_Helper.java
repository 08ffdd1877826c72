/*
 * Tracks tap counters reported by devices and reports the accumulated tap total for each tap type
 * to listeners. processPacket takes a tap counter from either of two packet types, both mapped to
 * the DOUBLE tap type. recordTap feeds that counter into a per-type CodedValueAccumulator and
 * keeps the latest data per type in DeviceTapState, which is guarded by synchronizing on that
 * object. Listener callbacks are posted to the callback handler, and resetDeviceTapData clears one
 * type's accumulator and stored data.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.DeviceTap;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.mam.MAM_Packet;
import com.ralrevio.connector.packets.txmac.TXMAC_Packet;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Processes Device Tap Packets.
 */
public class DT_Helper extends CharacteristicHelper implements DeviceTap {

    private static final Logger L = new Logger("DT_Helper");

    /**
     * Copy-on-write, so the posted runnables iterate a snapshot while listeners are added or
     * removed.
     */
    private final CopyOnWriteArraySet<Listener> tapListeners = new CopyOnWriteArraySet<Listener>();

    private final DeviceTapState state = new DeviceTapState();

    public DT_Helper(Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull Listener listener) {
        tapListeners.add(listener);
    }

    @Override
    public Data getDeviceTapData(@NonNull TapType tapType) {
        synchronized (state) {
            return state.dataByType.get(tapType);
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
        case TXMAC_Packet:
            final TXMAC_Packet txMAC_packet = (TXMAC_Packet) packet;
            // Packets without a tap count are ignored; the same applies to the other packet type
            // below.
            if (txMAC_packet.hasTapCount()) {
                recordTap(TapType.DOUBLE, txMAC_packet.getTapCount(), txMAC_packet.getTimeMs());
            }
            break;
        case MAM_Packet:
            MAM_Packet mam_packet = (MAM_Packet) packet;
            if (mam_packet.hasTapDetectEventCounter()) {
                recordTap(TapType.DOUBLE, mam_packet.getTapDetectEventCounter(),
                        mam_packet.getTimeMs());
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void removeListener(@NonNull Listener listener) {
        tapListeners.remove(listener);
    }

    @Override
    public void resetDeviceTapData(@NonNull final TapType tapType) {
        L.i("resetDeviceTapData", tapType);
        synchronized (state) {
            final CodedValueAccumulator accumulator = state.accumulatorsByType.get(tapType);
            if (accumulator != null) {
                accumulator.reset();
                state.dataByType.remove(tapType);
            }
            else {
                L.w("resetDeviceTapData", tapType, "accumulator not found");
            }
        }
        if (!tapListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : tapListeners) {
                        listener.onDeviceTapDataReset(tapType);
                    }
                }
            });
        }
    }

    private void notifyDeviceTapData(final Data data) {
        L.v("notifyDeviceTapData", data);
        if (!tapListeners.isEmpty()) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (Listener listener : tapListeners) {
                        listener.onDeviceTapData(data);
                    }
                }
            });
        }
    }

    /**
     * The first value for a type only sets up the accumulator with that counter as its baseline
     * and registers the capability, and no data is emitted. Later values produce a snapshot only
     * when registerValue returns true.
     */
    private void recordTap(TapType tapType, long newTaps, long timeMs) {
        synchronized (state) {
            CodedValueAccumulator accumulator = state.accumulatorsByType.get(tapType);
            if (accumulator == null) {
                // Tap counters for this accumulator wrap at 0xff.
                accumulator = new CodedValueAccumulator(newTaps, timeMs, 0xff);
                state.accumulatorsByType.put(tapType, accumulator);
                registerCapability(Capability.CapabilityType.DeviceTap);
            }
            else if (accumulator.registerValue(newTaps, timeMs)) {
                DeviceTapData data = new DeviceTapData(TimeInstant.fromMillisecondsSinceRef(timeMs), tapType,
                        accumulator.getAccumulatedValue());
                state.dataByType.put(tapType, data);
                // The notification is posted while the state lock is held; delivery itself runs
                // later on the handler.
                notifyDeviceTapData(data);
            }
        }
    }

    @Override
    protected void clearListeners() {
        tapListeners.clear();
    }

    /**
     * Immutable snapshot of one tap type's accumulated total at the packet's instant.
     */
    private static class DeviceTapData extends CapabilityData implements Data {

        @NonNull
        private final TapType tapType;

        private final long accumulatedTaps;

        public DeviceTapData(@NonNull TimeInstant instant, @NonNull TapType tapType,
                long accumulatedTaps) {

            super(instant);

            this.tapType = tapType;
            this.accumulatedTaps = accumulatedTaps;
        }

        @Override
        @NonNull
        public TapType getTapType() {
            return tapType;
        }

        @Override
        public long getAccumulatedTaps() {
            return accumulatedTaps;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("DeviceTapData");
            sb.append(" [");
            sb.append("tapType=").append(tapType);
            sb.append(", accumulatedTaps=").append(accumulatedTaps);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Both maps are keyed by tap type and are only touched while synchronized on this object; an
     * accumulator entry can exist without a data entry, as after a reset.
     */
    private static class DeviceTapState {

        final Map<TapType, Data> dataByType = new HashMap<TapType, Data>();

        final Map<TapType, CodedValueAccumulator> accumulatorsByType = new HashMap<TapType, CodedValueAccumulator>();
    }
}

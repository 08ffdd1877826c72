/*
 * Feeds each CrankSpeedPacket's rpm to an Integrator that accumulates revolutions over time,
 * stores the resulting CrankRevsData as the latest sample and posts it to listeners on the
 * callback handler. All mutable state lives in CrankSpeedState and is read or written under its
 * lock. Listeners sit in a copy-on-write set, so notification iterates without locking. Polling
 * through getCrankRevsData yields a zero-speed sample once the stored one is older than the
 * auto-zero time.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.CrankSpeedPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Turns crank speeds that a sensor reports as rpm (CrankSpeedPacket) into CrankRevs data, with the
 * revolutions integrated over time. It names Capability itself, since CrankRevs does not.
 */
public class CrankSpeedHelper extends CharacteristicHelper implements CrankRevs, Capability {

    @NonNull
    private static final Logger logger = new Logger("CrankSpeedHelper");

    /**
     * Copy-on-write, so adding or removing a listener from any thread never disturbs a
     * notification loop that is already iterating.
     */
    @NonNull
    private final CopyOnWriteArraySet<CrankRevs.Listener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Guards all fields; the packet path, the getter and the setter lock it.
     */
    @NonNull
    private final CrankSpeedState state = new CrankSpeedState();

    public CrankSpeedHelper(@NonNull Observer observer) {
        super(observer);
    }

    @Override
    public void addListener(@NonNull CrankRevs.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull CrankRevs.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * A sample older than the auto-zero time is given with zero speed and the current time.
     */
    @Override
    @Nullable
    public CrankRevs.Data getCrankRevsData() {
        synchronized (state) {
            // Example: with an auto-zero time of 3000 ms, a sample stamped 10000 ms and a current
            // time of 13000 ms, 13000 - 10000 >= 3000, so a zero-speed copy stamped now is
            // returned. The stored sample stays unchanged.
            if (state.data != null && TimeInstant.nowMs() - state.data.getTimeMs() >= state.autoZeroTime.asMs()) {
                return state.data.withInstantAndSpeed(TimeInstant.now(), AngularSpeed.ZERO);
            }
            return state.data;
        }
    }

    @Override
    public void setCrankRevsAutoZeroTime(@NonNull TimePeriod timeout) {
        logger.i("setCrankRevsAutoZeroTime", timeout);
        synchronized (state) {
            state.autoZeroTime = timeout;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if (!packet.isType(Packet.Type.CrankSpeedPacket)) {
            return;
        }
        final double rpm = ((CrankSpeedPacket) packet).getCrankSpeedRpm();
        final long timeMs = packet.getTimeMs();

        final CrankRevsData data;
        synchronized (state) {
            // The first packet creates the integrator from its rate and time; each later packet
            // extends it.
            if (state.integrator == null) {
                state.integrator = new Integrator(Integrator.RateType.PER_MINUTE, rpm, timeMs);
            } else {
                state.integrator.registerRate(rpm, timeMs);
            }
            // Example: 60 rpm, then 120 rpm 1000 ms later, adds 1.5 revolutions.
            final long accumulatedRevs = (long) state.integrator.getAccumulatedEvents();
            data = new CrankRevsData(TimeInstant.fromMs(timeMs), timeMs, (int) accumulatedRevs,
                    AngularSpeed.fromRpm(rpm), accumulatedRevs,
                    TimePeriod.fromMs(state.integrator.getAccumulationTimeMs()));
            // Stored before notifying, so a listener that polls getCrankRevsData sees this sample.
            state.data = data;
        }

        // Like CrankWheelRevsHelper, the capability is registered once the crank really turns.
        if (rpm > 0) {
            registerCapability(Capability.CapabilityType.CrankRevs);
        }
        // Runs outside the lock and also when rpm is 0, so listeners hear the crank stop.
        notifyCrankRevsData(data);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    private void notifyCrankRevsData(@NonNull final CrankRevs.Data data) {
        logger.v("notifyCrankRevsData", data);
        if (!listeners.isEmpty()) {
            // The listener set is read when the Runnable runs, so a listener added after posting
            // still receives this sample.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CrankRevs.Listener listener : listeners) {
                        listener.onCrankRevsData(data);
                    }
                }
            });
        }
    }

    private static class CrankSpeedState {
        Integrator integrator;
        CrankRevsData data;
        @NonNull
        TimePeriod autoZeroTime = CrankRevs.AUTO_ZERO;
    }
}

/*
 * Immutable crank-revolution sample: it pairs the timestamp held by CapabilityData with the
 * device's own clock reading, a revolution count, a speed and an accumulated total over a period.
 * The two with-methods return new copies with some values replaced, and each accumulated value has
 * two getters that return the same field.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;

class CrankRevsData extends CapabilityData implements CrankRevs.Data {
    private final long deviceTimeMs;
    private final int crankRevs;
    @NonNull
    private final AngularSpeed crankSpeed;
    private final long accumulatedCrankRevs;
    @NonNull
    private final TimePeriod accumulationPeriod;

    public CrankRevsData(@NonNull TimeInstant timestamp, long deviceTimeMs,
                         int crankRevs, @NonNull AngularSpeed crankSpeed,
                         long accumulatedCrankRevs, @NonNull TimePeriod accumulationPeriod) {
        super(timestamp);
        this.deviceTimeMs = deviceTimeMs;
        this.crankRevs = crankRevs;
        this.crankSpeed = crankSpeed;
        this.accumulatedCrankRevs = accumulatedCrankRevs;
        this.accumulationPeriod = accumulationPeriod;
    }

    /**
     * Copy with only the timestamp replaced; speed and all counts carry over unchanged.
     */
    public CrankRevsData withInstant(@NonNull TimeInstant timestamp) {
        return new CrankRevsData(timestamp, deviceTimeMs,
                crankRevs, crankSpeed,
                accumulatedCrankRevs, accumulationPeriod);
    }

    /**
     * Copy with the timestamp and speed replaced; the device time and both revolution counts stay
     * as they were.
     */
    public CrankRevsData withInstantAndSpeed(@NonNull TimeInstant timestamp, @NonNull AngularSpeed crankSpeed) {
        return new CrankRevsData(timestamp, deviceTimeMs,
                crankRevs, crankSpeed,
                accumulatedCrankRevs, accumulationPeriod);
    }

    @Override
    public long getAccumCrankRevs() {
        return accumulatedCrankRevs;
    }

    @Override
    public long getAccumulatedCrankRevs() {
        return accumulatedCrankRevs;
    }

    @Override
    @NonNull
    public TimePeriod getAccumCrankRevsPeriod() {
        // Delegates to getAccumulationPeriod, so both names return the same period object.
        return getAccumulationPeriod();
    }

    @Override
    @NonNull
    public TimePeriod getAccumulationPeriod() {
        return accumulationPeriod;
    }

    @Override
    public int getCrankRevs() {
        return crankRevs;
    }

    @Override
    public AngularSpeed getCrankSpeed() {
        return crankSpeed;
    }

    @Override
    public long getDeviceTimeMs() {
        return deviceTimeMs;
    }

    @Override
    public String toString() {
        // revs is the accumulated total and devRevs the single count. The period is printed in
        // milliseconds, and the final value is the time from CapabilityData.
        return "CrankRevsData [revs=" + accumulatedCrankRevs +
                " period=" + accumulationPeriod.asMs() +
                " devTimeMs=" + deviceTimeMs +
                " devRevs=" + crankRevs +
                " spd=" + crankSpeed + " " +
                getTimeMs() + "]";
    }

}

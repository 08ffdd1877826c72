package com.ralrevio.common.avg;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.TimeInstant;

/**
 * Tracks the time spent in each of a set of value zones.
 */
public class ZoneTracker {

    /**
     * Long.MIN_VALUE means no add() call yet.
     */
    private long lastTimeMs = Long.MIN_VALUE;

    private final Zone[] zones;

    /**
     * Init with a list of (valid) zones.
     *
     * @param zoneDefs
     */
    public ZoneTracker(@NonNull ZoneDef[] zoneDefs) {
        zones = new Zone[zoneDefs.length];
        for (int i = 0; i < zoneDefs.length; i++) {
            zones[i] = new Zone(zoneDefs[i]);
        }
    }

    /**
     * Adds the time since the previous call to every zone containing the value.
     *
     * @param nextTimeMs
     * @param nextVal
     */
    public void add(long nextTimeMs, double nextVal) {
        // The first call only seeds the time, so it credits 0 ms.
        if (lastTimeMs == Long.MIN_VALUE) {
            lastTimeMs = nextTimeMs;
        }
        // The interval is credited to the zones holding the new value. For example, add(1000,150)
        // then add(3000,200) credits 2000 ms to zones containing 200.
        long deltaTimeMs = nextTimeMs - lastTimeMs;
        lastTimeMs = nextTimeMs;
        // Zones may overlap, and each matching zone gets the full interval. A value in no zone is
        // not counted anywhere.
        for (Zone zone : zones) {
            zone.accumulate(deltaTimeMs, nextVal);
        }
    }

    /**
     * Add a delta time with the value applied for the entire delta time.
     * @param deltaTimeMs
     * @param nextVal
     */
    public void addDeltaTime(long deltaTimeMs, double nextVal) {
        // lastTimeMs is not updated here, so a later add() still measures from the previous add()
        // time.
        for (Zone zone : zones) {
            zone.accumulate(deltaTimeMs, nextVal);
        }
    }

    /**
     * @return Last time passed to add(), or null if none yet.
     */
    @Nullable
    public TimeInstant getTime() {
        return lastTimeMs > Long.MIN_VALUE ? TimeInstant.fromMs(lastTimeMs) : null;
    }

    public long getTimeMs() {
        return lastTimeMs;
    }

    /**
     * The zone at a given index.
     *
     * @param index
     */
    public Zone getZone(int index) {
        return zones[index];
    }

    @Override
    public String toString() {
        return "ZoneSet [timeMs=" + lastTimeMs + ", zones=" + zones.length + "]";
    }

    ///////// *** STATIC CLASSES FOR ZONE AND ZONEDEF ***

    /**
     * Maintains a zone specifier.
     */
    public static class ZoneDef {

        private final double floor;
        private final double ceil;

        public ZoneDef(double floor, double ceil) {
            this.floor = floor;
            this.ceil = ceil;
        }

        /**
         * @return this zone's 'ceiling'/top vale.
         */
        public double getCeil() {
            return ceil;
        }

        /**
         * @return this zone's 'floor'/bottom value.
         */
        public double getFloor() {
            return floor;
        }

        public boolean isInZone(double val) {
            // The floor is inclusive and the ceiling exclusive. For example, [100,200) contains
            // 100 but not 200. NaN is in no zone.
            return (val >= floor) && (val < ceil);
        }

        @Override
        public String toString() {
            return "ZoneDef [" + floor + "-" + ceil + "]";
        }
    }

    public static class Zone {

        private long accumTimeMs = 0;

        @NonNull
        private final ZoneDef zoneDef;

        Zone(@NonNull ZoneDef zoneDef) {
            this.zoneDef = zoneDef;
        }

        /**
         * @param deltaTimeMs
         * @param val
         * @return True if value was accumulated.
         */
        boolean accumulate(long deltaTimeMs, double val) {
            if (isValueInZone(val)) {
                // A negative delta (time going backwards) reduces the accumulated time.
                accumTimeMs += deltaTimeMs;
                return true;
            }
            return false;
        }

        boolean isValueInZone(double val) {
            return zoneDef.isInZone(val);
        }

        /**
         * @return The total time accumulated in this zone.
         */
        public long getAccumTimeMs() {
            return accumTimeMs;
        }

        @Override
        public String toString() {
            return "Zone [zoneDef=" + zoneDef + ", ms=" + accumTimeMs + "]";
        }

    }

}

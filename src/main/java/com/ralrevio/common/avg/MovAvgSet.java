package com.ralrevio.common.avg;

import android.support.annotation.NonNull;
import android.util.SparseArray;

/**
 * A group of MovingAvg's, to make adding and processing easier.
 */
public class MovAvgSet {

    /**
     * Keyed by period in ms. Repeated periods collapse into a single MovAvg.
     */
    private final SparseArray<MovAvg> averages = new SparseArray<>();

    private long lastAddTime = -1;

    private MovAvg.Entry lastEntry;

    private MovAvgSet() {
    }

    @NonNull
    public static MovAvgSet fromSeconds(@NonNull int... periodsSecs) {
        MovAvgSet movAvgSet = new MovAvgSet();
        for (int periodSec : periodsSecs) {
            // Converts seconds to ms, and get() must be called with the ms key. For example, 30
            // becomes 30000. Periods above 2147483 s overflow int.
            int periodMs = periodSec * 1000;
            movAvgSet.averages.put(periodMs, new MovAvg(periodMs));
        }
        return movAvgSet;
    }

    public static MovAvgSet fromMs(int... periodsMillis) {
        MovAvgSet movAvgSet = new MovAvgSet();
        for (int periodMs : periodsMillis) {
            movAvgSet.averages.put(periodMs, new MovAvg(periodMs));
        }
        return movAvgSet;
    }

    public void add(long timeMs, double value) {
        // One Entry instance is shared by every MovAvg in the set.
        MovAvg.Entry entry = new MovAvg.Entry(timeMs, value);
        for (int i = 0; i < averages.size(); i++) {
            averages.valueAt(i).add(entry);
        }
        lastEntry = entry;
        // This is wall-clock time at the call, independent of the timeMs argument.
        lastAddTime = System.currentTimeMillis();
    }

    public void add_Dt(long deltaTimeMs, double lastValue) {
        if (lastEntry == null) {
            throw new AssertionError("add_Dt() requires an initialisation call to add()");
        }
        // lastValue is used as the absolute new value, not as a delta.
        add(lastEntry.timeMs + deltaTimeMs, lastValue);
    }

    public void add_Dt_Dy(long deltaTimeMs, double valueChange) {
        if (lastEntry == null) {
            throw new AssertionError("add_Dt_Dy() requires an initialisation call to add()");
        }
        add(lastEntry.timeMs + deltaTimeMs, lastEntry.value + valueChange);
    }

    public void add_Dy(long timeMs, double valueDelta) {
        if (lastEntry == null) {
            throw new AssertionError("add_Dy() requires an initialisation call to add()");
        }
        add(timeMs, lastEntry.value + valueDelta);
    }

    /**
     * Get a value for specified avgType and periodMs. If not tracked or set, will return notSetVal.
     *
     * @param avgType
     * @param periodMs
     * @return notSetValue or last value recorded for this group.
     */
    public double get(AvgType avgType, int periodMs, double notSetVal) {
        // Lookup needs the exact ms key. A period not tracked returns notSetVal.
        MovAvg movAvg = averages.get(periodMs);
        return movAvg != null ? movAvg.get(avgType, notSetVal) : notSetVal;
    }

    /**
     * Get a value for specified avgType and periodMs. If not tracked or set, will return notSetVal.
     *
     * @param avgType
     * @param periodMs
     * @return notSetValue or last value recorded for this group (if got full period).
     */
    public double getIfFull(AvgType avgType, int periodMs, double notSetVal) {
        MovAvg movAvg = averages.get(periodMs);
        return movAvg != null ? movAvg.getIfFull(avgType, notSetVal) : notSetVal;
    }

    /**
     *
     * @return True if any values have been added since last reset.
     */
    public boolean isInitialised() {
        return lastEntry != null;
    }

    public long lastAddTimeMs() {
        return lastAddTime;
    }

    /**
     * The tracked periods are kept. Only their data and the last-entry state are cleared.
     */
    public void reset() {
        for (int i = 0; i < averages.size(); i++) {
            averages.valueAt(i).reset();
        }
        lastAddTime = -1;
        lastEntry = null;
    }

}

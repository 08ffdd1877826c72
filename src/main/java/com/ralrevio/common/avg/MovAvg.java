/*
 * Keeps the entries that fall within periodMs of the newest one, with a running sum for the
 * average and cached min and max. Each add appends, drops entries older than the window from the
 * front, and rescans for min or max only when a dropped entry held one of them. Entries must
 * arrive in non-decreasing time because trimming stops at the first entry still inside the window.
 * full marks that at least one entry has been dropped, and getIfFull uses it to withhold results
 * until the window has been covered.
 */
package com.ralrevio.common.avg;

import android.support.annotation.NonNull;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.util.Array;

import java.util.Iterator;

/**
 * Moving average.
 * <p>
 * Tracks avg over a specified period.
 * <p>
 * Has methods to add raw entries by 'time', will only consider enough entries to cover the past period.
 */
public class MovAvg {

    public static final int MS_03S = 3000;
    public static final int MS_05M = 300000;
    public static final int MS_05S = 5000;
    public static final int MS_10M = 600000;
    public static final int MS_20M = 1200000;
    public static final int MS_20S = 20000;
    public static final int MS_30M = 1800000;
    public static final int MS_30S = 30000;
    public static final int MS_60M = 3600000;
    public static final int MS_60S = 60000;

    public static class Entry {
        final long timeMs;
        final double value;
        public Entry(long timeMs, double value) {
            this.timeMs = timeMs;
            this.value = value;
        }
        @Override
        public String toString() {
            return "MovAvg.Entry [timeMs=" + timeMs + " value=" + value + "]";
        }
    }

    private final long periodMs;

    @NonNull
    private final Array<Entry> entries = new Array<>();

    private boolean full = false;

    /**
     * -Double.MAX_VALUE marks min and max as unset, both here and after reset or a rescan.
     */
    private double minValue = -Double.MAX_VALUE;
    private double maxValue = -Double.MAX_VALUE;

    private double runningSum = 0.0;

    /**
     * Largest number of entries held at once since construction or reset; accumAvg uses it to tell
     * a single sample from several at one time.
     */
    private int peakCount = 0;

    /**
     * Init with a period.
     *
     * @param periodMs
     */
    public MovAvg(long periodMs) {
        this.periodMs = periodMs;
    }

    public MovAvg(TimePeriod timePeriod) {
        this.periodMs = timePeriod.asMs();
    }

    /**
     * Accumulation over time.
     *
     * @return number of units (volts for example) per second on average.
     */
    public double accumAvg(double notSetVal) {
        double value = notSetVal;
        if (entries.size() > 0) {
            Entry first = entries.getFirst();
            Entry last = entries.getLast();
            long deltaMs = last.timeMs - first.timeMs;
            if (deltaMs > 0) {
                // Rate per second from the oldest to the newest entry; e.g. (0, 10) and (2000, 16)
                // give 6 / 2.0 = 3.0.
                value = (last.value - first.value) / (deltaMs / 1000.0);
            } else if (peakCount >= 2) {
                value = 0.0;
            }
        }
        return value;
    }

    @NonNull
    public MovAvg add(long timeMs, double value) {
        return add(new Entry(timeMs, value));
    }

    /**
     * Delta time will be from the last entry timeMs.
     *
     * @param deltaTimeMs
     * @param deltaValue
     */
    public void add_Dt_Dy(long deltaTimeMs, double deltaValue) {
        Entry last = entries.getLast();
        if (last == null) {
            // With no previous entry the delta arguments are used as absolute time and value.
            add(deltaTimeMs, deltaValue);
        } else {
            add(last.timeMs + deltaTimeMs, last.value + deltaValue);
        }
    }

    public void add_Dy(long timeMs, double deltaValue) {
        Entry last = entries.getLast();
        if (last == null) {
            add(timeMs, deltaValue);
        } else {
            add(timeMs, last.value + deltaValue);
        }
    }

    public void add_Dt(long deltaTimeMs, double value) {
        Entry last = entries.getLast();
        if (last == null) {
            add(deltaTimeMs, value);
        } else {
            add(last.timeMs + deltaTimeMs, value);
        }
    }


    /**
     * Adds a new entry, drops entries older than the period and updates sum, min and max.
     *
     * @param nextEntry
     */
    @NonNull
    public MovAvg add(@NonNull Entry nextEntry) {
        entries.add(nextEntry);

        runningSum += nextEntry.value;

        boolean maxRemoved = false;
        boolean maxAdded = false;
        // The new entry becomes max or min when none is set or it beats the current one; the added
        // flags stop the trim below from forcing a rescan when the cached value came from the new
        // entry.
        if (maxValue == -Double.MAX_VALUE || nextEntry.value > maxValue) {
            maxValue = nextEntry.value;
            maxAdded = true;
        }

        boolean minRemoved = false;
        boolean minAdded = false;
        if (minValue == -Double.MAX_VALUE || nextEntry.value < minValue) {
            minValue = nextEntry.value;
            minAdded = true;
        }

        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry next = iterator.next();
            // Removes entries more than periodMs older than the new one; with periodMs 3000,
            // entries at 0, 1000, 2000 and a new one at 3500, only the entry at 0 is dropped (3500
            // > 3000) and the loop stops at 1000.
            if (nextEntry.timeMs - next.timeMs > periodMs) {
                iterator.remove();
                runningSum -= next.value;
                if (!maxAdded && next.value == maxValue) {
                    maxRemoved = true;
                }
                if (!minAdded && next.value == minValue) {
                    minRemoved = true;
                }
                // Set on the first trim and stays true until reset.
                full = true;
            } else {
                break;
            }
        }

        // A dropped entry equal to the cached extreme may have been the only one, so both are
        // rebuilt from the remaining entries, which always include the new one.
        if (maxRemoved || minRemoved) {
            // Calc new min/max values from remaining entries
            maxValue = -Double.MAX_VALUE;
            minValue = -Double.MAX_VALUE;
            for (Entry entry : entries) {
                if (maxValue == -Double.MAX_VALUE || entry.value > maxValue) {
                    maxValue = entry.value;
                }
                if (minValue == -Double.MAX_VALUE || entry.value < minValue) {
                    minValue = entry.value;
                }
            }
        }

        peakCount = Math.max(peakCount, entries.size());
        return this;
    }


    public double avg(double notSetVal) {
        // Divides the running sum by the current entry count, not by the period length.
        return entries.size() > 0 ? (runningSum /  entries.size()) : notSetVal;
    }

    /**
     * Avg sample count (over the time period tracked).
     */
    public int count() {
        return entries.size();
    }

    public double get(AvgType avgType, double notSetVal) {
        double value = notSetVal;
        // Only AVG, MAX, MIN and ACCUM_OVER_TIME are computed here; other types return notSetVal.
        if (count() > 0) {
            switch (avgType) {
                case AVG:
                    value = avg(notSetVal);
                    break;
                case MAX:
                    value = max(notSetVal);
                    break;
                case MIN:
                    value = min(notSetVal);
                    break;
                case ACCUM_OVER_TIME:
                    value = accumAvg(notSetVal);
                    break;
                default:
                    break;
            }
        }
        return value;
    }

    public double getIfFull(AvgType avgType, double notSetVal) {
        double value = notSetVal;
        if (isFull()) {
            // Before any entry has been trimmed this returns notSetVal even when entries exist.
            value = get(avgType, notSetVal);
        }
        return value;
    }

    public boolean isFull() {
        return full;
    }

    public double max(double notSetVal) {
        return maxValue != -Double.MAX_VALUE ? maxValue : notSetVal;
    }

    public double min(double notSetVal) {
        return minValue != -Double.MAX_VALUE ? minValue : notSetVal;
    }

    public MovAvg reset() {
        runningSum = 0.0;
        minValue = -Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;
        entries.clear();
        full = false;
        peakCount = 0;
        return this;
    }

    public double sum() {
        return runningSum;
    }

    public long timeMs() {
        return entries.getLast().timeMs;
    }

    /**
     * Sometimes want just the actual time range the avg is running over (i.e. when fewer entries than expected have yet been added).
     *
     * @return The timeMs between the first and last entries.
     */
    public long timeRangeMs() {
        // Zero with fewer than two entries; otherwise newest time minus oldest time, which cannot
        // exceed periodMs because add trims anything older.
        return entries.size() > 1 ? entries.getLast().timeMs - entries.getFirst().timeMs : 0l;
    }

}

/*
 * Represents a non-negative span of time in milliseconds: the constructor stores the absolute
 * value, so subtracting a larger period or passing a negative count still yields a non-negative
 * length. Every factory funnels into that constructor, which also builds the text returned by
 * toString. Comparisons against the MINUTE, HOUR and DAY constants pick among format patterns, and
 * formatMilliseconds fills bracketed tokens from the count. A separate group of static upTime
 * methods measures elapsed time on the System.nanoTime clock, independent of instances.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public class TimePeriod {

    public static final @NonNull
    TimePeriod ZERO = TimePeriod.fromMs(0);

    public static final @NonNull
    TimePeriod SECOND = fromSeconds(1);
    public static final @NonNull
    TimePeriod MINUTE = TimePeriod.fromMinutes(1);
    public static final @NonNull
    TimePeriod HOUR = TimePeriod.fromHours(1);
    public static final @NonNull
    TimePeriod DAY = TimePeriod.fromDays(1);

    public static final @NonNull
    TimePeriod MAX = fromMs(Long.MAX_VALUE);

    private final long milliseconds;

    private final @NonNull
    String humanReadable;

    private TimePeriod(long milliseconds) {
        // Negative input, including add with a negative argument or subtract with a larger second
        // period, is stored as its magnitude; e.g. fromMs(-5000) equals fromMs(5000).
        this.milliseconds = Math.abs(milliseconds);
        // The text is computed once per instance, so later toString calls do no work.
        this.humanReadable = convertMillisecondsToHumanReadable(this.milliseconds);
    }

    public TimePeriod add(long milliseconds) {
        // A negative argument larger than this period flips the sign, and the constructor then
        // stores the magnitude: 3000 add -5000 gives 2000.
        return TimePeriod.fromMs(this.milliseconds + milliseconds);
    }

    public @NonNull
    TimePeriod add(@NonNull TimePeriod period) {
        return TimePeriod.fromMs(milliseconds + period.milliseconds);
    }

    public double asDays() {
        return milliseconds / 8.64E07;
    }

    public double asHours() {
        return milliseconds / 3.6E06;
    }

    public long asMilliseconds() {
        return milliseconds;
    }

    public double asMin() {
        return milliseconds / 60000.0;
    }

    public double asMinutes() {
        return milliseconds / 60000.0;
    }

    public long asMs() {
        return milliseconds;
    }

    public double asSeconds() {
        return milliseconds / 1000.0;
    }

    public double asUs() {
        // Microseconds, as a double.
        return milliseconds * 1000.0;
    }

    public int compare(@NonNull TimePeriod other) {
        return compare(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TimePeriod other = (TimePeriod) obj;
        return milliseconds == other.milliseconds;
    }

    /**
     * NOTE: This method does not take into account time zone offsets of whole number of hours.
     *
     * @return formatted period
     */
    public @NonNull
    String format(@NonNull String format) {
        return formatMilliseconds(this.asMilliseconds(), format);
    }

    public String format(@NonNull String minuteFormat,
                         @NonNull String secFormat) {
        // A period of exactly one minute already uses minuteFormat, since equality counts as
        // reaching the threshold.
        if (compare(MINUTE) >= 0) {
            return format(minuteFormat);
        } else {
            return format(secFormat);
        }
    }

    /**
     * NOTE: This method does not take into account time zone offsets of whole number of hours.
     *
     * @return formatted period
     */
    public @NonNull
    String format(@NonNull String hourFormat,
                  @NonNull String minuteFormat,
                  @NonNull String secFormat) {
        if (compare(HOUR) >= 0) {
            return format(hourFormat);
        } else if (compare(MINUTE) >= 0) {
            return format(minuteFormat);
        } else {
            return format(secFormat);
        }
    }

    /**
     * NOTE: This method does not take into account time zone offsets of whole number of hours.
     *
     * @return formatted period
     */
    public String format(@NonNull String dayFormat,
                         @NonNull String hourFormat,
                         @NonNull String minuteFormat,
                         @NonNull String secFormat) {
        // Thresholds are tested from the largest down, so the first unit the period reaches
        // selects the pattern; e.g. 90 minutes is below DAY but at least HOUR and gets hourFormat.
        if (compare(DAY) >= 0) {
            return format(dayFormat);
        } else if (compare(HOUR) >= 0) {
            return format(hourFormat);
        } else if (compare(MINUTE) >= 0) {
            return format(minuteFormat);
        } else {
            return format(secFormat);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        return prime * result + (int) (milliseconds ^ (milliseconds >>> 32));
    }

    public boolean isPositive() {
        return milliseconds > 0;
    }

    public boolean isZero() {
        return this.milliseconds == 0;
    }

    public TimePeriod nearestSecond() {
        // Half-up rounding via Math.round: 1500 ms becomes 2000 ms, and 1499 ms becomes 1000 ms.
        return fromSeconds(Math.round(asSeconds()));
    }

    @Override
    public String toString() {
        return humanReadable;
    }

    public static TimePeriod between(@NonNull TimeInstant time1, @NonNull TimeInstant time2) {
        // Argument order does not matter; the result is the absolute gap.
        return fromMs(Math.abs(time1.asMillisecondsSinceRef() - time2.asMillisecondsSinceRef()));
    }

    public static TimePeriod betweenMilliseconds(long milliseconds1, long milliseconds2) {
        return fromMs(Math.abs(milliseconds1 - milliseconds2));
    }

    public static int compare(@NonNull TimePeriod period1, @NonNull TimePeriod period2) {
        // Orders by length only, consistent with equals, which also compares only milliseconds.
        if (period1.milliseconds < period2.milliseconds) {
            return -1;
        } else if (period1.milliseconds > period2.milliseconds) {
            return 1;
        } else {
            return 0;
        }
    }

    public static String convertMillisecondsToHumanReadable(long milliseconds) {
        // Units are peeled off largest first, each remainder feeding the next; hours are not
        // folded into days, and a zero millisecond part is omitted unless nothing else was
        // written: 3723004 gives 1h2m3s4ms, 60000 gives 1m and 0 gives 0ms.
        long period = Math.abs(milliseconds);
        StringBuilder stringBuilder = new StringBuilder();

        if (period >= 3600000L) {
            long hours = (period / 3600000L);
            period = period % 3600000L;
            stringBuilder.append(hours).append("h");
        }
        if (period >= 60000L) {
            long minutes = (period / 60000L);
            period = period % 60000L;
            stringBuilder.append(minutes).append("m");
        }
        if (period >= 1000L) {
            long seconds = (period / 1000L);
            period = period % 1000L;
            stringBuilder.append(seconds).append("s");
        }
        if (period > 0 || stringBuilder.length() == 0) {
            stringBuilder.append(period).append("ms");
        }

        return stringBuilder.toString().trim();
    }

    /**
     * @param milliseconds period to format
     * @param format       A string pattern which may contain the following tokens, case sensitive:
     *                     [D]=days
     *                     [H], [HH]=total hours; [h], [hh]=hours of the day
     *                     [M], [MM]=total minutes; [m], [mm]=minutes of the hour
     *                     [S], [SS]=total seconds; [s], [ss]=seconds of the minute
     *                     [x]=tenths of a second
     *                     [xx]=hundredths of a second
     *                     [xxx]=thousandths of a second
     * @return the pattern with its tokens replaced
     */
    public static @NonNull
    String formatMilliseconds(long milliseconds, @NonNull String format) {
        // The upper-case totals count the whole period in that unit, while the lower-case fields
        // are remainders within the next larger unit; e.g. 90061500 ms gives days 1, hours 25,
        // hoursDay 1, minutes 1501, minutesHour 1, secondsMinute 1, msec 500, hundredths 50 and
        // tenths 5, so "[D]d [hh]:[mm]:[ss].[x]" renders as 1d 01:01:01.5.
        long milliSec = milliseconds;
        long days = TimeUnit.MILLISECONDS.toDays(milliSec);
        long hours = TimeUnit.MILLISECONDS.toHours(milliSec);
        long hoursDay = TimeUnit.MILLISECONDS.toHours(milliSec) % 24L;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliSec);
        long minutesHour = TimeUnit.MILLISECONDS.toMinutes(milliSec) % 60L;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliSec);
        long secondsMinute = TimeUnit.MILLISECONDS.toSeconds(milliSec) % 60L;
        long msec = milliSec % 1000;
        long hundredths = milliSec % 1000 / 10L;
        long tenths = milliSec % 1000 / 100L;

        // Each token is replaced literally wherever it appears, and text outside the brackets is
        // left untouched.
        return format
                .replace("[D]",    "" + days)
                .replace("[HH]",   padTwo(hours))
                .replace("[H]",    "" + hours)
                .replace("[hh]",   padTwo(hoursDay))
                .replace("[h]",    "" + hoursDay)
                .replace("[MM]",   padTwo(minutes))
                .replace("[M]",    "" + minutes)
                .replace("[mm]",   padTwo(minutesHour))
                .replace("[m]",    "" + minutesHour)
                .replace("[SS]",   padTwo(seconds))
                .replace("[S]",    "" + seconds)
                .replace("[ss]",   padTwo(secondsMinute))
                .replace("[s]",    "" + secondsMinute)
                .replace("[xxx]",  padThree(msec))
                .replace("[xx]",   padTwo(hundredths))
                .replace("[x]",    "" + tenths)
                ;
    }

    private static @NonNull
    String padTwo(long num) {
        // Only values below 10 gain a leading zero; larger values, such as 25 total hours, are
        // never truncated.
        return num < 10 ? "0" + num : "" + num;
    }

    private static @NonNull
    String padThree(long num) {
        // 5 becomes 005, 50 becomes 050, and 500 stays 500.
        return num < 10 ? "00" + num : num < 100 ? "0" + num : "" + num;
    }

    public static @NonNull
    TimePeriod fromAdditionOf(@NonNull TimePeriod ... periods) {
        long ms = 0;

        // An empty argument list leaves ms at 0 and yields a zero period.
        for (TimePeriod period : periods) {
            ms += period.asMilliseconds();
        }

        return new TimePeriod(ms);
    }

    public static @NonNull
    TimePeriod fromDays(double days) {
        // The long cast truncates fractions toward zero, so fromDays(1.5) is 129600000 ms and
        // sub-millisecond parts are dropped.
        return new TimePeriod((long) (days * 8.64E07));
    }

    public static @NonNull
    TimePeriod fromHours(double hours) {
        return new TimePeriod((long) (hours * 3.6E06));
    }

    public static @NonNull
    TimePeriod fromMilliseconds(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    public static @NonNull
    TimePeriod fromMinutes(double minutes) {
        return new TimePeriod((long) (minutes * 60000.0));
    }

    public static @NonNull
    TimePeriod fromMin(double minutes) {
        return new TimePeriod((long) (minutes * 60000.0));
    }

    public static @NonNull
    TimePeriod fromMs(long milliseconds) {
        return new TimePeriod(milliseconds);
    }

    public static @NonNull
    TimePeriod fromSeconds(double seconds) {
        return new TimePeriod((long) (seconds * 1000.0));
    }

    public static TimePeriod subtract(@NonNull TimePeriod period1, @NonNull TimePeriod period2) {
        // Because the constructor stores the magnitude, this is the absolute difference: 2 s minus
        // 5 s gives 3 s.
        return new TimePeriod(period1.milliseconds - period2.milliseconds);
    }

    public static long upTimeMs() {
        // System.nanoTime has an arbitrary origin, so these values are meaningful only as
        // differences within the same running JVM, and they are unaffected by changes to the wall
        // clock.
        return System.nanoTime() / 1000000L;
    }

    public static boolean upTimeHasElapsed(long previousUpTimeMs, long periodMs) {
        // Returns true once at least periodMs has passed; equality counts.
        return TimePeriod.upTimeElapsedMs(previousUpTimeMs) >= periodMs;
    }

    public static long upTimeElapsedMs(long previousUpTimeMs) {
        final long upTimeMs = upTimeMs();

        // A previous reading later than the current one is rejected with IllegalArgumentException
        // instead of returning a negative elapsed time.
        if (previousUpTimeMs > upTimeMs) {
            throw new IllegalArgumentException("upTimeMs=" + upTimeMs + " previousUpTimeMs=" + previousUpTimeMs);
        }

        return upTimeMs - previousUpTimeMs;
    }

    public static TimePeriod upTimeElapsed(long previousUpTimeMs) {
        return TimePeriod.fromMs(upTimeElapsedMs(previousUpTimeMs));
    }
}

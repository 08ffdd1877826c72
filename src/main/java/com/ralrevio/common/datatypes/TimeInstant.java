/*
 * Represents a point in time as an immutable count of milliseconds since the Unix epoch, the same
 * scale as System.currentTimeMillis and Date.getTime. Arithmetic with TimePeriod or raw
 * milliseconds returns new instances through fromMs. Conversions to days, hours, seconds, Date and
 * Calendar all derive from that one field. Formatting and parsing go through SimpleDateFormat or
 * DateFormat, with parse failures reported as null. The age methods compare against the current
 * wall clock and the device's default time zone.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeInstant implements Comparable<TimeInstant> {

    /**
     * Shared by every toString call; SimpleDateFormat is not thread-safe, so toString locks on it
     * while formatting.
     */
    private static final SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
            Locale.US);

    private final long milliseconds;

    private TimeInstant(long millisecondsSinceRef) {
        this.milliseconds = millisecondsSinceRef;
    }

    public @NonNull
    TimeInstant add(@NonNull TimePeriod period) {
        // Because TimePeriod stores a magnitude, add moves forward in time and subtract backward;
        // use addMs with a negative value to go back.
        return fromMs(milliseconds + period.asMs());
    }

    public @NonNull
    TimeInstant addMs(long ms) {
        return fromMs(milliseconds + ms);
    }

    public @NonNull
    Calendar asCalandar() {
        return TimeInstant.convertTimeInstantToCalendar(this);
    }

    public @NonNull
    Date asDate() {
        return new Date(milliseconds);
    }

    public double asDaysSinceRef() {
        // 8.64E07 is the number of milliseconds in a day, so 129600000 ms gives 1.5.
        return milliseconds / 8.64E07;
    }

    public double asHoursSinceRef() {
        return milliseconds / 3.6E06;
    }

    public long asMillisecondsSinceRef() {
        return milliseconds;
    }

    public double asMinutesSinceRef() {
        return milliseconds / 60000.0;
    }

    public long asMs() {
        return milliseconds;
    }

    public double asSecondsSince2001Ref() {
        return ms1970_to_sec2001(milliseconds);
    }

    public double asSecondsSinceRef() {
        return milliseconds / 1000.0;
    }

    @Override
    public int compareTo(@NonNull TimeInstant another) {
        final long thisMs = this.milliseconds;
        final long otherMs = another.milliseconds;

        if (thisMs < otherMs) {
            return -1;
        } else if (thisMs == otherMs) {
            return 0;
        } else {
            return 1;
        }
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
        TimeInstant other = (TimeInstant) obj;
        return milliseconds == other.milliseconds;
    }

    public @NonNull
    String format(@NonNull SimpleDateFormat format) {
        return format.format(new Date(milliseconds));
    }

    public @NonNull
    String format(@NonNull String formatPattern) {
        // Unlike fromString, which parses with Locale.US, this formats with the device's default
        // locale and time zone, so month and day names follow the user's language.
        return new SimpleDateFormat(formatPattern, Locale.getDefault()).format(new Date(milliseconds));
    }

    public @NonNull
    String format(@Nullable DateTimeStyle dateStyle, @Nullable DateTimeStyle timeStyle) {
        // With only one style given, only the date or only the time is formatted; with neither,
        // the result is the empty string.
        if (dateStyle == null || timeStyle == null) {
            if (dateStyle != null) {
                return DateFormat.getDateInstance(dateStyle.code).format(this.asDate());
            } else if (timeStyle != null) {
                return DateFormat.getTimeInstance(timeStyle.code).format(this.asDate());
            } else {
                return "";
            }
        } else {
            return DateFormat.getDateTimeInstance(dateStyle.code, timeStyle.code).format(this.asDate());
        }
    }

    public @NonNull
    String format(@NonNull String formatPattern, @NonNull TimeZone timezone) {
        SimpleDateFormat edt = new SimpleDateFormat(formatPattern, Locale.getDefault());
        edt.setTimeZone(timezone);
        return edt.format(new Date(milliseconds));
    }

    public @NonNull
    TimePeriod getAge() {
        return TimePeriod.fromMilliseconds(getAgeMs());
    }

    /**
     * @return number of midnights since this instant occurred
     */
    public long getAgeInMidnights() {
        // Delegates with the current instant, so the result changes as local midnights pass.
        return getAgeInMidnights(TimeInstant.now());
    }

    /**
     * @param timeNow - midnight is evaluated at the passed instant to account for DST changes
     * @return whole midnights difference
     */
    public long getAgeInMidnights(@NonNull TimeInstant timeNow) {
        // Each instant is shifted by the default zone's offset at that instant, then truncated to
        // a whole local day number; e.g. at UTC+0, an instant at 23:30 and a now at 00:30 the next
        // day give day numbers differing by 1, though only an hour apart.
        final long timeNowLocalDays = (long) (timeNow.asDaysSinceRef() + (TimeZone.getDefault().getOffset(timeNow.asMs()) / 8.64E07));
        final long timeLocalDays = (long) (this.asDaysSinceRef() + (TimeZone.getDefault().getOffset(this.asMs()) / 8.64E07));
        return timeNowLocalDays - timeLocalDays;
    }

    public int getAgeInYears() {
        // Both calendars use the default time zone and locale from Calendar.getInstance.
        final Calendar birthDate = this.asCalandar();
        final Calendar today = Calendar.getInstance();
        // Instants in the future report age 0 rather than a negative number.
        if (birthDate.after(today)) {
            return 0;
        } else {
            // Starts from the year difference and subtracts one if this year's anniversary has not
            // yet come, judged by month and then by day of month; e.g. a year difference of 24
            // with the same month and a birth day one greater than today gives 23.
            int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
            int monthBirth = birthDate.get(Calendar.MONTH);
            int monthToday = today.get(Calendar.MONTH);
            if (monthBirth > monthToday) {
                age--;
            } else if (monthToday == monthBirth) {
                int dayBirth = birthDate.get(Calendar.DAY_OF_MONTH);
                int dayToday = today.get(Calendar.DAY_OF_MONTH);
                if (dayBirth > dayToday) {
                    age--;
                }
            }
            return age;
        }
    }

    public long getAgeMs() {
        // Wall-clock based, so negative for future instants and subject to changes of the system
        // clock.
        return System.currentTimeMillis() - milliseconds;
    }

    @Deprecated
    public long getMillisecondsSinceRef() {
        return milliseconds;
    }

    /**
     * @return offset of the default time zone from UTC at this instant, in seconds
     */
    public int getOffsetFromUtcSecs() {
        // Includes any daylight-saving shift in effect at this instant; e.g. a zone one hour ahead
        // of UTC with one hour of daylight saving gives 7200.
        return TimeZone.getDefault().getOffset(milliseconds) / 1000;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Same mixing of the high and low 32 bits as Long.hashCode, offset by 31; equal
        // milliseconds give equal hashes, matching equals.
        return prime * result + (int) (milliseconds ^ (milliseconds >>> 32));
    }

    public boolean isInFuture() {
        return milliseconds > System.currentTimeMillis();
    }

    /**
     * @return TimeInstant
     */
    public @NonNull
    TimeInstant nearestSecond() {
        // Rounds half up to whole seconds: 1499 ms becomes 1000 ms and 1500 ms becomes 2000 ms.
        return fromSecondsSinceRef((long) (double) Math.round(this.asSecondsSinceRef()));
    }

    public @NonNull
    TimeInstant subtract(@NonNull TimePeriod period) {
        return fromMs(this.asMs() - period.asMs());
    }

    public @NonNull
    TimeInstant subtractMs(long periodMs) {
        return fromMs(this.asMs() - periodMs);
    }

    /**
     * @return String
     */
    @Override
    public String toString() {
        synchronized (displayFormat) {
            // The output is the yyyy/MM/dd HH:mm:ss pattern in the default zone, followed by the
            // raw milliseconds in parentheses.
            return format(displayFormat) + " (" + milliseconds + ")";
        }
    }

    public enum DateTimeStyle {
        FULL(DateFormat.FULL),
        LONG(DateFormat.LONG),
        MEDIUM(DateFormat.MEDIUM),
        SHORT(DateFormat.SHORT);
        /**
         * The matching java.text.DateFormat style constant passed to getDateInstance,
         * getTimeInstance or getDateTimeInstance.
         */
        private final int code;

        DateTimeStyle(int code) {
            this.code = code;
        }
    }

    /**
     * @param time TimeInstant
     * @return Calendar
     */
    static public @NonNull Calendar convertTimeInstantToCalendar(@NonNull TimeInstant time) {
        // The Calendar takes the default time zone and locale; only its time is set from the
        // instant.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.asMs());
        return cal;
    }

    /**
     * @param cal Calendar
     * @return TimeInstant
     */
    static public @NonNull
    TimeInstant fromCalendar(@NonNull Calendar cal) {
        return fromMs(cal.getTimeInMillis());
    }

    /**
     * @param daysSinceRef the number of days since the 01/01/1970 00:00:00 (fractions allowed)
     * @return TimeInstant
     */
    static public @NonNull TimeInstant fromDaysSinceRef(double daysSinceRef) {
        // Fractions below one millisecond are truncated toward zero by the long cast.
        return new TimeInstant((long) (daysSinceRef * 8.64E07));
    }

    static public @NonNull TimeInstant fromMillisecondsSinceRef(long millisecondsSinceRef) {
        return new TimeInstant(millisecondsSinceRef);
    }

    static public @NonNull
    TimeInstant fromMs(long millisecondsSinceRef) {
        return new TimeInstant(millisecondsSinceRef);
    }

    /**
     * @param secondsSinceRef the number of seconds since the 01/01/1970 00:00:00 (fractions allowed)
     * @return TimeInstant
     */
    static public @NonNull TimeInstant fromSecondsSinceRef(double secondsSinceRef) {
        return new TimeInstant((long) (secondsSinceRef * 1000.0));
    }

    public static @NonNull
    TimeInstant fromSecondsSinceRef(long secondsSinceRef) {
        return new TimeInstant(secondsSinceRef * 1000L);
    }

    static public @Nullable
    TimeInstant fromString(@NonNull String format, @NonNull String value) {
        return fromString(new SimpleDateFormat(format, Locale.US), value);
    }

    /**
     * @param sdf   SimpleDateFormat
     * @param value String
     * @return TimeInstant, or null if the value cannot be parsed
     */
    static public @Nullable TimeInstant fromString(@NonNull SimpleDateFormat sdf, @NonNull String value) {
        // Any exception while parsing, including a ParseException for text that does not match the
        // pattern, yields null instead of propagating.
        try {
            Date date = sdf.parse(value);
            assert date != null;
            return TimeInstant.fromDate(date);
        } catch (Exception e) {
            return null;
        }
    }

    static public @Nullable TimeInstant fromString(@NonNull String format,
                                                   @NonNull String value,
                                                   @NonNull TimeZone timezone) {
        // The zone given here applies to text without its own zone field; the Locale.US formatter
        // keeps month and day names in English regardless of the device.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(timezone);
        return fromString(sdf, value);
    }

    /**
     * @param ms1970 millis since 01 Jan 1970
     * @return double
     */
    static public double ms1970_to_sec2001(long ms1970) {
        final double secondsSince1970 = ms1970 / 1000.0;
        // Subtracts the seconds between the two epochs; e.g. 978307200000 ms gives 0.0 and one
        // second later gives 1.0.
        return secondsSince1970 - 9.783072E08;
    }

    static public TimeInstant now() {
        return new TimeInstant(System.currentTimeMillis());
    }

    /**
     * @return long
     */
    static public long nowMs() {
        return System.currentTimeMillis();
    }

    /**
     * @param sec2001 seconds since 01 Jan 2001
     * @return long
     */
    static public long sec2001_to_ms1970(long sec2001) {
        // Inverse of ms1970_to_sec2001 for whole seconds: 0 gives 978307200000.
        long sec1970 = 978307200L + sec2001;
        return sec1970 * 1000L;
    }

    public static @NonNull
    TimeInstant fromDate(@NonNull Date date) {
        return TimeInstant.fromMs(date.getTime());
    }
}

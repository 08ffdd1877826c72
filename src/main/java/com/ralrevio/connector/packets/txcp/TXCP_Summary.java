/*
 * Decodes activity summaries in three layouts, chosen by format number and by which factory is
 * called. decodeSessionSummaryInfo accepts format 0, decodeCurrentSessionInfo accepts formats 0
 * and 1, and any other format throws AssertionError. Every layout starts with a start time as a
 * uint32 of seconds since a reference, a duration as a uint24 of seconds, a skipped uint16 and an
 * activity type byte. Session format 0 and current-session format 1 then add a heart rate byte and
 * a uint24 motion count. All fields are fixed at construction and exposed through
 * ActivityDownload.ActivitySummary.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;

public class TXCP_Summary implements ActivityDownload.ActivitySummary {

    /**
     * Each variant stands for one factory and format pair, and selects which trailing fields the
     * constructor reads.
     */
    private static enum SummaryVariant {
        SESSION_SUMMARY_0, CURRENT_SESSION_0, CURRENT_SESSION_1
    }

    public static TXCP_Summary decodeSessionSummaryInfo(int format, Decoder decoder) {
        switch (format) {
        case 0:
            return new TXCP_Summary(SummaryVariant.SESSION_SUMMARY_0, decoder);

        default:
            throw new AssertionError("Unexpected session summary format " + format);
        }
    }

    public static TXCP_Summary decodeCurrentSessionInfo(int format, Decoder decoder) {
        switch (format) {
            case 0:
                return new TXCP_Summary(SummaryVariant.CURRENT_SESSION_0, decoder);
            case 1:
                return new TXCP_Summary(SummaryVariant.CURRENT_SESSION_1, decoder);
            default:
                throw new AssertionError("Unexpected session summary format " + format);
        }
    }

    private final ActivityType activityType;

    private final TimeInstant startTime;

    private final TimePeriod duration;

    private final Rate avgHeartrate;

    private final int motionCount;

    /**
     * The reads must follow the wire order exactly, because each call advances the shared decoder.
     * The common header takes 4+3+2+1 = 10 bytes, and the variants with heart rate take 4 more, 14
     * in all.
     */
    private TXCP_Summary(SummaryVariant variant, Decoder decoder) {
        startTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
        duration = TimePeriod.fromSeconds(decoder.uint24());

        // The value is thrown away, but the two bytes must still be consumed so the activity type
        // and later fields line up.
        decoder.uint16(); // skipped, not used

        // An unknown type code is stored here as null rather than failing the decode, unlike the
        // response packets, which return null.
        activityType = ActivityType.fromCode(decoder.uint8());

        switch (variant) {
        case SESSION_SUMMARY_0:
        case CURRENT_SESSION_1:
            // Heart rate is one unsigned byte in events per minute, so it can be at most 255.
            avgHeartrate = Rate.fromEventsPerMinute(decoder.uint8());
            motionCount = decoder.uint24();
            break;

        case CURRENT_SESSION_0:
            avgHeartrate = null;
            // This layout carries neither field, so getAvgHeartrate returns null and
            // getMotionCount returns -1.
            motionCount = -1;
            break;

        // All three variants have a case, so this fires only if a variant is added without one.
        default:
            throw new AssertionError("Unexpected enum constant " + variant);
        }

    }

    /** The type of activity. */
    @Override
    public ActivityType getActivityType() {
        return activityType;
    }

    /** Average heart rate of the activity, or null when the format carries none. */
    @Override
    public Rate getAvgHeartrate() {
        return avgHeartrate;
    }

    /** The duration of the activity. */
    @Override
    public TimePeriod getDuration() {
        return duration;
    }

    /** The motion count, or -1 when the format carries none. */
    @Override
    public int getMotionCount() {
        return motionCount;
    }

    /** The start time of the activity. */
    @Override
    public TimeInstant getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "TXCP_Summary [activityType=" + activityType + ", startTime=" + startTime + ", duration=" + duration
                + ", avgHeartrate=" + avgHeartrate + ", motionCount=" + motionCount + "]";
    }
}

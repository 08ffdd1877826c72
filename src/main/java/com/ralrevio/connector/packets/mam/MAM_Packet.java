/*
 * Decodes a MAM packet from a Decoder in a fixed order: flags byte, activity type code, an
 * optional byte that is dropped, optional motion count and time, optional tap counter, four
 * optional fields that are skipped, then an activity-specific payload. Each flag bit says both
 * whether a field is present and how many bytes to consume. The reads must therefore stay in this
 * order, or the decoder position will not line up with the activity info parsed last. Absent
 * numeric fields are stored as -1.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.packets.Packet;

/**
 * Motion Acceleration Message (MAM) packet: a flags byte, the activity type, optional motion and
 * tap data, followed by activity specific information.
 */
public class MAM_Packet extends Packet {

    private static final Logger logger = new Logger("MAM_Packet");

    final private ActivityType activityType;

    /** True if motion count and last motion event time are present */
    final private boolean motionCountPresent;

    /**
     * Time of the last motion event in 1/1024 s units, -1 if not present
     */
    final private int lastMotionEventTime_1024s;

    /**
     * Motion count, -1 if not present
     */
    final private int motionCount;

    /** The value that motionCount rolls at. 0xFF if UINT8, 0xFFFF if UINT16, -1 if not present */
    final private int motionCountRollover;

    /**
     * Tap detect event counter, -1 if not present
     */
    final private int tapDetectEventCounter;

    final private boolean tapDetectPresent;

    /**
     * Stays null when the activity type has no parser in the switch below, so callers must check
     * it before use.
     */
    final private MAM_ActivityInfo activityInfo;

    public MAM_Packet(Decoder data) {
        super(Type.MAM_Packet);

        // Bit layout: 0x01 is an extra byte, 0x02 means motion count present, 0x04 means the count
        // is one byte rather than two, 0x08 means tap counter present, and 0x10 to 0x80 mark
        // fields that are skipped below.
        final int bf = data.uint8();

        final boolean hasMemAddr = (bf & 0x01) > 0;
        motionCountPresent =        (bf & 0x02) > 0;
        final boolean u8motion =    (bf & 0x04) > 0;

        tapDetectPresent =          (bf & 0x08) > 0;

        final boolean reserved0 =   (bf & 0x10) > 0;
        final boolean reserved1 =   (bf & 0x20) > 0;
        final boolean reserved2 =   (bf & 0x40) > 0;
        final boolean reserved3 =   (bf & 0x80) > 0;

        activityType = ActivityType.fromCode(data.uint8());

        // The value is discarded; the read only advances the decoder past it.
        if (hasMemAddr) data.uint8();

        if (motionCountPresent) {
            // u8motion only matters when a motion count is present. Flags 0x06 read a one-byte
            // count with rollover 0xff, while flags 0x02 read a two-byte count with rollover
            // 0xffff.
            if (u8motion) {
                motionCount = data.uint8();
                motionCountRollover = 0xff;
            } else {
                motionCount = data.uint16();
                motionCountRollover = 0xffff;
            }

            // The last motion time always follows the count as two bytes, whatever the count
            // width.
            lastMotionEventTime_1024s = data.uint16();
        }
        else {
            motionCount = -1;
            lastMotionEventTime_1024s = -1;
            motionCountRollover = -1;
        }

        if (tapDetectPresent) {
            tapDetectEventCounter = data.uint8();
        }
        else {
            tapDetectEventCounter = -1;
        }

        // Skip the optional fields that are not used here
        if (reserved0) {
            data.uint8();
        }

        if (reserved1) {
            data.uint8();
        }

        // The upper two reserved flags each cover two bytes and the lower two one byte each; wrong
        // widths would shift every later read.
        if (reserved2) {
            data.uint16();
        }

        if (reserved3) {
            data.uint16();
        }

        // Each activity info constructor keeps reading from the same decoder, so it sees only the
        // bytes left after the fields above.
        MAM_ActivityInfo tmp = null;
        switch (activityType) {
        case CYCLING:
        case INDOOR_CYCLING:
            tmp = new MAM_CyclingInfo(activityType, data);
            break;
        case ELLIPTICAL:
            tmp = new MAM_EllipticalInfo(activityType, data);
            break;
        case X_COUNTING:
            tmp = new MAM_XCountInfo(activityType, data);
            break;
        case RUNNING:
            tmp = new MAM_RunningInfo(activityType, data);
            break;
        // These types, and NONE, are logged and leave activityInfo null; the default branch gives
        // the same null result for any other type without logging.
        case RUNNING_FILTERED:
        case SWIMMING:
            logger.e("Unsupported activityType", activityType);
            break;
        case NONE:
            logger.e("Unexpected activityType", activityType);
            break;
        default:
            break;
        }

        activityInfo = tmp;
    }

    public MAM_ActivityInfo getActivityInfo() {
        return activityInfo;
    }

    public int getLastMotionEventTime_1024s() {
        return lastMotionEventTime_1024s;
    }

    public int getMotionCount() {
        return motionCount;
    }

    public int getTapDetectEventCounter() {
        return tapDetectEventCounter;
    }

    public boolean hasMotionCountInfo() {
        return motionCountPresent;
    }

    public boolean hasTapDetectEventCounter() {
        return tapDetectPresent;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    /**
     * @return the motionCountRollover
     */
    public int getMotionCountRollover() {
        return motionCountRollover;
    }

    /**
     * Absent motion and tap fields print as -1; the activity type and rollover are not printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MAM_Packet [");
        sb.append("activityInfo=").append(activityInfo);
        sb.append(", lastMotionEventTime=").append(lastMotionEventTime_1024s);
        sb.append(", motionCount=").append(motionCount);
        sb.append(", tapDetectEventCounter=").append(tapDetectEventCounter);
        sb.append("]");
        return sb.toString();
    }

}

/*
 * Decodes the running part of a motion analysis packet from a decoder passed in by the caller. It
 * reads only the fields that the leading flags byte announces, always in the same fixed order, and
 * stores -1 for each field that is absent. The has methods let callers tell absent values from
 * present ones.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Running: a flags byte, then the accumulated squared jerk of each axis (bit 0, three uint24),
 * the accumulated ground contact time (bit 1, uint16 ms) and the accumulated vertical oscillation
 * (bit 2, uint16 mm). Absent values are -1.
 */
public class MAM_RunningInfo extends MAM_ActivityInfo {

    private final boolean jerkPresent;
    private final int accumSquaredJerkX, accumSquaredJerkY, accumSquaredJerkZ;
    private final int accumGroundContactTimeMs;
    private final int accumVerticalOscillationMm;

    public MAM_RunningInfo(ActivityType activityType, Decoder data) {
        super(activityType);

        final int flags = data.uint8();

        // Bit 0 gates all three axes together, so they are either all read or all -1. The three
        // reads below must stay in X, Y, Z order to match the byte layout.
        jerkPresent = (flags & 0x01) > 0;
        accumSquaredJerkX = jerkPresent ? data.uint24() : -1;
        accumSquaredJerkY = jerkPresent ? data.uint24() : -1;
        accumSquaredJerkZ = jerkPresent ? data.uint24() : -1;
        // Each optional field is read only when its bit is set, so a field's bytes begin right
        // after the last field that is present. For example, flags 0x04 skips jerk and ground
        // contact time and reads the next two bytes as vertical oscillation.
        accumGroundContactTimeMs = ((flags & 0x02) > 0) ? data.uint16() : -1;
        accumVerticalOscillationMm = ((flags & 0x04) > 0) ? data.uint16() : -1;
    }

    public boolean hasAccumJerk() {
        return jerkPresent;
    }

    public int getAccumSquaredJerkX() {
        return accumSquaredJerkX;
    }

    public int getAccumSquaredJerkY() {
        return accumSquaredJerkY;
    }

    public int getAccumSquaredJerkZ() {
        return accumSquaredJerkZ;
    }

    public boolean hasAccumGroundContactTimeMs() {
        return accumGroundContactTimeMs != -1;
    }

    public int getAccumGroundContactTimeMs() {
        return accumGroundContactTimeMs;
    }

    public boolean hasAccumVerticalOscillation() {
        return accumVerticalOscillationMm != -1;
    }

    public int getAccumVerticalOscillationMm() {
        return accumVerticalOscillationMm;
    }

    @Override
    public String toString() {
        return "MAM_RunningInfo [jerk=" + accumSquaredJerkX + "/" + accumSquaredJerkY + "/" + accumSquaredJerkZ
                + " gctMs=" + accumGroundContactTimeMs + " voMm=" + accumVerticalOscillationMm + "]";
    }
}

/*
 * Decodes the X-counting part of a motion analysis packet from a decoder passed in by the caller.
 * Each optional field is read only when its flag bit is set, in bit order, and absent times become
 * -1. Callers should check the has methods before using a time value, while the orientation getter
 * always returns a non-null value.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;
import com.ralrevio.connector.capabilities.XMotion.DeviceOrientation;

/**
 * X-counting: a flags byte, then the accumulated moving time (bit 0), correct position time
 * (bit 1) and incorrect position time (bit 2), each uint16 in 1/1024 s, and the device
 * orientation code (bit 3, uint8). Absent times are -1; an absent or unknown orientation is
 * NotAvailable.
 */
public class MAM_XCountInfo extends MAM_ActivityInfo {

    private final int accumMovingTime_1024s;
    private final int accumCorrectPosTime_1024s;
    private final int accumIncorrectPosTime_1024s;
    private final DeviceOrientation deviceOrientation;

    public MAM_XCountInfo(ActivityType activityType, Decoder data) {
        super(activityType);

        final int flags = data.uint8();

        // Bit order fixes byte order. With flags 0x05 the first uint16 is the moving time and the
        // next is the incorrect position time, because the correct position time is skipped.
        accumMovingTime_1024s = ((flags & 0x01) > 0) ? data.uint16() : -1;
        accumCorrectPosTime_1024s = ((flags & 0x02) > 0) ? data.uint16() : -1;
        accumIncorrectPosTime_1024s = ((flags & 0x04) > 0) ? data.uint16() : -1;

        // A null from fromCode and a cleared bit 3 both end up as NotAvailable, so callers cannot
        // tell these two cases apart.
        final DeviceOrientation orientation = ((flags & 0x08) > 0) ? DeviceOrientation.fromCode(data.uint8()) : null;
        deviceOrientation = (orientation != null) ? orientation : DeviceOrientation.NotAvailable;
    }

    public boolean hasAccumMovingTime() {
        return accumMovingTime_1024s != -1;
    }

    public int getAccumMovingTime_1024s() {
        return accumMovingTime_1024s;
    }

    public boolean hasAccumCorrectPosTime() {
        return accumCorrectPosTime_1024s != -1;
    }

    public int getAccumCorrectPosTime_1024s() {
        return accumCorrectPosTime_1024s;
    }

    public boolean hasAccumIncorrectPosTime() {
        return accumIncorrectPosTime_1024s != -1;
    }

    public int getAccumIncorrectPosTime_1024s() {
        return accumIncorrectPosTime_1024s;
    }

    public DeviceOrientation getDeviceOrientation() {
        return deviceOrientation;
    }

    @Override
    public String toString() {
        return "MAM_XCountInfo [moving=" + accumMovingTime_1024s + " correct=" + accumCorrectPosTime_1024s
                + " incorrect=" + accumIncorrectPosTime_1024s + " " + deviceOrientation + "]";
    }
}

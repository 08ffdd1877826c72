/*
 * Reads the elliptical part of a MAM payload from a decoder shared with the enclosing packet: a
 * flags byte, then an optional speed that is stored in meters per second.
 */
package com.ralrevio.connector.packets.mam;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityType;

public class MAM_EllipticalInfo extends MAM_ActivityInfo {

    private final boolean speedPresent;
    private final double speedMps;

    public MAM_EllipticalInfo(ActivityType activityType, Decoder data) {
        super(activityType);

        final int flags = data.uint8();

        speedPresent = (flags & 0x01) > 0;

        if (speedPresent) {
            // Speed arrives in units of 1/256 m/s, so a raw 640 gives 2.5 m/s. The -1 in the else
            // branch only marks absence, which callers test through hasSpeed.
            speedMps = data.uint16() / 256d;
        } else {
            speedMps = -1;
        }
    }

    /**
     * @return the speedMps
     */
    public double getSpeedMps() {
        return speedMps;
    }

    public boolean hasSpeed() {
        return speedPresent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("MAM_EllipticalInfo [");
        sb.append("speedMps=").append(speedMps);
        sb.append("]");
        return sb.toString();
    }

}

/*
 * Decodes a suspension status page by reading one byte at offset 1 and mapping it through
 * SuspensionPosition.fromRaw. The result is stored once and returned by getSuspensionPosition.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ShimanoSuspensionStatusPage extends ShimanoDataPage {

    protected static final int OFFSET_SUSPENSION_POSITION = 1;
    protected static final int SIZE_SUSPENSION_POSITION = 1;

    private final SuspensionPosition suspensionPosition;

    public ShimanoSuspensionStatusPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        int suspensionPositionRaw = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_SUSPENSION_POSITION, SIZE_SUSPENSION_POSITION);

        suspensionPosition = SuspensionPosition.fromRaw(suspensionPositionRaw);
    }

    public SuspensionPosition getSuspensionPosition() {
        return suspensionPosition;
    }

    @Override
    public String toString() {
        return "ShimanoSuspensionStatusPage [pos=" + suspensionPosition + "]";
    }

    @NonNull
    @Override
    public Type getPageType() {
        return Type.SUSPENSION_STATUS;
    }

    /**
     * Raw values 0, 1, 2 and 255 map to the four constants. fromRaw also turns every other value
     * into NO_SUSPENSION, so the stored position is never null.
     */
    public static enum SuspensionPosition {

        DESCEND(0),

        TRAIL(1),

        CLIMB(2),

        NO_SUSPENSION(255);

        private static final SuspensionPosition[] VALUES = SuspensionPosition.values();

        private final int rawPosition;

        SuspensionPosition(int rawPosition) {
            this.rawPosition = rawPosition;
        }

        private boolean matchesRaw(int rawPosition) {
            return rawPosition == this.rawPosition;
        }

        /**
         * Scans the cached constants in order. For example, raw 2 returns CLIMB, while raw 3
         * matches nothing and returns NO_SUSPENSION.
         */
        public static final SuspensionPosition fromRaw(int rawPosition) {
            for (SuspensionPosition suspensionPosition : VALUES) {
                if (suspensionPosition.matchesRaw(rawPosition)) {
                    return suspensionPosition;
                }
            }
            return NO_SUSPENSION;
        }
    }

}

/*
 * Decodes a gear shifting adjustment page from an ANT payload. The constructor reads seven
 * one-byte fields at offsets 1 through 7. It wraps the switch byte in a RemoteSwitchInput and
 * builds a front and a rear ShimanoAdjustment from each side's value, min and max. A side whose
 * value equals ShimanoAdjustment.NO_ADJUSTMENT_FUNCTION_VALUE is stored as null, so callers should
 * test hasFrontAdjustment or hasRearAdjustment before using the getters. All fields are final and
 * set once in the constructor.
 */
package com.ralrevio.connector.pages.shimano;

import android.support.annotation.NonNull;

import com.dsi.ant.message.MessageUtils;

public class ShimanoGearShiftingAdjustmentPage extends ShimanoDataPage {

    /**
     * Each field is one byte, and each offset is the previous offset plus its size: switch 1,
     * front 2, rear 3, front max 4, rear max 5, front min 6, rear min 7. Byte 0 is not read here,
     * and changing any one size shifts every later offset.
     */
    protected static final int OFFSET_SWITCH_STATE = 1;
    protected static final int SIZE_SWITCH_STATE = 1;

    protected static final int OFFSET_FRONT_ADJUSTMENT = OFFSET_SWITCH_STATE + SIZE_SWITCH_STATE;
    protected static final int SIZE_FRONT_ADJUSTMENT = 1;

    protected static final int OFFSET_REAR_ADJUSTMENT = OFFSET_FRONT_ADJUSTMENT + SIZE_FRONT_ADJUSTMENT;
    protected static final int SIZE_REAR_ADJUSTMENT = 1;

    protected static final int OFFSET_FRONT_MAX_ADJUSTMENT = OFFSET_REAR_ADJUSTMENT + SIZE_REAR_ADJUSTMENT;
    protected static final int SIZE_FRONT_MAX_ADJUSTMENT = 1;

    protected static final int OFFSET_REAR_MAX_ADJUSTMENT = OFFSET_FRONT_MAX_ADJUSTMENT + SIZE_FRONT_MAX_ADJUSTMENT;
    protected static final int SIZE_REAR_MAX_ADJUSTMENT = 1;

    protected static final int OFFSET_FRONT_MIN_ADJUSTMENT = OFFSET_REAR_MAX_ADJUSTMENT + SIZE_REAR_MAX_ADJUSTMENT;
    protected static final int SIZE_FRONT_MIN_ADJUSTMENT = 1;

    protected static final int OFFSET_REAR_MIN_ADJUSTMENT = OFFSET_FRONT_MIN_ADJUSTMENT + SIZE_FRONT_MIN_ADJUSTMENT;
    protected static final int SIZE_REAR_MIN_ADJUSTMENT = 1;

    private final RemoteSwitchInput remoteSwitch;

    private final ShimanoAdjustment frontAdjustment;

    private final ShimanoAdjustment rearAdjustment;

    /**
     * The payload must hold at least eight bytes, because the last read is at offset 7. Each read
     * returns a long that is narrowed to int, which cannot overflow for a one-byte field.
     */
    public ShimanoGearShiftingAdjustmentPage(byte[] antDataMessagePayload) {
        super(antDataMessagePayload);

        int remoteSwitchInput = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_SWITCH_STATE, SIZE_SWITCH_STATE);

        remoteSwitch = new RemoteSwitchInput(remoteSwitchInput);

        int frontAdjustmentValue = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_FRONT_ADJUSTMENT, SIZE_FRONT_ADJUSTMENT);
        int rearAdjustmentValue = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_REAR_ADJUSTMENT, SIZE_REAR_ADJUSTMENT);

        int frontAdjustmentMax = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_FRONT_MAX_ADJUSTMENT, SIZE_FRONT_MAX_ADJUSTMENT);
        int rearAdjustmentMax = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_REAR_MAX_ADJUSTMENT, SIZE_REAR_MAX_ADJUSTMENT);

        int frontAdjustmentMin = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_FRONT_MIN_ADJUSTMENT, SIZE_FRONT_MIN_ADJUSTMENT);
        int rearAdjustmentMin = (int) MessageUtils.numberFromBytes(antDataMessagePayload, OFFSET_REAR_MIN_ADJUSTMENT, SIZE_REAR_MIN_ADJUSTMENT);

        // Only the current value is tested for the no-adjustment marker. Min and max are read
        // either way and are ignored for a side that has no adjustment.
        boolean noFrontAdjustment = (ShimanoAdjustment.NO_ADJUSTMENT_FUNCTION_VALUE == frontAdjustmentValue);
        boolean noRearAdjustment = (ShimanoAdjustment.NO_ADJUSTMENT_FUNCTION_VALUE == rearAdjustmentValue);

        if (noFrontAdjustment) {
            this.frontAdjustment = null;
        } else {
            // The payload stores max before min, but the constructor takes min before max, so the
            // argument order here differs from the byte order.
            this.frontAdjustment = new ShimanoAdjustment(frontAdjustmentValue, frontAdjustmentMin, frontAdjustmentMax, -127);
        }

        if (noRearAdjustment) {
            this.rearAdjustment = null;
        } else {
            this.rearAdjustment = new ShimanoAdjustment(rearAdjustmentValue, rearAdjustmentMin, rearAdjustmentMax, -127);
        }
    }

    /**
     * Returns null when the page reported no front adjustment; test hasFrontAdjustment first.
     */
    public ShimanoAdjustment getFrontAdjustment() {
        return frontAdjustment;
    }

    /**
     * Returns null when the page reported no rear adjustment; test hasRearAdjustment first.
     */
    public ShimanoAdjustment getRearAdjustment() {
        return rearAdjustment;
    }

    public boolean hasFrontAdjustment() {
        return (frontAdjustment != null);
    }

    public boolean hasRearAdjustment() {
        return (rearAdjustment != null);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Gear Shifting Adjustment Page:");

        sb.append(" Remote Switch Input=");
        sb.append(remoteSwitch);

        // A side without an adjustment is left out of the text rather than printed as null.
        if (hasFrontAdjustment()) {
            sb.append(" Front Adjustment=");
            sb.append(frontAdjustment);
        }

        if (hasRearAdjustment()) {
            sb.append(" Rear Adjustment=");
            sb.append(rearAdjustment);
        }

        return sb.toString();
    }

    @NonNull
    @Override
    public Type getPageType() {
        return Type.GEAR_SHIFTING_ADJUSTMENT;
    }

}

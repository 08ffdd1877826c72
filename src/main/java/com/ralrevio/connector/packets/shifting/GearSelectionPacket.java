/*
 * Immutable packet holding the front and rear gear status, either of which may be null when it was
 * not supplied. hasGearStatus and getStatus pick one of the two fields by GearType, and toString
 * prints both.
 */
package com.ralrevio.connector.packets.shifting;

import android.support.annotation.Nullable;

import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.packets.Packet;

/**
 * Gear selection data packet holding the front and rear gear status.
 */
public class GearSelectionPacket extends Packet {

    /**
     * Null means no front status was supplied. hasGearStatus(FRONT) reports exactly this.
     */
    @Nullable
    private final GearSelection.GearStatus frontStatus;

    @Nullable
    private final GearSelection.GearStatus rearStatus;

    public GearSelectionPacket(@Nullable GearSelection.GearStatus gearStatusFront,
            @Nullable GearSelection.GearStatus gearStatusRear) {
        super(Type.GearSelectionPacket);
        this.frontStatus = gearStatusFront;
        this.rearStatus = gearStatusRear;
    }

    /**
     * True only when the status for the chosen side was supplied as non-null. A GearType other
     * than FRONT or REAR reaches the default branch and throws AssertionError instead of returning
     * false.
     */
    public boolean hasGearStatus(GearSelection.GearType gearType) {
        switch (gearType) {
            case FRONT:
                return frontStatus != null;
            case REAR:
                return rearStatus != null;
            default:
                throw new AssertionError(gearType.name());
        }
    }

    /**
     * Returns null exactly when hasGearStatus would return false for the same gearType, so callers
     * can test either way.
     */
    @Nullable
    public GearSelection.GearStatus getStatus(GearSelection.GearType gearType) {
        switch (gearType) {
            case FRONT:
                return frontStatus;
            case REAR:
                return rearStatus;
            default:
                throw new AssertionError(gearType.name());
        }
    }

    @Override
    public String toString() {
        return "GearSelectionPacket{" +
                "front=" + frontStatus +
                ", rear=" + rearStatus +
                '}';
    }

}

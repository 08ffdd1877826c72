/*
 * Holds one muscle oxygen reading as two values, total hemoglobin concentration and saturated
 * hemoglobin percent, each paired with the measurement state reported for it. All fields are set
 * in the constructor and never change afterwards. equals and hashCode compare all four fields on
 * top of whatever the Packet base compares.
 */
package com.ralrevio.connector.packets.muscleoxygen;

import com.ralrevio.connector.capabilities.OpticalMeasurementState;
import com.ralrevio.connector.packets.Packet;

public class MuscleOxygenPacket extends Packet {

    final private OpticalMeasurementState mTotalHemoglobinConcentrationReadingState;
    final private double mTotalHemoglobinConcentration;
    final private OpticalMeasurementState mSaturatedHemoglobinPercentReadingState;
    final private double mSaturatedHemoglobinPercent;

    /**
     * Both Double arguments are unboxed into primitive fields, so passing null for either throws a
     * NullPointerException.
     */
    public MuscleOxygenPacket(OpticalMeasurementState totalHemoglobinConcentrationReadingState,
                              Double totalHemoglobinConcentration,
                              OpticalMeasurementState saturatedHemoglobinPercentReadingState,
                              Double saturatedHemoglobinPercent) {
        super(Type.MuscleOxygenPacket);

        mTotalHemoglobinConcentrationReadingState = totalHemoglobinConcentrationReadingState;
        mTotalHemoglobinConcentration = totalHemoglobinConcentration;
        mSaturatedHemoglobinPercentReadingState = saturatedHemoglobinPercentReadingState;
        mSaturatedHemoglobinPercent = saturatedHemoglobinPercent;
    }

    public OpticalMeasurementState getTotalHemoglobinConcentrationReadingState() {
        return mTotalHemoglobinConcentrationReadingState;
    }

    public OpticalMeasurementState getSaturatedHemoglobinPercentReadingState() {
        return mSaturatedHemoglobinPercentReadingState;
    }

    public double getTotalHemoglobinConcentration() {
        return mTotalHemoglobinConcentration;
    }

    public double getSaturatedHemoglobinPercent() {
        return mSaturatedHemoglobinPercent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // MuscleOxygenPacket.
        if (o == null || getClass() != o.getClass()) return false;

        MuscleOxygenPacket that = (MuscleOxygenPacket) o;

        // The Packet part, as defined by Packet.equals, must match before the fields here are
        // compared.
        if (!super.equals(o)) return false;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0, which matches the
        // doubleToLongBits hashing below.
        if (Double.compare(that.mTotalHemoglobinConcentration, mTotalHemoglobinConcentration) != 0)
            return false;
        if (Double.compare(that.mSaturatedHemoglobinPercent, mSaturatedHemoglobinPercent) != 0)
            return false;
        // Enum constants are single instances, so comparing by reference is enough.
        if (mTotalHemoglobinConcentrationReadingState != that.mTotalHemoglobinConcentrationReadingState)
            return false;
        return mSaturatedHemoglobinPercentReadingState == that.mSaturatedHemoglobinPercentReadingState;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Both reading states must be non-null here, because hashCode is called on them directly.
        result = 31 * result + mTotalHemoglobinConcentrationReadingState.hashCode();
        long temp;
        temp = Double.doubleToLongBits(mTotalHemoglobinConcentration);
        // Folds the 64-bit pattern of the double into 32 bits by XOR of its high and low halves,
        // the same way Double.hashCode does.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + mSaturatedHemoglobinPercentReadingState.hashCode();
        temp = Double.doubleToLongBits(mSaturatedHemoglobinPercent);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MuscleOxygenPacket{" +
                "mTotalHemoglobinConcentrationReadingState=" + mTotalHemoglobinConcentrationReadingState +
                ", mTotalHemoglobinConcentration=" + mTotalHemoglobinConcentration +
                ", mSaturatedHemoglobinPercentReadingState=" + mSaturatedHemoglobinPercentReadingState +
                ", mSaturatedHemoglobinPercent=" + mSaturatedHemoglobinPercent +
                '}';
    }
}

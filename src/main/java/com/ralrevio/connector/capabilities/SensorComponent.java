/*
 * Identifies one component of a sensor by pairing a ComponentType with a number, held as an
 * unchangeable value. equals and hashCode are both derived from the same two fields, so two
 * instances with equal type and number compare equal and hash alike, which lets them serve as map
 * keys or set members. SINGLE_COMPONENT_SYSTEM is the shared instance for type SYSTEM with number
 * 0.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;

public class SensorComponent {

    public static final SensorComponent SINGLE_COMPONENT_SYSTEM = new SensorComponent(ComponentType.SYSTEM, 0);

    public enum ComponentType {
        UNKNOWN,
        SYSTEM,
        FRONT_DERAILLEUR,
        REAR_DERAILLEUR,
        LEFT_SHIFTER,
        RIGHT_SHIFTER,

        EXTENSION_SHIFTER_ONE,
            LEFT_EXTENSION_SHIFTER_ONE,
            RIGHT_EXTENSION_SHIFTER_ONE,

        EXTENSION_SHIFTER_TWO,
            LEFT_EXTENSION_SHIFTER_TWO,
            RIGHT_EXTENSION_SHIFTER_TWO,
                
        RIGHT_PEDAL,
        LEFT_PEDAL
    }

    @NonNull private final ComponentType mComponentType;

    private final int mComponentNumber;

    public SensorComponent(@NonNull ComponentType componentType, int componentNumber) {
        this.mComponentType = componentType;
        this.mComponentNumber = componentNumber;
    }

    @NonNull
    public ComponentType getComponentType() {
        return mComponentType;
    }

    public int getComponentNumber() {
        return mComponentNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain SensorComponent, even when both fields match.
        if (o == null || getClass() != o.getClass()) return false;

        SensorComponent that = (SensorComponent) o;

        if (mComponentNumber != that.mComponentNumber) return false;
        return mComponentType == that.mComponentType;

    }

    @Override
    public int hashCode() {
        int result = mComponentType.hashCode();
        // For example, if the type hashes to h and the number is 2, the result is 31 * h + 2.
        result = 31 * result + mComponentNumber;
        return result;
    }

    @Override
    public String toString() {
        return "SensorComponent{" +
                "mComponentType=" + mComponentType +
                ", mComponentNumber=" + mComponentNumber +
                '}';
    }
}

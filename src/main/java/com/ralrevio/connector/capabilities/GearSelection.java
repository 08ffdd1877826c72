/*
 * Declares the gear-selection capability. GearType names the front and rear gear hubs with integer
 * codes, and GearStatus records the selected gear index and the gear count for one hub. Data
 * answers whether a status exists for a hub and returns it. Listeners receive Data objects, and
 * getGearSelectionData returns one on request.
 */
package com.ralrevio.connector.capabilities;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

public interface GearSelection extends Capability {

    public enum GearType {
        /**
         * Codes 0 and 1 equal the ordinals.
         */
        FRONT    (0), // Front gear hub
        REAR     (1); // Rear gear hub

        /** cached values() */
        @NonNull
        public static final GearType[] VALUES = values();

        // ------------------------------------------------------------------------------------------

        private final int code;

        GearType(int code) {this.code = code;}

        public int getCode() {
            return code;
        }

        @Nullable
        public static GearType fromCode(int code) {
            // fromCode(1) returns REAR; any code other than 0 or 1, such as 2, returns null.
            return gearsByCode.get(code);
        }

        // ------------------------------------------------------------------------------------------

        @NonNull
        private static SparseArray<GearType> gearsByCode = new SparseArray<>();

        /**
         * Cache to enforce unique codes
         */
        static {
            // Runs after VALUES and gearsByCode are set up, because static initialisers follow
            // source order; a repeated code throws AssertionError while the class loads.
            for (GearType value : VALUES) {
                if (gearsByCode.indexOfKey(value.getCode()) >= 0) {
                    throw new AssertionError("Non unique code " + value.getCode());
                } else {
                    gearsByCode.put(value.getCode(), value);
                }
            }
        }

        // ------------------------------------------------------------------------------------------
        
        public boolean isFront() {
            return this == FRONT;
        }
    }

    public class GearStatus {
        @NonNull
        private final GearType gearType;
        
        /**
         * The current selected gear
         */
        private final int gearIndex;

        /**
         * The number of gears available
         */
        private final int gearCount;

        /**
         * Stores the values as given with no range check, so an index outside 0 to gearCount is
         * kept unchanged.
         */
        public GearStatus(@NonNull GearType gearType, int gearIndex, int gearCount) {
            this.gearType = gearType;
            this.gearCount = gearCount;
            this.gearIndex = gearIndex;
        }

        public int getGearCount() {
            return gearCount;
        }

        public int getGearIndex() {
            return gearIndex;
        }

        // ------------------------------------------------------------------------------------------

        @Override
        public int hashCode() {
            // Built from the same two fields that equals compares, so equal objects have equal
            // hashes; a count of 11 and an index of 3 give 11 * 31 + 3 = 344.
            return gearCount * 31 + gearIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Because of the getClass comparison, an instance of a subclass never equals a plain
            // GearStatus.
            if (o == null || getClass() != o.getClass()) return false;

            GearStatus that = (GearStatus) o;

            // gearType is not compared, so a FRONT status at index 2 of 3 equals a REAR status at
            // index 2 of 3.
            if (gearCount != that.gearCount) return false;
            if (gearIndex != that.gearIndex) return false;

            return true;
        }

        @NonNull
        public GearType getGearType() {
            return gearType;
        }

        @Override
        public String toString() {
            // Leaves out the gear type and produces, for example, GearStatus [count=11 current=3].
            return "GearStatus [count=" + gearCount + " current=" + gearIndex + "]";
        }
    }

    // ------------------------------------------------------------------------------------------

    public interface Data extends Capability.Data {
        
        /**
         * @return True if a GearStatus is available for the specified gearType.
         */
        boolean hasGearStatus(@NonNull GearType gearType);
        
        /**
         * @param gearType Gear type of interest
         * @return the GearStatus for the specified gearType or null if not available
         */
        @Nullable
        GearStatus getStatus(@NonNull GearType gearType);
        
    }

    // ------------------------------------------------------------------------------------------

    public interface Listener {

        void onGearSelectionData(GearSelection.Data data);

    }

    // ------------------------------------------------------------------------------------------

    void addListener(GearSelection.Listener listener);

    /**
     * Takes the same listener object that was registered through addListener.
     */
    void removeListener(GearSelection.Listener listener);

    // ------------------------------------------------------------------------------------------

    GearSelection.Data getGearSelectionData();

}

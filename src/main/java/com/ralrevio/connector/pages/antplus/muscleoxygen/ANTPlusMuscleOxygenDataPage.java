/*
 * Abstract base for muscle oxygen pages, together with the lookup from the first payload byte to a
 * page type and the factory that builds the matching subclass. Factory.create reads B0, maps it
 * through Type.fromPageNumber and constructs a measurement page for 0x01. Commands pages and
 * unknown numbers yield null, the latter with a logged warning.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base class of one of the types of data pages specific to the Muscle Oxygen profile.
 */
public abstract class ANTPlusMuscleOxygenDataPage extends ANTDataPage {

    /**
     * Instantiates a new data page given the data payload.
     *
     * @param antDataMessagePayload the ANT data payload
     */
    protected ANTPlusMuscleOxygenDataPage(@NonNull byte[] antDataMessagePayload) {
        super(antDataMessagePayload);
    }

    /**
     * Returns the {@link Type} of this data page.
     */
    @NonNull
    public abstract Type getPageType();

    public enum Type {

        // @formatter:off
        MUSCLE_OXYGEN_DATA (0x01),
        COMMANDS           (0x10),
        UNKNOWN            (0xFF),

        /**
         * This lone semicolon ends the constant list, which makes the trailing comma after UNKNOWN
         * legal.
         */
        ;
        // @formatter:on

        @NonNull
        private static final Type[] ALL_TYPES = Type.values();

        private final int pageNumber;

        private Type(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        private boolean matchesPageNumber(int byteValue) {
            return byteValue == pageNumber;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        @NonNull
        public static Type fromPageNumber(int byteValue) {
            // Starts at UNKNOWN, so an unmatched number returns UNKNOWN and never null; the first
            // matching constant wins.
            Type type = UNKNOWN;
            for (Type possible : ALL_TYPES) {
                if (possible.matchesPageNumber(byteValue)) {
                    type = possible;
                    break;
                }
            }
            return type;
        }
    }

    public static class Factory {

        private static final Logger LOG = new Logger("ANTPlusMuscleOxygenDataPageFactory");

        @Nullable
        public static ANTPlusMuscleOxygenDataPage create(@NonNull byte[] antDataMessagePayload) {
            ANTPlusMuscleOxygenDataPage page = null;

            // The byte is sign-extended, so 0xFF arrives as -1 and 0x81 as -127; neither matches a
            // page number, so both resolve to UNKNOWN through the default. An empty array throws
            // ArrayIndexOutOfBoundsException here.
            int notANatural = antDataMessagePayload[0];
            Type type = Type.fromPageNumber(notANatural);

            switch (type) {
                case MUSCLE_OXYGEN_DATA:
                    page = new ANTPlusMuscleOxygenMeasurementDataPage(antDataMessagePayload);
                    break;

                case COMMANDS:
                    // Received commands pages are not turned into objects, so create returns null
                    // for them.
                    break;

                case UNKNOWN:
                    LOG.w("Received unknown data page: "+notANatural);
                    break;

                default:
                    // Reached only for a Type constant that has no case here; page stays null.
                    Logger.assert_(type);
            }
            return page;
        }
    }
}

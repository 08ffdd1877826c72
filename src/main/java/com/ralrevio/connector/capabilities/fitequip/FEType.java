package com.ralrevio.connector.capabilities.fitequip;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.ralrevio.connector.capabilities.Capability;

/**
 * Capability reporting the model of fitness equipment that is connected.
 */
public interface FEType extends Capability {

    /**
     * Model code (enum)
     */
    enum FETypeModelCode {

        UNKNOWN(0),
        TREADMILL(1),
        BIKE(2),
        STEPPER(3),
        STEP_MILL(4),
        CROSS_TRAINER_ELLIPTICAL(5),
        TOTAL_BODY_TRAINER(6),
        TREAD_CLIMBER(7),
        ROWER(8),
        BIKE_RECUMBENT(144),

        ;

        /**
         * Cached values() array; it is private, so no caller can alter it.
         */
        @NonNull
        private final static FETypeModelCode[] allValues = FETypeModelCode.values();

        @NonNull
        private static SparseArray<FETypeModelCode> codeToModel = new SparseArray<>();

        static {
            for (FETypeModelCode code : allValues) {
                // If a code were repeated, the later constant would overwrite the earlier one
                // here.
                codeToModel.put(code.code, code);
            }
        }

        private final int code;

        FETypeModelCode(int code) {
            this.code = code;
        }

        /**
         * @return an integer representation in integer format.
         */
        public int getCode() {
            return code;
        }

        /**
         * Never returns null: unmapped codes such as 9 or 143 become UNKNOWN. BIKE_RECUMBENT at
         * 144 is the only code above 8.
         */
        public static FETypeModelCode fromCode(int code) {
            FETypeModelCode ret = codeToModel.get(code);
            return ret == null ? UNKNOWN : ret;
        }

    }

    /**
     * Command response data listener
     */
    interface Listener {
        /**
         * The Data parameter carries no null annotation.
         */
        void onFETypeData(Data data);
    }

    /**
     * Command response data
     */
    interface Data extends Capability.Data {
        /**
         * @return the model code
         */
        FETypeModelCode getFEModelCode();

        /**
         * @return a String containing the Data object's fields
         */
        @Override
        String toString();
    }

    /**
     * Sends a Read FE Type request
     *
     * @return if Command was successfully sent (does not guarantee request was successfully sent).
     */
    boolean sendReadFEType();

    /**
     * Add a listener.
     *
     * @param listener the listener to add.
     */
    void addListener(Listener listener);

    /**
     * Remove a listener.
     *
     * @param listener the listener to remove.
     */
    void removeListener(Listener listener);

    /**
     * @return the Data object containing the most recent sensor notification.
     */
    Data getFETypeData();

}

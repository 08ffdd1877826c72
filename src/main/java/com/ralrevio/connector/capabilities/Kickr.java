package com.ralrevio.connector.capabilities;

import android.util.SparseArray;

/**
 * Kickr capability.
 */
public interface Kickr {

    /**
     * Integer.MIN_VALUE, the lowest int, marks an int value as unknown.
     */
    static final int KICKR_UNKNOWN_INT = Integer.MIN_VALUE;

    /**
     * Constants are declared alphabetically, not by code, so ordinal() does not match getCode().
     * For example, ERG has ordinal 0 but code 2; always use getCode() for the value sent to the
     * sensor.
     */
    enum BikeTrainerMode { // Corresponds to the sensors modes
        ERG(2),
        FTP(5),
        NONE(0),
        RESISTANCE(4),
        SIM(3),
        STANDARD(1),
        ;

        /**
         * Cached copy of values(), which would build a new array on every call. The array is
         * public and shared, so writing into it changes it for every caller.
         */
        public static final BikeTrainerMode[] VALUES = BikeTrainerMode.values();

        /**
         * Maps each code back to its mode; filled once by the static block below.
         */
        private static SparseArray<BikeTrainerMode> codeToMode = new SparseArray<>();

        static {
            for (BikeTrainerMode mode : VALUES) {
                // Fails class initialisation if two modes share a code, since a later put would
                // otherwise replace the earlier mapping without notice.
                if (codeToMode.indexOfKey(mode.code) >= 0)
                    throw new AssertionError("Non unique code " + mode.code);
                codeToMode.put(mode.code, mode);
            }
        }

        private final int code;

        BikeTrainerMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Returns null for a code with no mode, such as 6 or any negative value, because
         * SparseArray.get gives null for absent keys.
         */
        public static BikeTrainerMode fromCode(int code) {
            return codeToMode.get(code);
        }

        public boolean isErg() {
            return this == ERG;
        }

        public boolean isStd() {
            return this == STANDARD;
        }

        public boolean isRes() {
            return this == RESISTANCE;
        }

    }

    /**
     * Each callback reports the outcome of the matching send call; bSuccess false means that
     * request did not succeed.
     */
    interface Listener {

        void onGetBikeTrainerModeResponse(boolean bSuccess, BikeTrainerMode mode);

        void onSetBikeTrainerModeResponse(boolean bSuccess, BikeTrainerMode mode);

        void onSetSimModeRollingResistanceResponse(boolean bSuccess);

        void onSetSimModeWindResistanceResponse(boolean bSuccess);

        void onSetSimModeGradeResponse(boolean bSuccess);

        void onSetSimModeWindSpeedResponse(boolean bSuccess);

        void onSetWheelCircumferenceResponse(boolean bSuccess);

    }

    /**
     * Send a request to get the Bike Trainer Mode
     * @return true if the command was successfully sent
     */
    boolean sendGetBikeTrainerMode();

    /**
     * Send a request to set the Resistance Mode for the Kickr
     * @param resistance drag resistance value for the kickr
     * @return true if the command was successfully sent
     */
    boolean sendSetResistanceMode(final float resistance);

    /**
     * Send a request to set the Standard Trainer Mode for the Kickr
     * @param mph speed for the Trainer Mode
     * @return true if the command was successfully sent
     */
    boolean sendSetStandardMode(final int mph);

    /**
     * Send a request to set the Erg Mode for the Kickr
     * @param watts erg power for the Trainer Mode
     * @return true if the command was successfully sent
     */
    boolean sendSetErgMode(final int watts);

    /**
     * Send a request to set the Sim Mode for the Kickr
     * @param grade Sim Mode grade
     * @param crr Sim Mode rolling friction coefficient
     * @param cw Sim Mode wind coefficient
     * @return true if the command was successfully sent
     */
    boolean sendSetSimMode(final float grade, final float crr, final float cw);

    /**
     * Send a request to set the Sim Mode grade for the Kickr
     * @param grade Sim Mode grade
     * @return true if the command was successfully sent
     */
    boolean sendSetSimModeGrade(final float grade);

    /**
     * Send a request to set the Sim Mode rolling coefficient for the Kickr
     * @param crr Sim Mode rolling coefficient
     * @return true if the command was successfully sent
     */
    boolean sendSetSimModeRollingResistance(final float crr);

    /**
     * Send a request to set the Sim Mode wind resistance for the Kickr
     * @param cw Sim Mode wind resistance
     * @return true if the command was successfully sent
     */
    boolean sendSetSimModeWindResistance(final float cw);

    /**
     * Send a request to set the Sim Mode wind speed
     * @param windSpeed required wind speed
     * @return true if the command was successfully sent
     */
    boolean sendSetSimModeWindSpeed(final float windSpeed);

    /**
     * Send a request to set the Wheel Circumference
     * @param wheelCircumference required wheel circumference parameter
     * @return true if the command was successfully sent
     */
    boolean sendSetWheelCircumference(final float wheelCircumference);

    /**
     * @return the wheel circumference parameter
     */
    float getWheelCircumference();

    /**
     * @return the Bike Trainer Mode
     */
    BikeTrainerMode getBikeTrainerMode();

    /**
     * @return the sim mode rolling resistance coefficient
     */
    float getSimModeRollingResistanceCoefficient();

    /**
     * @return the sim mode wind resistance coefficient
     */
    float getSimModeWindResistanceCoefficient();

    /**
     * @return the sim mode wind speed
     */
    float getSimModeWindSpeed();

    /**
     * @return the sim mode simulated grade
     */
    float getSimModeGrade();

    /**
     * @return the current standard mode speed
     */
    int getStandardModeLevel();

    /**
     * @return the current sim mode rider weight
     */
    float getSimModeWeight();

    /**
     * @return the current erg mode power
     */
    int getErgModePower();

    /**
     * @return the current bike trainer resistance level
     */
    float getResistanceModeResistance();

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
}

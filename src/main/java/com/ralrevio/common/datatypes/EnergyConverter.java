package com.ralrevio.common.datatypes;

/**
 * The {@link EnergyConverter} converts between different types and units of energy.
 */
@SuppressWarnings("unused")
public class EnergyConverter {

    /**
     * The fraction of metabolic energy that becomes mechanical work. Metabolic to mechanical
     * multiplies by it, and the reverse divides.
     */
    public static final double BODY_EFFICIENCY = 0.24;

    /**
     * @return mechanical joules from calories.
     */
    public static double Cal_to_mechJoules(double Cal) {
        // For example, 1 Cal is 4184 metabolic J, which gives 1004.16 mechanical J.
        return metabolicJoules_to_mechJoules(Cal_to_metabolicJoules(Cal));
    }

    /**
     * @return metabolic joules from calories.
     */
    public static double Cal_to_metabolicJoules(double Cal) {
        // Cal here is the food calorie (kilocalorie) of 4184 J. For example, 1 Cal gives 4184
        // metabolic J.
        return Cal * 4184.0;
    }

    /**
     * @return calories from mechanical joules.
     */
    public static double mechJoules_to_Cal(double mJ) {
        return metabolicJoules_to_Cal(mechJoules_to_metabolicJoules(mJ));
    }

    /**
     * @return metabolic joules from mechanical joules.
     */
    public static double mechJoules_to_metabolicJoules(double mJ) {
        return mJ / BODY_EFFICIENCY;
    }

    /**
     * @return calories per hour from mechanical watts.
     */
    public static double mechWatts_to_CalPerHr(double watts) {
        // For example, 100 mechanical W is about 416.67 metabolic W. That is 1,500,000 J per hour,
        // about 358.5 Cal/hr.
        return metabolicWatts_to_CalPerHr(mechWatts_to_metabolicWatts(watts));
    }

    /**
     * @return kj per hr from mechanical watts.
     */
    public static double mechWatts_to_metabolicKjoulesPerHr(double watts) {
        return Power.watts_to_kjPerHr(mechWatts_to_metabolicWatts(watts));
    }

    /**
     * @return metabolic watts from mechanical watts.
     */
    public static double mechWatts_to_metabolicWatts(double watts) {
        return watts / BODY_EFFICIENCY;
    }

    /**
     * @return calories from metabolic joules.
     */
    public static double metabolicJoules_to_Cal(double mJ) {
        return mJ / 4184.0;
    }

    /**
     * @return mechanical joules from metabolic joules.
     */
    public static double metabolicJoules_to_mechJoules(double mJ) {
        return mJ * BODY_EFFICIENCY;
    }

    /**
     * @return kilocalories per hour.
     */
    public static double metabolicWatts_to_CalPerHr(double watts) {
        return metabolicJoules_to_Cal(metabolicWatts_to_metabolicJoulesPerHr(watts));
    }

    /**
     * @return mechanical watts from metabolic watts.
     */
    public static double metabolicWatts_to_mechWatts(double watts) {
        return watts * BODY_EFFICIENCY;
    }

    /**
     * @return metabolic joules per hour.
     */
    public static double metabolicWatts_to_metabolicJoulesPerHr(double watts) {
        // One watt sustained for an hour is 3600 J.
        return watts * 3600.0;
    }

}

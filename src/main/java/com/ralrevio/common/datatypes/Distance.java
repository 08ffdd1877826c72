package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Simple representation of a distance.
 * <p>
 * This class is immutable.
 */
@SuppressWarnings("unused")
public class Distance implements Comparable<Distance> {

    public static final Distance ZERO = Distance.fromMeters(0);
    /**
     * The "##.#" to "##.###" patterns drop trailing zeros. The fixed "#.00" pattern always shows
     * two decimals.
     */
    private final static DecimalFormat oneDecimalFormat = new DecimalFormat("##.#");
    private final static DecimalFormat twoDecimalFormat = new DecimalFormat("##.##");
    private final static DecimalFormat fixedTwoDecimalFormat = new DecimalFormat("#.00");
    private final static DecimalFormat threeDecimalFormat = new DecimalFormat("##.###");
    private final double meters;

    private Distance(double aMeters) {
        meters = aMeters;
    }

    @NonNull
    public Distance add(@NonNull Distance offset) {
        // No clamping is applied, so the result can be negative or infinite.
        return Distance.fromMeters(meters + offset.meters);
    }

    public double asCentimeters() {
        return Distance.m_to_cm(meters);
    }

    public double asCm() {
        return Distance.m_to_cm(meters);
    }

    public double asDecameters() {
        return meters / 10.0;
    }

    public double asFeet() {
        return Distance.m_to_ft(meters);
    }

    public double asFt() {
        return Distance.m_to_ft(meters);
    }

    public double asIn() {
        return Distance.m_to_in(meters);
    }

    public double asInches() {
        return Distance.m_to_in(meters);
    }

    public double asKilometers() {
        return Distance.m_to_km(meters);
    }

    public double asKm() {
        return Distance.m_to_km(meters);
    }

    public double asM() {
        return meters;
    }

    /**
     * @return the value of this Distance in meters
     */
    public double asMeters() {
        return meters;
    }

    public double asMi() {
        return Distance.m_to_mi(meters);
    }

    public double asMiles() {
        return Distance.m_to_mi(meters);
    }

    public double asMillimeters() {
        return Distance.m_to_mm(meters);
    }

    public double asMm() {
        return Distance.m_to_mm(meters);
    }

    /**
     * Compares this Distance with the specified Distance on the basis of the length value.
     */
    @Override
    public int compareTo(Distance another) {
        // Double.compare orders -0.0 before 0.0 and NaN after everything, which matches equals. A
        // null argument throws NullPointerException.
        return Double.compare(meters, another.meters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            Distance other = (Distance) obj;
            // Compares bit patterns to stay consistent with hashCode and compareTo.
            return (Double.doubleToLongBits(meters) == Double.doubleToLongBits(other.meters));
        }
    }

    /**
     * @param formatIn a String meant to contain format tags, for example [M0], [KM2], etc.
     *                 Any format tags in the String are replaced with formatted values of this Distance.
     *                 See documentation of {@link Distance#formatMeters(Distance, String)}.
     * @return the formatIn parameter with any embedded format tags replaced with formatted values of this Distance.
     * See documentation of {@link Distance#formatMeters(Distance, String)}.
     */
    public String format(String formatIn) {
        return Distance.formatMeters(this, formatIn);
    }

    /**
     * @param formatAboveKm to be used when this Distance is >= 1km
     * @param formatBelowKm to be used when this Distance is < 1km
     * @return a formatted String based on the value of this Distance.
     */
    public String formatKm(String formatAboveKm, String formatBelowKm) {
        // Exactly 1000 m uses formatAboveKm.
        boolean aboveKm = (meters >= 1000);
        return aboveKm ? Distance.formatMeters(this, formatAboveKm) : Distance.formatMeters(this, formatBelowKm);
    }

    /**
     * @param formatAboveMile to be used when this Distance is >= 1mile
     * @param formatBelowMile to be used when this Distance is < 1mile
     * @return a formatted String based on the value of this Distance.
     */
    public String formatMile(String formatAboveMile, String formatBelowMile) {
        // 1 mile is 1609.344 m, and exactly that length uses formatAboveMile.
        boolean aboveMile = (meters >= Distance.mi_to_m(1));
        return aboveMile ? Distance.formatMeters(this, formatAboveMile) : Distance.formatMeters(this, formatBelowMile);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;

        temp = Double.doubleToLongBits(meters);
        result = (prime * result) + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isPositive() {
        return (meters > 0.0);
    }

    @NonNull
    public Distance subtract(@NonNull Distance subtrahend) {
        // The result is negative when subtrahend is longer than this distance.
        return Distance.fromMeters(meters - subtrahend.meters);
    }

    @Override
    public String toString() {
        synchronized (Distance.class) {
            return fixedTwoDecimalFormat.format(meters) + " meters";
        }
    }

    public static double cm_to_in(double cm) {
        return cm / 2.54;
    }

    public static double cm_to_m(double cm) {
        return cm / 100.0;
    }

    @Deprecated
    public static double convertCentimetersToInches(double cm) {
        return cm / 2.54;
    }

    @Deprecated
    public static double convertCentimetersToMeters(double cm) {
        return cm / 100.0;
    }

    @Deprecated
    public static double convertInchesToCentimeters(double in) {
        return in * 2.54;
    }

    @Deprecated
    public static double convertInchesToMeters(double in) {
        return Distance.in_to_m(in);
    }

    @Deprecated
    public static double convertKilometersToMeters(double km) {
        return km * 1000;
    }

    @Deprecated
    public static double convertMetersToCentimeters(double m) {
        return m * 100.0;
    }

    @Deprecated
    public static double convertMetersToFeet(double m) {
        return m * 3.2808399;
    }

    @Deprecated
    public static double convertMetersToInches(double m) {
        return Distance.cm_to_in(m * 100.0);
    }

    @Deprecated
    public static double convertMetersToKilometers(double m) {
        return m / 1000;
    }

    @Deprecated
    public static double convertMetersToMiles(double m) {
        return m / 1609.344;
    }

    @Deprecated
    public static double convertMetersToMillimeters(double m) {
        return m * 1000;
    }

    @Deprecated
    public static double convertMilesToMeters(double miles) {
        return miles * 1609.344;
    }

    @Deprecated
    public static double convertMillimetersToMeters(double mm) {
        return mm / 1000;
    }

    @Deprecated
    public static double convertsInchesToCentimeter(double in) {
        return in * 2.54;
    }

    public static double in_to_cm(double in) {
        return in * 2.54;
    }

    /**
     * For example, 1 in gives 2.54 cm, which is 0.0254 m.
     */
    public static double in_to_m(double in) {
        return Distance.in_to_cm(in) / 100.0;
    }

    public static double km_to_m(double km) {
        return km * 1000.0;
    }

    public static double m_to_cm(double m) {
        return m * 100.0;
    }

    /**
     * 3.2808399 feet per meter is 1 / 0.3048, rounded.
     */
    public static double m_to_ft(double m) {
        return m * 3.2808399;
    }

    /**
     * Goes through centimeters. For example, 1 m gives 100 cm, which is about 39.37 in.
     */
    public static double m_to_in(double m) {
        return Distance.cm_to_in(m * 100.0);
    }

    public static double m_to_km(double m) {
        return m / 1000.0;
    }

    /**
     * Uses the international mile of 1609.344 m. For example, 5000 m is about 3.107 mi.
     */
    public static double m_to_mi(double m) {
        return m / 1609.344;
    }

    public static double m_to_mm(double m) {
        return m * 1000.0;
    }

    public static double mi_to_m(double mi) {
        return mi * 1609.344;
    }

    public static double mm_to_m(double mm) {
        return mm / 1000.0;
    }

    /**
     * @param distance the Distance to be formatted.
     * @param format   a String meant to contain format tags, for example [M0], [KM2], etc.
     *                 Any format tags in the String are replaced with formatted values of the distance parameter.
     *                 The digit in a tag indicates the number of places past the period: <br>
     *                 <p>
     *                 0 means no decimal places will be shown, but it will have at least 1 digit before the period <br>
     *                 1 means 1 decimal place will be shown <br>
     *                 2 means 2 decimal places will be shown <br>
     *                 <p>
     *                 Note for 1 and 2, formatting is fixed decimal place so you will always see that exact number of digits.
     *                 For example, the value 10 will be shown as 10.0 for 1 and 10.00 for 2
     *                 <p>
     *                 <p>
     *                 Tags ending in "-" ([M1-], [KM2-], [MI3-], etc.) show up to 1, 2 or 3 decimal places.
     *                 Formatting is floating decimal place so trailing zeros are dropped.
     *                 For example, the value 10 will be shown as 10 and the value 10.1 as 10.1 even when using 3
     *                 <p>
     *                 <p>
     *                 [M0]  = distance in meters to 0 decimal places (ex 123m)
     *                 [M1]  = distance in meters to 1 decimal place (ex 456.1m)
     *                 [M2]  = distance in meters to 2 decimal place (ex 789.12m)
     *                 <p>
     *                 [KM0] = distance in kilometers to 0 decimal places (ex 12km)
     *                 [KM1] = distance in kilometers to 1 decimal place (ex 34.5km)
     *                 [KM2] = distance in kilometers to 2 decimal place (ex 56.78km)
     *                 <p>
     *                 [MI0] = distance in miles to 0 decimal places (ex 1mi)
     *                 [MI1] = distance in miles to 1 decimal place (ex 2.3mi)
     *                 [MI2] = distance in miles to 2 decimal place (ex 4.56mi)
     *                 <p>
     *                 [FT0] = distance in feet to 0 decimal places (ex 1ft)
     *                 [FT1] = distance in feet to 1 decimal place (ex 2.3ft)
     *                 [FT2] = distance in feet to 2 decimal place (ex 4.56ft)
     * @return the format parameter with any embedded format tags replaced with formatted values of the distance parameter.
     */
    public static synchronized String formatMeters(Distance distance, String format) {
        double meters = distance.asMeters();
        double kilometers = distance.asKilometers();
        double miles = distance.asMiles();
        double feet = distance.asFeet();

        // Each tag includes its closing bracket, so [M1] never matches inside [M1-] and the order
        // of replacements does not matter. Every occurrence of a tag is replaced, and unknown tags
        // are left as they are.
        String formatted = format;
        // The (int) cast truncates, while %.1f rounds. So 999.96 m shows as "999" for [M0] but
        // "1000.0" for [M1].
        formatted = formatted.replace("[M0]", String.format(Locale.US, "%d", (int) (meters)));
        formatted = formatted.replace("[M1]", String.format(Locale.US, "%.1f", meters));
        formatted = formatted.replace("[M2]", String.format(Locale.US, "%.2f", meters));

        formatted = formatted.replace("[KM0]", String.format(Locale.US, "%d", (int) kilometers));
        formatted = formatted.replace("[KM1]", String.format(Locale.US, "%.1f", kilometers));
        formatted = formatted.replace("[KM2]", String.format(Locale.US, "%.2f", kilometers));

        formatted = formatted.replace("[MI0]", String.format(Locale.US, "%d", (int) miles));
        formatted = formatted.replace("[MI1]", String.format(Locale.US, "%.1f", miles));
        formatted = formatted.replace("[MI2]", String.format(Locale.US, "%.2f", miles));

        formatted = formatted.replace("[FT0]", String.format(Locale.US, "%d", (int) feet));
        formatted = formatted.replace("[FT1]", String.format(Locale.US, "%.1f", feet));
        formatted = formatted.replace("[FT2]", String.format(Locale.US, "%.2f", feet));


        // Unlike the tags above, these DecimalFormat patterns use the default locale, so the
        // decimal separator may be a comma. Trailing zeros are dropped, so 10.10 gives "10.1".
        formatted = formatted.replace("[M1-]", oneDecimalFormat.format(meters));
        formatted = formatted.replace("[M2-]", twoDecimalFormat.format(meters));
        formatted = formatted.replace("[M3-]", threeDecimalFormat.format(meters));

        formatted = formatted.replace("[KM1-]", oneDecimalFormat.format(kilometers));
        formatted = formatted.replace("[KM2-]", twoDecimalFormat.format(kilometers));
        formatted = formatted.replace("[KM3-]", threeDecimalFormat.format(kilometers));

        formatted = formatted.replace("[MI1-]", oneDecimalFormat.format(miles));
        formatted = formatted.replace("[MI2-]", twoDecimalFormat.format(miles));
        formatted = formatted.replace("[MI3-]", threeDecimalFormat.format(miles));

        formatted = formatted.replace("[FT1-]", oneDecimalFormat.format(feet));
        formatted = formatted.replace("[FT2-]", twoDecimalFormat.format(feet));
        formatted = formatted.replace("[FT3-]", threeDecimalFormat.format(feet));

        return formatted;
    }

    /**
     * Create and return a new Distance from a length given in centimeters.
     */
    public static Distance fromCentimeters(double cm) {
        return new Distance(Distance.cm_to_m(cm));
    }

    /**
     * Create and return a new Distance from a length given in centimeters.
     */
    public static Distance fromCm(double cm) {
        return new Distance(Distance.cm_to_m(cm));
    }

    /**
     * Create and return a new Distance from a length given in decameters.
     */
    public static Distance fromDecameters(double decameters) {
        // For example, 2.5 decameters gives 25 m.
        return new Distance(decameters * 10.0);
    }

    /**
     * Create and return a new Distance from a length given in inches.
     */
    public static Distance fromInches(double in) {
        return new Distance(Distance.in_to_m(in));
    }

    /**
     * Create and return a new Distance from a length given in kilometers.
     */
    @NonNull
    public static Distance fromKilometers(double km) {
        return new Distance(Distance.km_to_m(km));
    }

    /**
     * Create and return a new Distance from a length given in kilometers.
     */
    @NonNull
    public static Distance fromKm(int km) {
        // Takes an int, so a fractional kilometer value needs fromKilometers instead.
        return new Distance(Distance.km_to_m(km));
    }

    /**
     * Create and return a new Distance from a length given in meters.
     */
    @NonNull
    public static Distance fromMeters(double m) {
        return new Distance(m);
    }

    /**
     * Create and return a new Distance from a length given in meters.
     */
    public static Distance fromM(double m) {
        return new Distance(m);
    }

    /**
     * Create and return a new Distance from a length given in miles.
     */
    public static Distance fromMiles(double miles) {
        return new Distance(Distance.mi_to_m(miles));
    }

    /**
     * Creates a new Distance with a given length in millimeters.
     * <p>
     * The value is always stored as meters.
     *
     * @return a new Distance based on a given value in millimeters
     */
    @NonNull
    public static Distance fromMillimeters(double mm) {
        return new Distance(Distance.mm_to_m(mm));
    }

    /**
     * Create and return a new Distance from a length given in millimeters.
     */
    public static Distance fromMm(double mm) {
        return new Distance(Distance.mm_to_m(mm));
    }

    /**
     * Create and return a new Distance from a speed and time period.
     */
    public static Distance fromSpeed(Speed speed, TimePeriod timePeriod) {
        // Meters per second times seconds. For example, 5 m/s for 60 s gives 300 m.
        return Distance.fromMeters(speed.asMetersPerSecond() * timePeriod.asSeconds());
    }
}

/*
 * Holds a speed as meters per second and converts it to km/h, mph, m/min and ft/min, and to pace
 * in minutes per km or mile, either as a number or as a TimePeriod. Factories build speeds from
 * these units, from a distance over a time, or from a rotation rate on a circle.
 * formatMetersPerSecond fills placeholder tokens in a caller's template. The snake_case helpers at
 * the bottom hold the conversion factors that most instance getters and factories route through.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

import java.text.DecimalFormat;
import java.util.Locale;

public class Speed implements Comparable<Speed> {

    /**
     * The long literal 0L is widened to 0.0 in the double constructor argument.
     */
    public static final Speed ZERO = Speed.fromMetersPerSecond(0L);

    /**
     * "#.00" prints two decimals without a leading zero, so 0.5 m/s prints as ".50 mps".
     */
    private static final DecimalFormat format = new DecimalFormat("#.00");

    private final double metersPerSecond;

    private Speed(double metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    /**
     * 3.2808399 feet per meter, so 1 m/s = 60 m/min ≈ 196.85 ft/min.
     */
    public double asFeetPerMinute() {
        return asMetersPerMinute() * 3.2808399;
    }

    public double asKilometersPerHour() {
        return mps_to_kph(metersPerSecond);
    }

    public double asKph() {
        return mps_to_kph(metersPerSecond);
    }

    public double asMetersPerMinute() {
        return 60.0 * metersPerSecond;
    }

    public double asMetersPerSecond() {
        return metersPerSecond;
    }

    public double asMilesPerHour() {
        return mps_to_mph(metersPerSecond);
    }

    /**
     * Pace is capped at 99.999 minutes, so a stopped or very slow speed gives a finite value
     * instead of infinity.
     */
    public double asMinutesPerKilometer() {
        return convertMetersPerSecondToMinutesPerKilometer(metersPerSecond, 99.999);
    }

    public double asMinutesPerMile() {
        return convertMetersPerSecondToMinutesPerMile(metersPerSecond, 99.999);
    }

    public double asMph() {
        return mps_to_mph(metersPerSecond);
    }

    public double asMps() {
        return metersPerSecond;
    }

    public TimePeriod asTimePeriodPerKilometer() {
        return TimePeriod.fromMinutes(asMinutesPerKilometer());
    }

    public TimePeriod asTimePeriodPerMile() {
        return TimePeriod.fromMinutes(asMinutesPerMile());
    }

    /**
     * Double.compare agrees with the bit-pattern equals, so the natural ordering is consistent
     * with equals, including for -0.0 and NaN.
     */
    @Override
    public int compareTo(Speed another) {
        return Double.compare(metersPerSecond, another.metersPerSecond);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Speed other = (Speed) obj;
        if (Double.doubleToLongBits(metersPerSecond) != Double
                .doubleToLongBits(other.metersPerSecond))
            return false;
        return true;
    }

    public String format(String format) {
        return formatMetersPerSecond(this, format);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(metersPerSecond);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public boolean isNegative() {
        return metersPerSecond < 0;
    }

    public boolean isPositive() {
        return metersPerSecond > 0;
    }

    public boolean isZero() {
        return metersPerSecond == 0;
    }

    @Override
    public String toString() {
        return format.format(metersPerSecond) + " mps";
    }

    /**
     * Builds a five-line dump, one value per line, with every line starting with the prefix and a
     * space and no newline after the last line.
     */
    @Deprecated
    public String toString(String prefixString) {
        StringBuilder sb = new StringBuilder();
        String prefix = prefixString + " ";
        sb.append(prefix).append("asKilometersPerHour ").append(asKilometersPerHour()).append("\n");
        sb.append(prefix).append("asMetersPerSecond ").append(asMetersPerSecond()).append("\n");
        sb.append(prefix).append("asMilesPerHour ").append(asMilesPerHour()).append("\n");
        sb.append(prefix).append("asMinutesPerKilometer ").append(asMinutesPerKilometer()).append("\n");
        sb.append(prefix).append("asMinutesPerMile ").append(asMinutesPerMile());

        return sb.toString();
    }

    @Deprecated
    public static double convertKilometersPerHourToMetersPerSecond(double kilometersPerHour) {
        return kilometersPerHour / 3.6;
    }

    @Deprecated
    public static double convertKilometersPerHourToMilesPerHour(double kilometersPerHour) {
        return 0.621371 * kilometersPerHour;
    }

    @Deprecated
    public static double convertMetersPerSecondToKilometersPerHour(double metersPerSecond) {
        return 3.6 * metersPerSecond;
    }

    @Deprecated
    public static double convertMetersPerSecondToMilesPerHour(double metersPerSecond) {
        return 2.23693629 * metersPerSecond;
    }

    public static double convertMetersPerSecondToMinutesPerKilometer(double metersPerSecond,
                                                                     double maxMinPerKm) {
        // 1000 m / 60 s ≈ 16.6667, so minutes per km = 16.6667 / m/s. Example: 5 m/s gives 3.33
        // min/km. The speed's absolute value is used, so negative speeds give the same pace. Zero
        // returns the cap directly, which avoids dividing by zero.
        return metersPerSecond == 0 ? maxMinPerKm : Math.min(maxMinPerKm, 16.6667 / Math
                        .abs(metersPerSecond));
    }

    public static double convertMetersPerSecondToMinutesPerMile(double metersPerSecond,
                                                                double maxMinPerMile) {
        // 1609.344 m per mile / 60 = 26.8224, so 4 m/s gives about 6.71 min/mile, capped at
        // maxMinPerMile.
        return metersPerSecond == 0 ? maxMinPerMile : Math.min(maxMinPerMile,
                26.8224 / Math.abs(metersPerSecond));
    }

    @Deprecated
    public static double convertMilesPerHourToKilometersPerHour(double milesPerHour) {
        return 1.60934 * milesPerHour;
    }

    @Deprecated
    public static double convertMilesPerHourToMetersPerSecond(double milesPerHour) {
        return milesPerHour / 2.23693629;
    }

    /**
     * Inverse of the pace conversion, with no guard. A pace of 0 gives an infinite speed under
     * double division.
     */
    public static double convertMinutesPerKilometerToMetersPerSecond(double minutesPerKilometer) {
        return 16.6667 / minutesPerKilometer;
    }

    public static double convertMinutesPerMileToMetersPerSecond(double minutesPerMile) {
        return 26.8224 / minutesPerMile;
    }

    /**
     * Replaces the tokens [MPS0-2], [KPH0-2] and [MPH0-2] in the template, where the digit is the
     * number of decimals. Other text is left as it is. Example: 5 m/s with "[KPH1] km/h ([MPH0]
     * mph)" gives "18.0 km/h (11 mph)".
     */
    public static String formatMetersPerSecond(Speed speedMps, String formatStr) {

        double kph = speedMps.asKilometersPerHour();
        double mph = speedMps.asMilesPerHour();
        double mps = speedMps.asMetersPerSecond();

        // The 0-decimal forms cast to int, which truncates toward zero instead of rounding, so
        // 11.9 becomes "11". Locale.US keeps a dot as the decimal separator in the 1- and
        // 2-decimal forms.
        formatStr = formatStr.replace("[MPS0]", String.format(Locale.US, "%d", (int) mps));
        formatStr = formatStr.replace("[MPS1]", String.format(Locale.US, "%.1f", mps));
        formatStr = formatStr.replace("[MPS2]", String.format(Locale.US, "%.2f", mps));

        formatStr = formatStr.replace("[KPH0]", String.format(Locale.US, "%d", (int) kph));
        formatStr = formatStr.replace("[KPH1]", String.format(Locale.US, "%.1f", kph));
        formatStr = formatStr.replace("[KPH2]", String.format(Locale.US, "%.2f", kph));

        formatStr = formatStr.replace("[MPH0]", String.format(Locale.US, "%d", (int) mph));
        formatStr = formatStr.replace("[MPH1]", String.format(Locale.US, "%.1f", mph));
        formatStr = formatStr.replace("[MPH2]", String.format(Locale.US, "%.2f", mph));

        return formatStr;
    }

    public static Speed fromAngularSpeed(AngularSpeed w, Circle radius) {
        // Circumference times revolutions per minute gives meters per minute. Example: a 2 m
        // circumference at 90 rpm gives 180 m/min, which is 3 m/s.
        final double speedMetersPerMinute = radius.getCircumference().asMeters()
                * w.asRevolutionsPerMinute();
        return Speed.fromMetersPerMinute(speedMetersPerMinute);
    }

    @NonNull
    public static Speed fromDistance(@NonNull Distance distance, @NonNull TimePeriod time) {
        // A zero time gives an infinite speed, or NaN when the distance is also zero, because this
        // is plain double division.
        final double metresPerSecond = distance.asMeters() / time.asSeconds();
        return new Speed(metresPerSecond);
    }

    public static Speed fromKilometersPerHour(double kilometersPerHour) {
        return Speed.fromKph(kilometersPerHour);
    }

    public static Speed fromKph(double kph) {
        return new Speed(Speed.kph_to_mps(kph));
    }

    public static Speed fromMetersPerMinute(double metersPerMinute) {
        return new Speed(metersPerMinute / 60.0);
    }

    public static Speed fromMetersPerSecond(double metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    public static Speed fromMilesPerHour(double milesPerHour) {
        final double metresPerSecond = Speed.mph_to_mps(milesPerHour);
        return new Speed(metresPerSecond);
    }

    public static Speed fromMinutesPerKilometer(double minutesPerKilometer) {
        final double metersPerSecond = convertMinutesPerKilometerToMetersPerSecond(minutesPerKilometer);
        return new Speed(metersPerSecond);
    }

    public static Speed fromMinutesPerMile(double minutesPerMile) {
        final double metersPerSecond = convertMinutesPerMileToMetersPerSecond(minutesPerMile);
        return new Speed(metersPerSecond);
    }

    public static Speed fromMph(double mph) {
        return new Speed(Speed.mph_to_mps(mph));
    }

    public static Speed fromMps(double mps) {
        return new Speed(mps);
    }

    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Convert kilometers per hour to miles per hour
     *
     * @param kph Speed in kilometers per hour
     * @return Speed in miles per hour
     */
    static public double kph_to_mph(double kph) {
        return kph * 0.621371;
    }

    /**
     * Convert kilometers per hour to meters per second
     *
     * @param kph Speed in kilometers per hour
     * @return Speed in meters per second
     */
    static public double kph_to_mps(double kph) {
        return kph / 3.6;
    }

    /**
     * Convert miles per hour to kilometers per hour
     *
     * @param mph Speed in miles per hour
     * @return Speed in kilometers per hour
     */
    static public double mph_to_kph(double mph) {
        return mph * 1.60934;
    }

    /**
     * Convert miles per hour to meters per second
     *
     * @param mph Speed in miles per hour
     * @return Speed in meters per second
     */
    static public double mph_to_mps(double mph) {
        // 2.23693629 mph per m/s, so 10 mph becomes about 4.47 m/s.
        return mph / 2.23693629;
    }

    /**
     * Convert meters per second to kilometers per hour
     *
     * @param mps Speed in meters per second
     * @return Speed in kilometers per hour
     */
    static public double mps_to_kph(double mps) {
        return mps * 3.6;
    }

    /**
     * Convert meters per second to miles per hour
     *
     * @param mps Speed in meters per second
     * @return Speed in miles per hour
     */
    static public double mps_to_mph(double mps) {
        return mps * 2.23693629;
    }
}

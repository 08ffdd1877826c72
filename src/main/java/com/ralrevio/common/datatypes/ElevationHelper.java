package com.ralrevio.common.datatypes;

/**
 * Elevation from barometric pressure by the standard barometric formula (the one Android's
 * SensorManager.getAltitude uses): h = 44330 * (1 - (p / p0)^(1 / 5.255)) meters, where p0 is the
 * pressure at sea level.
 */
public class ElevationHelper {

    /** Standard sea level pressure, 1013.25 mbar */
    public static final Pressure DEFAULT_STD_PRESSURE = Pressure.fromMillibar(1013.25);

    private static final double METERS = 44330.0;

    private static final double EXPONENT = 5.255;

    /**
     * For example, 900 mbar against 1013.25 mbar gives about 989 m.
     */
    public static Distance calcElevationFromPresure(Pressure pressure, Pressure standardPressure) {
        final double ratio = pressure.asNewtonPerMeterSquared() / standardPressure.asNewtonPerMeterSquared();
        return Distance.fromMeters(METERS * (1.0 - Math.pow(ratio, 1.0 / EXPONENT)));
    }

    /**
     * The sea level pressure at which the given pressure is read at the given elevation, so that
     * calcElevationFromPresure(pressure, result) gives that elevation back.
     */
    public static Pressure calcStandardPressure(Pressure pressure, Distance elevation) {
        final double factor = Math.pow(1.0 - elevation.asMeters() / METERS, EXPONENT);
        return Pressure.fromNewtonPerMeterSquared(pressure.asNewtonPerMeterSquared() / factor);
    }
}

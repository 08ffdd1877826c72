/*
 * Models a point on the earth as latitude, longitude and an altitude against the reference
 * ellipsoid, held in Angle and Distance objects that are fixed once built. Instances are made only
 * through fromLatLon or fromAndroidLocation. Distance queries are passed to GeoDistance, either as
 * GeoLocation pairs or as raw degree coordinates. Bearing, destination, interpolation and
 * nearest-point-on-segment are computed here. The bearing and destination math uses radians, while
 * interpolation and segment projection work directly on degree values.
 */
package com.ralrevio.common.datatypes;

import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Pair;

public class GeoLocation {

    @NonNull
    private final Angle lat;

    @NonNull
    private final Angle lon;

    @NonNull
    private final Distance altRefEllipsoid;

    /**
     * Private so that callers must use the static factories, which hand raw degrees and meters to
     * Angle.fromDegrees and Distance.fromMeters.
     */
    private GeoLocation(double latDeg, double lonDeg, double altMeters_RefEllipsoid) {
        this.lat = Angle.fromDegrees(latDeg);
        this.lon = Angle.fromDegrees(lonDeg);
        this.altRefEllipsoid = Distance.fromMeters(altMeters_RefEllipsoid);
    }

    @NonNull
    public Angle getLat() {
        return lat;
    }

    @NonNull
    public Angle getLon() {
        return lon;
    }

    @NonNull
    public Distance getAlt_RefEllipsoid() {
        return altRefEllipsoid;
    }

    @NonNull
    public Distance distanceTo(@NonNull GeoLocation loc) {
        return distanceBetween(this, loc);
    }

    /**
     * Only the latitude and longitude of both points reach the calculation, so the altitude of
     * this point and of the Android Location has no effect on the result.
     */
    public double distanceToM(@NonNull Location loc) {
        double metersBetween = distanceBetweenM(getLat().asDegrees(), getLon().asDegrees(),
                loc.getLatitude(), loc.getLongitude());
        return metersBetween;
    }

    /**
     * The other point is given as raw degrees, and the result is the plain double from
     * GeoDistance.metersBetweenCoords rather than a Distance.
     */
    public double distanceTo(double lat, double lon) {
        return distanceBetweenM(getLat().asDegrees(), getLon().asDegrees(), lat, lon);
    }

    @NonNull
    public Angle bearingTo(@NonNull GeoLocation loc) {
        return bearingBetween(this, loc);
    }

    @NonNull
    public GeoLocation destinationFromLocation(@NonNull Angle bearing, @NonNull Distance distance) {
        return destinationFromLocation(this, bearing, distance);
    }

    @NonNull
    public GeoLocation destinationFromLocation(double bearing_deg, double distanceMeters) {
        return destinationFromLocation(this, Angle.fromDegrees(bearing_deg),
                Distance.fromMeters(distanceMeters));
    }

    @Override
    public String toString() {
        return "GeoLocation [lat=" + lat + ", lon=" + lon + ", alt_RefEllipsoid="
                + altRefEllipsoid + "]";
    }

    public static @NonNull GeoLocation fromLatLon(double latDeg, double lonDeg,
                                                  double altMeters_RefEllipsoid) {
        return new GeoLocation(latDeg, lonDeg, altMeters_RefEllipsoid);
    }

    public static GeoLocation fromAndroidLocation(@NonNull Location locationIn) {
        return new GeoLocation(locationIn.getLatitude(), locationIn.getLongitude(),
                locationIn.getAltitude());
    }

    @NonNull
    public static Distance distanceBetween(@NonNull GeoLocation start, @NonNull GeoLocation end) {
        return GeoDistance.distanceBetween(start, end);
    }

    public static double distanceBetweenM(@NonNull GeoLocation start, @NonNull GeoLocation end) {
        return GeoDistance.metersBetween(start, end);
    }

    public static double distanceBetweenM(double startLat, double startLon, double endLat, double endLon) {
        return GeoDistance.metersBetweenCoords(startLat, startLon, endLat, endLon);
    }

    /**
     * Projects the point onto the segment by treating longitude as x and latitude as y on a flat
     * plane of degrees. It returns the nearest point on the segment together with the GeoDistance
     * distance from the query point to it.
     */
    @NonNull
    public static Pair<GeoLocation, Distance> shortestDistance(@NonNull GeoLocation point,
                                                               @NonNull GeoLocation segmentStart, @NonNull GeoLocation segmentEnd) {
        double px = point.getLon().asDegrees() - segmentStart.getLon().asDegrees();
        double py = point.getLat().asDegrees() - segmentStart.getLat().asDegrees();

        double vx = segmentEnd.getLon().asDegrees() - segmentStart.getLon().asDegrees();
        double vy = segmentEnd.getLat().asDegrees() - segmentStart.getLat().asDegrees();

        // u is the dot product of the start-to-point vector and the segment vector, which is |v|²
        // times the projection's position along the segment.
        double u = px * vx + py * vy;

        // A projection at or before the start clamps to the start. A zero-length segment (start
        // equals end) gives u = 0 and also ends here, so the later division never sees a zero
        // length.
        if (u <= 0) {
            return new Pair<GeoLocation, Distance>(segmentStart, distanceBetween(point, segmentStart));
        }

        double vectorLength = vx * vx + vy * vy;
        // vectorLength is the squared length |v|², so u > |v|² means the projection falls past the
        // end and clamps to it.
        if (vectorLength < u) {
            return new Pair<GeoLocation, Distance>(segmentEnd, distanceBetween(point, segmentEnd));
        }

        // Example with start (lat 0, lon 0), end (lat 0, lon 2) and point (lat 1, lon 1): u = 2
        // and |v|² = 4, so fraction = 0.5 and the result is (lat 0, lon 1).
        double fraction = u / vectorLength;

        double lon = vx * fraction + segmentStart.getLon().asDegrees();
        double lat = vy * fraction + segmentStart.getLat().asDegrees();
        // Altitude is interpolated linearly with the same fraction, so the projected point lies on
        // the straight altitude line between the endpoints.
        double altitude = (segmentEnd.getAlt_RefEllipsoid().asMeters()
                - segmentStart.getAlt_RefEllipsoid().asMeters()) * fraction
                + segmentStart.getAlt_RefEllipsoid().asMeters();

        GeoLocation resultPoint = GeoLocation.fromLatLon(lat, lon, altitude);
        return new Pair<GeoLocation, Distance>(resultPoint, distanceBetween(point, resultPoint));
    }

    @NonNull
    public static Angle bearingBetween(@NonNull GeoLocation start, @NonNull GeoLocation end) {
        double startLat = start.getLat().asRadians();
        double endLat = end.getLat().asRadians();
        double startLon = start.getLon().asRadians();
        double endLon = end.getLon().asRadians();
        // This is the initial great-circle bearing formula. Example: from (0°, 0°) to (0°, 1°)
        // gives x = 0 and y > 0, so atan2 returns π/2, which is 90° or due east.
        double y = Math.sin(endLon - startLon) * Math.cos(endLat);
        double x = Math.cos(startLat) * Math.sin(endLat) - Math.sin(startLat) * Math.cos(endLat)
                * Math.cos(endLon - startLon);
        // atan2 returns a value in [-π, π], measured clockwise from north.
        double bearing = Math.atan2(y, x);
        bearing = bearing % (2 * Math.PI);

        // Shifting negative results by 2π moves the range to [0, 2π), so west comes out as 3π/2
        // rather than -π/2.
        if (bearing < 0.0) {
            bearing += 2 * Math.PI;
        }

        // A tiny negative bearing can round to exactly 2π after the shift, and this second modulo
        // folds that case back to 0.
        bearing = bearing % (2 * Math.PI);
        Angle result = Angle.fromRadians(bearing);
        return result;
    }

    /**
     * Linearly blends raw degrees and altitude: ratio 0 returns A, 1 returns B and 0.25 lies a
     * quarter of the way from A. The ratio is not clamped, so values outside 0 to 1 extrapolate
     * beyond the two points.
     */
    @NonNull
    public static GeoLocation geoLocationBetweenLoactions(@NonNull GeoLocation geoA,
                                                          @NonNull GeoLocation geoB, double ratio) {
        return fromLatLon(ratio * geoB.lat.asDegrees() + (1.0 - ratio) * geoA.lat.asDegrees(),
                ratio * geoB.lon.asDegrees() + (1.0 - ratio) * geoA.lon.asDegrees(),
                ratio * geoB.getAlt_RefEllipsoid().asMeters()
                        + (1.0 - ratio) * geoA.getAlt_RefEllipsoid().asMeters());
    }

    @NonNull
    public static GeoLocation destinationFromLocation(@NonNull GeoLocation startGeoLoc,
                                                      @NonNull Angle bearing, @NonNull Distance distance) {
        // Angular distance, using a mean earth radius of 6371 km
        final double phiCenterRad = distance.asMeters() / 6.371E06;

        // Example: 111195 m gives an angular distance of about 0.01745 rad (1°), so a bearing of 0
        // moves the latitude 1° north.
        final double bearingRad = bearing.asRadians();
        final double latitudeRad = startGeoLoc.getLat().asRadians();
        final double longitudeRad = startGeoLoc.getLon().asRadians();

        // This is the spherical destination formula for latitude, using the start latitude, the
        // angular distance and the bearing.
        final double resultLatRad = Math.asin(Math.sin(latitudeRad) * Math.cos(phiCenterRad) + Math.cos(latitudeRad)
                * Math.sin(phiCenterRad) * Math.cos(bearingRad));
        // atan2 plus the start longitude stays within [-2π, 2π], so adding 3π keeps the operand
        // positive for Java's %. Subtracting π then normalises the longitude to [-π, π).
        final double resultLongRad = (Math.atan2(Math.sin(bearingRad) * Math.sin(phiCenterRad) * Math.cos(latitudeRad),
                Math.cos(phiCenterRad) - Math.sin(latitudeRad) * Math.sin(resultLatRad))
                + longitudeRad + 3 * Math.PI)
                % (2 * Math.PI) - Math.PI;

        final double resultLatDeg = Angle.convertRadiansToDegrees(resultLatRad);
        final double resultLongDeg = Angle.convertRadiansToDegrees(resultLongRad);
        // The result altitude is always 0, whatever the altitude of the start point.
        return fromLatLon(resultLatDeg, resultLongDeg, 0);
    }


}

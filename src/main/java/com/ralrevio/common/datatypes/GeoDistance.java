/*
 * Computes the great-circle distance between two points on a sphere from latitude and longitude in
 * degrees. distanceBetween passes the metre result to Distance.fromM, metersBetween unpacks the
 * two GeoLocation angles, and metersBetweenCoords asks greatCircleDistance for kilometres and
 * multiplies by 1000.
 */
package com.ralrevio.common.datatypes;

import android.support.annotation.NonNull;

class GeoDistance {

    @NonNull
    public static Distance distanceBetween(@NonNull GeoLocation location1, @NonNull GeoLocation location2) {
        return Distance.fromM(metersBetween(location1, location2));
    }

    public static double metersBetween(@NonNull GeoLocation location1,
                                       @NonNull GeoLocation location2) {
        return metersBetweenCoords(location1.getLat().asDegrees(),
                location1.getLon().asDegrees(),
                location2.getLat().asDegrees(),
                location2.getLon().asDegrees());
    }

    public static double metersBetweenCoords(double lat1,
                                             double lon1,
                                             double lat2,
                                             double lon2) {
        return greatCircleDistance(lat1, lon1, lat2, lon2, 'K') * 1000D;
    }

    private static double greatCircleDistance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;

        // Identical points return 0 directly, so they give exactly 0 without going through acos.
        if ((theta == 0) && ((lat1 - lat2) == 0)) {
            return 0;
        }

        double lat1Rad = toRadians(lat1);
        double lat2Rad = toRadians(lat2);
        double lonDiffRad = toRadians(theta);

        double sinLat1 = Math.sin(lat1Rad);
        double sinLat2 = Math.sin(lat2Rad);

        double cosLat1 = Math.cos(lat1Rad);
        double cosLat2 = Math.cos(lat2Rad);

        double cosLonDiff = Math.cos(lonDiffRad);

        // Spherical law of cosines: this is the cosine of the central angle between the two
        // points.
        double cosC = (cosLat1 * cosLat2 * cosLonDiff) + (sinLat1 * sinLat2);

        // cosC is defined by dot product of two UNIT vectors, results should always be <= 1 in magnitude;
        // clamp to keep rounding errors out of the acos domain.
        cosC = Math.max(-1.0, Math.min(1.0, cosC));

        double c = Math.acos(cosC);

        double dist = toDegrees(c);

        // The angle in degrees is scaled by 60 and 1.1515 to miles; for example 1 degree gives
        // 69.09, which the 'K' branch turns into about 111.19 km.
        dist = dist * 60D * 1.1515D;

        // Any unit other than 'K' or 'N' leaves the value in miles.
        if (unit == 'K') { //km
            dist = dist * 1.609344D;
        } else if (unit == 'N') { //nautical miles
            dist = dist * 0.8684D;
        }

        return dist;
    }

    private static double toRadians(double deg) {
        return deg * 3.141592653589793 / 180D;
    }

    private static double toDegrees(double rad) {
        return rad * 180D / 3.141592653589793;
    }

}

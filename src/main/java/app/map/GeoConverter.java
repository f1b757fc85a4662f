package app.map;

import android.location.Location;

import org.mapsforge.core.model.LatLong;

import app.geo.model.GeoCoord;

/**
 * A utility class that converts between the different GeoPoint representations used in the code.
 */
public class GeoConverter {

    /**
     * Converts a {@link LatLong} object to a {@link GeoCoord} object.
     * @param latLong
     *      The lat lon to convert.
     * @return
     *      The resulting {@link GeoCoord} object.
     */
    public static GeoCoord toGeoPoint(LatLong latLong) {

        // A null argument throws NullPointerException here; only fromLocation accepts null.
        return new GeoCoord(latLong.latitude, latLong.longitude);
    }

    /**
     * Converts a {@link GeoCoord} object to a {@link LatLong} object.
     * @param geo
     *      The GeoPoint to convert.
     * @return
     *      The resulting {@link LatLong} object.
     */
    public static LatLong toLatLong(GeoCoord geo) {

        // Latitude comes first and longitude second, matching the LatLong constructor order.
        return new LatLong(geo.getLat(), geo.getLon());
    }

    /**
     * Returns null for a null location instead of throwing.
     */
    public static LatLong fromLocation(Location location) {

        LatLong latLong = null;

        if (location != null) {

            latLong = new LatLong(location.getLatitude(), location.getLongitude());
        }

        return latLong;
    }
}

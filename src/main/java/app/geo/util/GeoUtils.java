package app.geo.util;

import androidx.annotation.NonNull;

import app.geo.model.BoundingBox2;
import app.geo.model.Coordinate;
import app.geo.model.GeoCoord;

import java.util.Collection;

/**
 * A set of static utility functions that perform common math operations on geo-spatial points, distances or bounding boxes.
 */
public class GeoUtils {
	
	private static final double TWOPI = Math.PI * 2;
	private static final int MAX_LON = 180000000;

	private static final double EARTH_RADIUS = 6378137.0;

	private static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * EARTH_RADIUS;
	
	/**
	 * Mercator (rhumb-line) bearing in degrees, from 0 up to but excluding 360, with 0 north. The
	 * longitude difference is wrapped the shorter way, so 350 degrees east becomes 10 degrees
	 * west.
	 */
	public static double bearing(Coordinate from, Coordinate to) {
		double fromLat = Math.toRadians(from.getLat());
		double fromLon = Math.toRadians(from.getLon());
		double toLat = Math.toRadians(to.getLat());
		double toLon = Math.toRadians(to.getLon());
		double dX = toLon - fromLon;
		double Pi = Math.PI;
		// Need to factor in mercator projection
		double latP1 = fromLat / 2.0d + Pi / 4.0d;
		double latP2 = toLat / 2.0d + Pi / 4.0d;
		double dY = Math.log(Math.tan(latP2) / Math.tan(latP1));
		if (Math.abs(dX) > Pi) {
			if (dX > 0.0)
			dX = -(TWOPI - dX);
			else
			dX = (TWOPI + dX);
		}
		double bearing = (Math.toDegrees(Math.atan2(dX, dY)) + 360.0d) % 360.0d;
		return bearing;
	}

	/**
	 * @param coord The coordinate used as the origin of the bounding box.
	 * @param radius The minimum distance, in meters, in any direction that the bounding box is required to span.
	 * @return  A bounding box that is guaranteed to contain every point that satisfies the given query.
	 */
	public static @NonNull BoundingBox2 boundingBoxAround(Coordinate coord, double radius){

		final double MIN_LAT = Math.toRadians(-90d);  // -PI/2
		final double MAX_LAT = Math.toRadians(90d);   //  PI/2
		final double MIN_LON = Math.toRadians(-180d); // -PI
		// These locals shadow the class-level MAX_LON and are in radians.
		final double MAX_LON = Math.toRadians(180d);  //  PI

		if(radius < 0){
			throw new IllegalArgumentException();
		}
		
		// Radius as an angle in radians: 63781.37 m gives 0.01 rad, about 0.57 degrees.
		double angularDistance = radius / EARTH_RADIUS;
		double minLat, maxLat, minLon, maxLon;
		double degLat, degLon;

		degLat = Math.toRadians(coord.getLat());
		degLon = Math.toRadians(coord.getLon());

		minLat = degLat - angularDistance;
		maxLat = degLat + angularDistance;

		// With no pole in range, longitude edges can wrap past the 180th meridian, leaving west
		// greater than east, which BoundingBox2.contains accepts.
		if (minLat > MIN_LAT && maxLat < MAX_LAT) {

			double deltaLon = Math.asin(Math.sin(angularDistance) / Math.cos(degLat));

			minLon = degLon - deltaLon;
			if (minLon < MIN_LON)
				minLon += 2d * Math.PI;
			maxLon = degLon + deltaLon;
			if (maxLon > MAX_LON)
				maxLon -= 2d * Math.PI;
		} else {
			// a pole is within the distance
			minLat = Math.max(minLat, MIN_LAT);
			maxLat = Math.min(maxLat, MAX_LAT);
			minLon = MIN_LON;
			maxLon = MAX_LON;
		}
		
		minLat = Math.toDegrees(minLat);
		minLon = Math.toDegrees(minLon);
		maxLat = Math.toDegrees(maxLat);
		maxLon = Math.toDegrees(maxLon);
		
		return new BoundingBox2(new GeoCoord(minLat, minLon), new GeoCoord(maxLat, maxLon));
	}
	
	/**
	 * @param coords The coordinates to calculate the bounding box of
	 * @return The bounding box of the given coordinates
	 */
	public static @NonNull BoundingBox2 boundingBoxOf(Collection<? extends Coordinate> coords){
		// The starting extremes are replaced by the first coordinate.
		if(coords == null || coords.size() == 0){
			throw new IllegalArgumentException();
		}
		double maxlat = -90, maxlon = -180, minlat =90, minlon = 180; 

		for(Coordinate coord: coords){
			if (coord.getLat() > maxlat) {
				maxlat = coord.getLat();
			}
			if (coord.getLat() < minlat) {
				minlat = coord.getLat();
			}
			if (coord.getLon() < minlon) {
				minlon = coord.getLon();
			}
			if (coord.getLon() > maxlon) {
				maxlon = coord.getLon();
			}
		}
		
		// unless the box spans the date line, west is the smaller longitude
		if(!(maxlon-minlon > 180)){
			double tmp = maxlon;
			maxlon = minlon;
			minlon = tmp;
		}
		
		return new BoundingBox2(new GeoCoord(minlat, maxlon), new GeoCoord(maxlat, minlon));
	}

	/**
	 * @param left The first coordinate
	 * @param right The second coordinate (order has no affect)
	 * @return The point mid-way between the given coordinates
	 */
	public static @NonNull GeoCoord midpoint(GeoCoord left, GeoCoord right) {
	    // Micro-degree sums stay within int range: at most 360000000.
	    int mLat = (left.latE6() + right.latE6()) / 2;
	    int mLon = (left.lonE6() + right.lonE6()) / 2;
	    // A midpoint more than 90 degrees of longitude from left lies across the 180th meridian:
	    // 170 and -170 average to 0, then shift to 180.
	    if (Math.abs(mLon - left.lonE6()) > (MAX_LON/2)) {
	        mLon += MAX_LON;
	        if (mLon > MAX_LON)
	            mLon -= 2 * MAX_LON;
	    }
	    return new GeoCoord(mLat, mLon);
	}
	
	/**
	 * Haversine great-circle distance in metres on a sphere of EARTH_RADIUS.
	 */
	public static double distance(@NonNull Coordinate left, @NonNull Coordinate right) {
		double dLat = Math.toRadians(right.getLat() - left.getLat());
		double dLon = Math.toRadians(right.getLon() - left.getLon());

		double a =
				Math.sin(dLat/2) * Math.sin(dLat/2) +
				Math.cos(Math.toRadians(left.getLat())) *
				Math.cos(Math.toRadians(right.getLat())) *
				(Math.sin(dLon /2) *
				Math.sin(dLon /2));
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
		return EARTH_RADIUS * c;
	}

	/**
	 * At latitude 60, 1000 m is about 0.018 degrees; the result grows without bound toward the
	 * poles.
	 */
	public static double metersToLonDegrees(double meters, double lat) {
		return (360d * meters) / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(lat)));
	}

	public static double lonDegreesToMeters(double dist, double lat) {
		return dist / 360 * 2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(lat));
	}

	public static double metersToLatDegrees(double meters) {
		return (360d * meters) / EARTH_CIRCUMFERENCE;
	}

	public static double latDegreesToMeters(double degrees) {
		return  degrees / (360) * 2 * Math.PI * EARTH_RADIUS;
	}

	/**
	 * NaN passes through unchanged because both comparisons are false.
	 */
	public static double clampLatitude (double lat) {
		if (lat > 90) {
		lat = 90;
		} else if (lat < -90) {
		lat = -90;
		}

		return lat;
	}

	/**
	 * Result lies in [-180, 180]; -180 and 180 stay as given, so a box can span all longitudes.
	 */
	public static double normalizeLongitude (double lon) {
		while (lon < -180) {
		lon += 360;
		}
		while (lon > 180) {
		lon -= 360;
		}

		return lon;
	}
}

/*
 * Holds one latitude/longitude pair in degrees, with the double constructor rejecting NaN and
 * passing both values through GeoUtils clamping and wrapping. Equality and hashing both work on
 * the exact bit patterns of the two doubles, so they agree with each other. Integer micro-degree
 * values convert in both directions through latE6, lonE6 and the int constructor.
 */
package app.geo.model;

import androidx.annotation.NonNull;

import app.geo.util.GeoUtils;

import java.io.Serializable;

/**
 * Represents a latitude and longitude pair. Latitudes are clamped and longitudes normalised to
 * within valid bounds on construction.
 */
public final class GeoCoord implements Serializable, Coordinate {
	
	public static final GeoCoord ORIGIN = new GeoCoord(0, 0);
	
	private double lat;
	private double lon;
	
	/**
	 * Hidden constructor
	 */
	private GeoCoord(){
	}
	
	/**
	 * An existing GeoCoord is returned as is; any other Coordinate is copied into a new, clamped
	 * GeoCoord.
	 */
	public static @NonNull GeoCoord from(Coordinate coord){
		if(coord instanceof GeoCoord){
			return (GeoCoord)coord;
		}else{
			return new GeoCoord(coord.getLat(), coord.getLon());
		}
	}
	
	public int latE6() {
		// The cast truncates toward zero: 12.3456789 gives 12345678, and -0.0000009 gives 0.
		return (int)(lat * 1e6);
	}

	public int lonE6() {
		return (int)(lon * 1e6);
	}

	public boolean isZero() {
		return (lat == 0) && (lon == 0);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
		return true;
		if (other == null)
		return false;
		if (getClass() != other.getClass())
		return false;
		final GeoCoord coord = (GeoCoord)other;
		// Comparing bit patterns makes 0.0 and -0.0 differ, matching how hashCode is built.
		if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(coord.lat))
		return false;
		if (Double.doubleToLongBits(lon) != Double.doubleToLongBits(coord.lon))
		return false;
		return true;
	}

	@Override
	public double getLat() {
		return lat;
	}

	@Override
	public double getLon() {
		return lon;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(lat);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lon);
		result = prime * result + (int)(temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public String toString () {
		return "GeoCoord [lat=" + lat + ", lon=" + lon + "]";
	}

	/**
	 * Rejects NaN; latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180].
	 */
	public GeoCoord (double lat, double lon) {
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			throw new IllegalArgumentException("Invalid coordinates: lat=" + lat + " lon=" + lon);
		}

		this.lat = GeoUtils.clampLatitude(lat);
		this.lon = GeoUtils.normalizeLongitude(lon);
	}

	public GeoCoord (int latE6, int lonE6) {
		// 51500000 becomes 51.5; this path does not call clampLatitude or normalizeLongitude.
		this.lat = latE6 / 1e6;
		this.lon = lonE6 / 1e6;
	}
}

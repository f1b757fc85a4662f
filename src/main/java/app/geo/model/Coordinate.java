/*
 * Read-only latitude and longitude in degrees, used by GeoCoord and BoundingBox2.
 */
package app.geo.model;

public interface Coordinate {

	public double getLat();
	public double getLon();
}

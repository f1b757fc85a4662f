/*
 * Models a latitude/longitude rectangle by its south-west and north-east corners, both held as
 * GeoCoord values in degrees. A west longitude greater than the east one marks a box that crosses
 * the 180° meridian; contains and lonSpan handle that case, and lonSpan feeds isEmpty, area and
 * widthMeters. Spans become meters through GeoUtils, with widths taken at the box's middle
 * latitude. Methods such as expand, clone and subtract return new boxes and never reassign this
 * box's corners.
 */
package app.geo.model;

import androidx.annotation.NonNull;

import app.geo.util.GeoUtils;

public class BoundingBox2 {

	private GeoCoord southWest;
	private GeoCoord northEast;

	/**
	 * Corners pass through the GeoCoord constructor, so latitudes are clamped and longitudes
	 * wrapped; an east of 190 becomes -170, which yields a meridian-crossing box.
	 */
	public BoundingBox2(double south, double west, double north, double east){
		southWest = new GeoCoord(south, west);
		northEast  = new GeoCoord(north, east);
	}
	
	/**
	 * GeoCoord.from keeps a passed GeoCoord instance as the corner rather than copying it.
	 */
	public BoundingBox2(Coordinate sw, Coordinate ne){
		southWest = GeoCoord.from(sw);
		northEast = GeoCoord.from(ne);
	}
	
	/**
	 * @return The area of the bounding box in m^2
	 */
	public double area(){
		double heightMeters = GeoUtils.latDegreesToMeters(latSpan());
		// Width uses the cosine of the middle latitude: a 1° by 1° box centred on 60° gives about
		// 111320 m by 55660 m, roughly 6.2e9 m².
		double widthMeters = GeoUtils.lonDegreesToMeters(lonSpan(), (northEast.getLat()+southWest.getLat()) * 0.5);
		return heightMeters * widthMeters;
	}

	public GeoCoord center(){
		double lat = (northEast.getLat() + southWest.getLat()) * 0.5;
		double lon = (northEast.getLon() + southWest.getLon()) * 0.5;
		return new GeoCoord(lat, lon);
	}
	
	@Override
	public BoundingBox2 clone(){
		// Fresh GeoCoord copies mean the clone shares no corner objects with this box.
		return new BoundingBox2(new GeoCoord(southWest.getLat(), southWest.getLon()), new GeoCoord(northEast.getLat(), northEast.getLon()));
	}
	
	public boolean contains(Coordinate p){
		boolean latInside = southWest.getLat() <= p.getLat() && northEast.getLat() >= p.getLat();
		boolean lonInside;

		// When west is greater than east the box wraps, so a point counts if it lies east of west
		// up to 180 or from -180 up to east; with west 170 and east -170, 175 is inside and 0 is
		// not.
		if (southWest.getLon() <= northEast.getLon()) {
			lonInside = southWest.getLon() <= p.getLon() && northEast.getLon() >= p.getLon();
		} else {
			lonInside = (southWest.getLon() <= p.getLon() && p.getLon() <= 180) || (-180 <= p.getLon() && p.getLon() <= northEast.getLon());
		}

		return latInside && lonInside;
	}
	
	/**
	 * Extends the bounding box by the specified distance in meters in each direction.
	 * 
	 * Does not expand over poles.
	 */
	public @NonNull BoundingBox2 expand(double meters){
		// Zero returns this same instance rather than a copy.
		if(meters == 0){
			return this;
		}
		if(meters < 0){
			throw new IllegalArgumentException("extend operation does not accept negative values");
		}

		// 1000 m is about 0.009° of latitude; longitude degrees grow with the middle latitude. The
		// new corners go through GeoCoord, whose clamping stops latitude at ±90.
		double latDegrees = GeoUtils.metersToLatDegrees(meters);
		double lonDegrees = GeoUtils.metersToLonDegrees(meters, (southWest.getLat() + northEast.getLat()) * 0.5);
		GeoCoord sw = new GeoCoord(southWest.getLat() - latDegrees, southWest.getLon() - lonDegrees);
		GeoCoord ne = new GeoCoord(northEast.getLat() + latDegrees, northEast.getLon() + lonDegrees);
		return new BoundingBox2(sw, ne);
	}
	
	@Override
	public boolean equals(Object other){
		if(this == other)
			return true;
		if(other == null)
			return false;
		if(!(other instanceof BoundingBox2))
			return false;
		BoundingBox2 b = (BoundingBox2)other;
		if(!northEast.equals(b.northEast))
			return false;
		if(!southWest.equals(b.southWest))
			return false;
		
		return true;
	}

	public double getNorth(){
		return northEast.getLat();
	}

	public double getSouth(){
		return southWest.getLat();
	}

	public double getEast(){
		return northEast.getLon();
	}

	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + northEast.hashCode();
		result = prime * result + southWest.hashCode();
		return result;
	}

	public double getWest(){
		return southWest.getLon();
	}

	public GeoCoord getNorthEast(){
		return northEast;
	}

	public GeoCoord getSouthWest(){
		return southWest;
	}
	
	public double latSpan(){
		return northEast.getLat() - southWest.getLat();
	}
	
	public double heightMeters(){
		return GeoUtils.latDegreesToMeters(latSpan());
	}
	
	/**
	 * Because lonSpan adds 360 to a negative difference, a wrapped box is not empty; only zero
	 * width or a non-positive height make it empty.
	 */
	public boolean isEmpty(){
		return lonSpan() <= 0 || latSpan() <= 0;
	}

	public boolean intersects(BoundingBox2 box){
		// The overlapping latitude band is computed first; if its south exceeds its north, the
		// boxes share no latitudes.
		double south = Math.max(getSouth(), box.getSouth());
		double north = Math.min(getNorth(), box.getNorth());
		if (south > north) {
			return false;
		}
		return contains(new GeoCoord(south, box.getWest()))
		|| box.contains(new GeoCoord(south, getWest()));
	}
	
	public BoundingBox2[] subtract(BoundingBox2 box){
		// Each of the four slots stays null unless a remaining piece exists: 0 east strip, 1 north
		// strip, 2 west strip, 3 south strip. For this box 0..10 by 0..10 minus 2..8 by 2..8, east
		// is lat 2..8 lon 8..10 and north is lat 8..10 across the full width.
		BoundingBox2[] retval = new BoundingBox2[4];
		
		if(box.contains(southWest) && box.contains(northEast)){
			return retval;
		}
		
		if(!intersects(box)){
			retval[0] = this.clone();
			return retval;
		}
		
		
		if((getEast() > box.getEast()) && (getWest() < box.getEast())){
			retval[0] = new BoundingBox2(Math.max(getSouth(), box.getSouth()), box.getEast(), Math.min(getNorth(), box.getNorth()), getEast());
		}
		if((getNorth() > box.getNorth()) && (getSouth() < box.getNorth())){
			retval[1] = new BoundingBox2(box.getNorth(), getWest(), getNorth(), getEast());
		}
		if((getWest() < box.getWest()) && (getEast() > box.getWest())){
			retval[2] = new BoundingBox2(Math.max(getSouth(), box.getSouth()), getWest(), Math.min(getNorth(), box.getNorth()), box.getWest());
		}
		if((getSouth() < box.getSouth()) && (getNorth() > box.getSouth())){
			retval[3] = new BoundingBox2(getSouth(), getWest(), box.getSouth(), getEast());
		}
		
		return retval;
	}
	
	public double lonSpan(){
		double result = northEast.getLon() - southWest.getLon();
		if (result < 0) {
			// With west 170 and east -170 the raw difference is -340, giving a span of 20.
			result += 360;
		}
		return result;
	}
	
	public double widthMeters(){
		return GeoUtils.lonDegreesToMeters(lonSpan(), (northEast.getLat()+southWest.getLat()) * 0.5);
	}
	
	@Override
	public String toString(){
		return "SW: " + southWest.getLat() + ", " + southWest.getLon() + " - NE: " + northEast.getLat() + ", " + northEast.getLon(); 
	}

}

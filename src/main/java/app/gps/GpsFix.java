/*
 * Holds one position reading: satellite count, coordinate, accuracy and heading are set once by
 * the constructor and only read afterwards, as no setters exist.
 */
package app.gps;

import app.geo.model.GeoCoord;

public class GpsFix {

    private double heading;

    private double accuracy;

    /**
     * The 0 initializer is always overwritten, since the only constructor assigns this field.
     */
    private int satelliteCount = 0;

    private GeoCoord position;

    public GpsFix(int satelliteCount, GeoCoord position, double accuracy, double heading) {
        this.satelliteCount = satelliteCount;
        this.position = position;
        this.accuracy = accuracy;
        this.heading = heading;
    }

    public double getHeading() {
        return heading;
    }

    public GeoCoord getPosition() {
        return position;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public double getAccuracy() {
        return accuracy;
    }
}

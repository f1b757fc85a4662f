/*
 * Mutable 2D point. Equality and hashing compare the exact bit patterns of x and y, so NaN equals
 * NaN but 0.0 and -0.0 differ.
 */
package app.geometry;

public class Point2D {
    public double x;
    public double y;

    public Point2D() {
        x = 0.0;
        y = 0.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof Point2D)) return false;
        Point2D other = (Point2D) o;
        if (Double.doubleToLongBits(this.x) != Double.doubleToLongBits(other.x)) return false;
        return Double.doubleToLongBits(this.y) == Double.doubleToLongBits(other.y);
    }

    @Override
    public int hashCode() {
        long x1 = Double.doubleToLongBits(this.x);
        long y1 = Double.doubleToLongBits(this.y);
        // Mixes each coordinate's 64 bits into 32 by xor-ing the high and low halves, matching the
        // bit-based equals.
        return (31 + (int) (x1 ^ (x1 >>> 32))) * 31 + (int) (y1 ^ (y1 >>> 32));
    }

    public Point2D(double xVal, double yVal) {
        x = xVal;
        y = yVal;
    }
}

/*
 * The constructor checks knot shape and x order once, so interpolate can walk the segments left to
 * right without further checks. The array reference is stored as given, so the caller must not
 * change it afterwards. A single knot is accepted and makes every x return its y.
 */
package app.geometry;

/**
 * Piecewise linear interpolation over knots (x, y) with strictly increasing x.
 * Values outside the knot range are clamped to the first or last y.
 */
public class LinearInterpolator {

    private final double[][] knots;

    public LinearInterpolator(double[][] knots) {
        if (knots.length == 0)
            throw new IllegalArgumentException("at least one point required");
        if (knots[0].length != 2)
            throw new IllegalArgumentException("point dimension must be 2");
        double last = knots[0][0];
        for (int i = 1; i < knots.length; ++i) {
            if (knots[i].length != 2)
                throw new IllegalArgumentException("point dimension must be 2");
            double x = knots[i][0];
            if (x <= last)
                throw new IllegalArgumentException("x must be strictly monotonically increasing");
            last = x;
        }
        this.knots = knots;
    }

    public double interpolate(double x) {
        // NaN fails every comparison below and would fall through to the last y, so it is rejected
        // up front.
        if (Double.isNaN(x)) throw new IllegalArgumentException("x is NaN");
        double x0 = knots[0][0];
        double y0 = knots[0][1];
        if (x <= x0)
            return y0;

        for (int i = 1; i < knots.length; ++i) {
            double x1 = knots[i][0];
            double y1 = knots[i][1];

            if (x <= x1) {
                // For example, with knots (0,0) and (2,10), x = 0.5 gives 0 + 10/2 * 0.5 = 2.5.
                return y0 + (y1 - y0) / (x1 - x0) * (x - x0);
            }

            x0 = x1;
            y0 = y1;
        }

        // Reached only when x lies beyond the last knot.
        return y0;
    }

}

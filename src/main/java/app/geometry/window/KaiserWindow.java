/*
 * Builds an m-point Kaiser window. Each weight is I0(alpha * sqrt(1 - r²)) / I0(alpha), with r
 * running from 1 down to -1 across the samples, so both ends get 1 / I0(alpha) and the centre gets
 * 1.
 */
package app.geometry.window;

/**
 * Kaiser window function with parameter 6.764
 */
public final class KaiserWindow {

    private double alpha = 6.764;

    /**
     * Sums the series ((x/2)^k / k!)² from k = 0, building each term from the previous one and
     * stopping once a term falls below 1e-6.
     */
    private static double besselI0(final double x) {
        final double x2 = x / 2;
        double sum = 1.0, z = 1.0;
        int k = 0;
        do {
            ++k;
            z *= x2 / k;
            sum += z * z;
        } while (Math.abs(z * z) >= 1e-6);
        return sum;
    }

    public double[] window(final int m) {
        final double[] w = new double[m];
        final double denominator = KaiserWindow.besselI0(alpha);
        final double halfLength = (m - 1) / 2.0;
        final double halfLengthSquared = halfLength * halfLength;
        for (int i = 0; i < m; i++) {
            final double offset = halfLength - i;
            w[i] = KaiserWindow.besselI0(alpha * Math.sqrt(1.0 - offset * offset / halfLengthSquared)) / denominator;
        }
        return w;
    }

}

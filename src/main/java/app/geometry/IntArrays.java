package app.geometry;

import support.logging.Loggers;

public class IntArrays {

    static {
        Loggers.forClass(IntArrays.class);
    }

    /**
     * Largest element; an empty array gives Integer.MIN_VALUE.
     */
    public static int max(int[] a) {
        int max = Integer.MIN_VALUE;
        for (int e : a) {
            if (e > max) max = e;
        }
        return max;
    }

}

/*
 * Finds the largest element of an int array.
 */
package app.geometry;

import org.slf4j.LoggerFactory;

public class IntArrays {

    static {
        LoggerFactory.getLogger(IntArrays.class);
    }

    public static int max(int[] a) {
        // An empty array skips the loop, so the result is Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int e : a) {
            if (e > max) max = e;
        }
        return max;
    }

}

package app.timing;

import java.util.Arrays;

/** WARNING: STATE IS NOT THREAD SAFE */
public class IndexedStopwatch extends Stopwatch {

    /**
     * Sized once at construction; an index outside it throws ArrayIndexOutOfBoundsException.
     */
    int[] totals; // for each count index the total measured time
    int[] counts; // number of measurements for each total time

    /** @param presumedMaxCount pre allocated array size */
    public IndexedStopwatch(int presumedMaxCount) {
        super();
        totals = new int[presumedMaxCount];
        counts = new int[presumedMaxCount];
    }

    @Override
    public void start() {
        Arrays.fill(totals, 0);
        Arrays.fill(counts, 0);
        super.start();
    }

    /**
     * @param countIdx usually a loop counter for the measured section, must be non-negative and smaller than the constructor's presumed count
     * @return the lap time in absolute ms
     */
    public int lap(int countIdx) {
        // Throws IllegalStateException before start(); the lap time is consumed even if countIdx
        // is out of range.
        int diff = super.lap();
        totals[countIdx] += diff;
        counts[countIdx]++;
        return diff;
    }

    @Override
    public String toString() {
        return "times: " + Arrays.toString(totals) + "; counts: " + Arrays.toString(counts);
    }
}

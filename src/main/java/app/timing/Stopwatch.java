/*
 * Measures elapsed wall-clock milliseconds. start records the start time and clears the lap mark.
 * Each lap returns the time since the previous lap, or since start for the first lap.
 */
package app.timing;

public class Stopwatch {
    /**
     * -1 marks start() as not yet called, and lap checks for it.
     */
    long startTime = -1;

    long lastLapTime = -1;

    /**
     * @return the lap time in absolute ms
     */
    public int lap() {
        final long time = System.currentTimeMillis();

        if (startTime < 0)
            throw new IllegalStateException("call start() first");

        long delta = lastLapTime < 0
                ? time - startTime
                : time - lastLapTime;

        lastLapTime = time;
        // The long difference is narrowed to int.
        return (int) delta;
    }

    public void start() {
        lastLapTime = -1;
        startTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return (lastLapTime - startTime) + " ms";
    }
}

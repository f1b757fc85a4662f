/*
 * Plain holder of two values with no constructor arguments; both stay null until their setters are
 * called, and it defines no equals or hashCode of its own.
 */
package app.firmware.download;

/**
 * Mutable pair of a device type and its model (or any two values), filled through the setters.
 */
public class Pair<F, S> {

    private F first;
    private S second;

    public F getFirst() {
        return first;
    }

    public void setFirst(F first) {
        this.first = first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S second) {
        this.second = second;
    }
}

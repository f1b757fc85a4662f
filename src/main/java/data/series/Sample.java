/*
 * Abstract base holding the weight and tag fields that subclasses set.
 */
package data.series;

public abstract class Sample {
    protected double weight;
    protected int tag;
}

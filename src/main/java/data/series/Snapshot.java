/*
 * Marker interface with no members; DoubleSeries implements it and returns it from clone.
 */
package data.series;

public interface Snapshot {
}

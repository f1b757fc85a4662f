/*
 * The four values share one listener callback: two describe whether the GPS provider can be used,
 * and two whether tracking is on.
 */
package app.core.location.gps;

/**
 * State of the GPS as GpsTracker reports it: whether a location provider is there at all, and
 * whether the map follows the position.
 */
public enum GpsStatus {
    AVAILABLE,
    UNAVAILABLE,
    TRACKING_ENABLED,
    TRACKING_DISABLED
}

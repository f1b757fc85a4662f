/*
 * Wraps the LocationManager's GPS provider for one screen. register and unregister follow the
 * screen's lifecycle, and refreshStatus, also run by the provider on/off callbacks, derives
 * AVAILABLE or UNAVAILABLE and reports only changes. startTracking and stopTracking report the
 * tracking switch to the same listener. The last fix is cached as a LatLong for callers that ask
 * before the next update. After release the listener and manager are gone, refreshStatus does
 * nothing and no status is reported.
 */
package app.core.location.gps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.mapsforge.core.model.LatLong;

import app.map.GeoConverter;

/**
 * Follows the GPS provider of the LocationManager. Availability (AVAILABLE / UNAVAILABLE) is
 * reported when it changes, tracking (TRACKING_ENABLED / TRACKING_DISABLED) whenever it is switched.
 */
public class GpsTracker implements LocationListener {

    /**
     * Minimum interval between GPS updates; the distance threshold passed with it is 0 metres, so
     * no distance filter applies.
     */
    private static final long MIN_TIME_MS = 1000;

    public interface TrackingListener {
        void onLocationChanged(Location location);

        void onTrackingStatusChanged(GpsStatus trackingStatus);
    }

    private LocationManager locationManager;
    private TrackingListener listener;
    /**
     * Starts as UNAVAILABLE, so the first refreshStatus that finds the provider usable reports
     * AVAILABLE.
     */
    private GpsStatus status = GpsStatus.UNAVAILABLE;
    private boolean registered;
    private boolean tracking;
    private LatLong lastPosition;

    public GpsTracker(Activity activity, TrackingListener listener) {
        this.listener = listener;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks for GPS updates. Without the location permission nothing is registered and the status
     * stays UNAVAILABLE; refreshStatus tries again.
     */
    public void register() {
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, this);
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                lastPosition = GeoConverter.fromLocation(last);
            }
            registered = true;
        } catch (SecurityException | IllegalArgumentException e) {
            registered = false;
        }
    }

    public void unregister() {
        // After release the manager is null and updates cannot be removed here, so unregister has
        // to come before release.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        registered = false;
    }

    public void release() {
        listener = null;
        locationManager = null;
    }

    /**
     * Reads whether the GPS provider is usable now and reports it if that changed.
     */
    public void refreshStatus() {
        if (locationManager == null) {
            return;
        }
        if (!registered) {
            register();
        }
        // AVAILABLE needs both a successful registration and an enabled provider; for example,
        // permission granted but GPS switched off gives UNAVAILABLE.
        GpsStatus current = registered && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? GpsStatus.AVAILABLE : GpsStatus.UNAVAILABLE;
        if (current != status) {
            status = current;
            report(status);
        }
    }

    public GpsStatus getStatus() {
        return status;
    }

    public void startTracking() {
        // Reported on every call, even when tracking was already on.
        tracking = true;
        report(GpsStatus.TRACKING_ENABLED);
    }

    public void stopTracking() {
        tracking = false;
        report(GpsStatus.TRACKING_DISABLED);
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * The last fix, or null before the first one.
     */
    public LatLong getLastPosition() {
        return lastPosition;
    }

    private void report(GpsStatus reported) {
        if (listener != null) {
            listener.onTrackingStatusChanged(reported);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The cached position is updated even when no listener is left.
        lastPosition = GeoConverter.fromLocation(location);
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        refreshStatus();
    }

    @Override
    public void onProviderDisabled(String provider) {
        refreshStatus();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}

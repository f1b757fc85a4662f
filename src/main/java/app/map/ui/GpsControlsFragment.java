/*
 * Puts a GPS toggle button and a blinking map-centre marker on screen and keeps them in step with
 * a GpsTracker it owns. The tracker is created in onCreate with this fragment as its listener and
 * registered in onCreateView. It is asked to refresh its status on every resume and after any
 * activity result, then unregistered, released and dropped in onDetach. Each status it reports
 * goes first to the host activity through GpsFragmentListener and then drives the icon, an
 * automatic tracking start, or a prompt or toast. trackingPending remembers that location was
 * unavailable, so the next AVAILABLE report can prompt the user once.
 */
package app.map.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.location.gps.GpsStatus;
import app.core.location.gps.GpsTracker;
import eu.alvavan.zonescan.install.R;
import app.resources2.AppLayouts;
import app.resources2.DrawableIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.ui.base2.BaseFragment;

public class GpsControlsFragment extends BaseFragment implements View.OnClickListener, GpsTracker.TrackingListener {

    private GpsTracker gpsManager;
    private ImageButton gpsButton;
    public ImageView gpsCenterIcon;
    private GpsFragmentListener listener;
    /**
     * Set when location is found unavailable and cleared by the next AVAILABLE status, which
     * decides whether to prompt.
     */
    private boolean trackingPending = false;
    private boolean trackingByDefault = true;

    public interface GpsFragmentListener {
        void onLocationChanged(Location location);

        void onTrackingStatusChanged(GpsStatus trackingStatus);
    }

    /**
     * Only VISIBLE and INVISIBLE touch the animation; any other state, such as GONE, just sets
     * visibility and leaves a running blink alone.
     */
    private void setIconVisibility(ImageView icon, int visibilityState){
        icon.setVisibility(visibilityState);

        if(visibilityState == View.VISIBLE){
            icon.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.marker_blink));
        }

        if(visibilityState == View.INVISIBLE){
            icon.clearAnimation();
        }
    }

    /**
     * Runs on every resume. When location is off it marks tracking pending and shows the
     * enable_location message, the same type that onMainButtonClick answers by opening the
     * location settings.
     */
    private void enableGpsTrackingByDefault(){
        logger.info("enableGpsTrackingByDefault " +trackingByDefault);

        gpsManager.refreshStatus();

        if(gpsManager.getStatus() == GpsStatus.UNAVAILABLE){
            trackingPending = true;
            showMessage("enable_location");
        }
    }

    private void bindViews(View view) {
        gpsButton = view.findViewById(ViewIds.bEnableGpsTracking);
        gpsCenterIcon = view.findViewById(ViewIds.ivMapCenterGps);

        gpsButton.setOnClickListener(this);
    }

    /**
     * Drawables come through the host activity, so nothing changes while detached; the host must
     * be an AppCompatActivity for the cast.
     */
    public void updateGpsIcon(boolean tracking) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if(activity != null){
            if (tracking) {
                gpsButton.setImageDrawable(activity.getResources().getDrawable(DrawableIds.gps_active));
                setIconVisibility(gpsCenterIcon, View.VISIBLE);
            } else {
                gpsButton.setImageDrawable(activity.getResources().getDrawable(DrawableIds.gps));
                setIconVisibility(gpsCenterIcon, View.INVISIBLE);
            }
        }
    }

    public GpsTracker getGpsManager(){
        return gpsManager;
    }

    /**
     * Unlike onGpsButtonClick this never stops tracking when available, and the TRACKING_ENABLED
     * and TRACKING_DISABLED statuses do nothing.
     */
    public void toggleGpsTracking(){
        if(gpsManager != null){
            switch (gpsManager.getStatus()) {
                case AVAILABLE:
                    gpsManager.startTracking();
                    break;

                case UNAVAILABLE:
                    showToast(getResources().getString(StringResources.GPS_Tracking_Not_Available));
                    gpsManager.stopTracking();
                    break;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if(listener != null){
            listener.onLocationChanged(location);
        }
    }

    public GpsControlsFragment setTrackingByDefault(boolean trackingByDefault){
        this.trackingByDefault = trackingByDefault;
        return this;
    }

    /**
     * The host hears each status before the fragment reacts. Example: with trackingByDefault false
     * and location off at resume, trackingPending is set; the next AVAILABLE shows enable_tracking
     * once and clears it, and a later AVAILABLE with no UNAVAILABLE between shows nothing. With
     * trackingByDefault true, each AVAILABLE calls startTracking and no prompt appears.
     */
    @Override
    public void onTrackingStatusChanged(GpsStatus trackingStatus) {
        logger.info("GPS tracking status in gps fragment: " + trackingStatus.toString());

        if(listener != null){
            listener.onTrackingStatusChanged(trackingStatus);
        }

        switch (trackingStatus) {
            case TRACKING_ENABLED:
                updateGpsIcon(true);
                break;

            case TRACKING_DISABLED:
                updateGpsIcon(false);
                break;

            case AVAILABLE:
                if(trackingPending){
                    if(!trackingByDefault){
                        showMessage("enable_tracking");
                    }

                    trackingPending = false;
                }

                if(trackingByDefault){
                    gpsManager.startTracking();
                }
                break;

            case UNAVAILABLE:
                trackingPending = true;

                showToast(getResources().getString(StringResources.GPS_Tracking_Not_Available));
                gpsManager.stopTracking();
                break;
        }
    }

    /**
     * Toggles on the tracker's own isTracking flag, not the icon; while unavailable, a click only
     * warns and makes sure tracking is stopped.
     */
    public void onGpsButtonClick() {
        if(gpsManager != null){
            switch (gpsManager.getStatus()) {
                case AVAILABLE:
                    if(gpsManager.isTracking()){
                        gpsManager.stopTracking();
                    }
                    else {
                        gpsManager.startTracking();
                    }
                    break;

                case UNAVAILABLE:
                    showToast(getResources().getString(StringResources.GPS_Tracking_Not_Available));
                    gpsManager.stopTracking();
                    break;
            }
        }
    }

    @Override
    public void onMainButtonClick(String type) {
        super.onMainButtonClick(type);

        switch (type) {
            case "enable_location":
                startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                break;

            case "enable_tracking":
                gpsManager.startTracking();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code refreshes, so returning from the settings screen lets the tracker see a
        // provider the user just switched on.
        gpsManager.refreshStatus();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Hosts that do not implement GpsFragmentListener fail at attach with a
            // ClassCastException.
            listener = (GpsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == ViewIds.bEnableGpsTracking){
            onGpsButtonClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() != null){
            // gpsManager is used without null checks in the other lifecycle methods and callbacks,
            // so they rely on it being created here.
            gpsManager = new GpsTracker(getActivity(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppLayouts.fragment_map_controls_gps, container, false);
        bindViews(view);
        // Registered after bindViews, since status callbacks update gpsButton and gpsCenterIcon.
        gpsManager.register();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        gpsManager.unregister();
        gpsManager.release();

        // Clearing listener keeps later statuses from reaching a detached host.
        listener = null;
        gpsManager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        enableGpsTrackingByDefault();
    }

    @Override
    public void onSecondaryButtonClick(String type) {
        super.onSecondaryButtonClick(type);

        switch (type) {
            // Declining leaves trackingPending set, so a later AVAILABLE can still prompt.
            case "enable_location":
                break;
        }
    }
}

/*
 * Drives a GPS check on an alpha over a galnezo contact session and renders each satellite status
 * reply. The chain runs through callbacks: onActivityCreated starts the device service, and a
 * READY link status requests the alpha state. The alpha state reply switches GPS on. Each GPS
 * state reply is displayed and, while GPS is on, answered with another state request, so polling
 * is paced by replies. Status text goes to the host activity, which must implement
 * GpsFragmentListener, and callbacks with no GPS role go to the shared dispatcher helpers.
 */
package eu.alvavan.zonescan.install.device.maintenance.alpha;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.settings.sync.ConnectionType;
import app.settings.sync.ContactController;
import app.settings.sync.ContactEventDispatcher;
import app.settings.sync.ContactEvents;
import app.settings.sync.ContactListener;
import app.settings.sync.ContactRequest;
import app.data.export.MeasurementConverter;
import app.ui.base2.BaseFragment;
import app.galnezo.AlphaState;
import app.galnezo.CommSettings;
import app.galnezo.ConnectionStateEvent;
import app.galnezo.ConnectionTestEvent;
import app.galnezo.LogItemList;
import app.galnezo.LogTimeTable;
import app.galnezo.LoggerInfo;
import app.galnezo.ProgressEvent;
import app.galnezo.SatelliteStatus;
import app.sensor.deployment.device.logger.LoggerDevice;

import eu.alvavan.zonescan.install.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Polls an alpha's GPS over a galnezo session and shows the PPS time and count, the position and
 * twelve satellite rows.
 */
public class AlphaGpsStateFragment extends BaseFragment implements ContactListener {

    /**
     * Must be set through setAlphaDevice before the link becomes ready; its serial number
     * addresses every request.
     */
    private LoggerDevice alphaDevice;
    /**
     * Wall-clock time at which the reply's week value last increased; drives the red or green
     * colour of the count.
     */
    private Date lastPpsTime;
    /**
     * Highest week value seen so far; it only grows and stays 0 until a reply carries a positive
     * value.
     */
    private int lastPpsCount;
    private ContactController gpsSession;
    /**
     * True between a SWITCHING_ON and an OFF reply; while true, every state reply triggers the
     * next request.
     */
    private boolean gpsSwitchedOn;
    private GpsFragmentListener listener;
    /**
     * Taken from the alpha state reply's version and handed to the row adapter, which tints rows
     * only from 221 upward.
     */
    private int refreshInterval;


    public interface GpsFragmentListener {
        void updateStatus(String status);
    }

    private TextView ppsTimeView;
    private TextView ppsCountView;
    private TextView latitudeView;
    private TextView longitudeView;
    private ListView satelliteList;


    private void bindViews(View root) {
        ppsTimeView = (TextView) root.findViewById(R.id.tvPPSTime);
        ppsCountView = (TextView) root.findViewById(R.id.tvPPSCount);
        latitudeView = (TextView) root.findViewById(R.id.tvLatitude);
        longitudeView = (TextView) root.findViewById(R.id.tvLongitude);
        satelliteList = (ListView) root.findViewById(R.id.lvAlphaGpsInfo);
    }

    /**
     * Needs bindViews to have run, since it writes straight into the bound views, and it builds a
     * fresh adapter for every reply.
     */
    private void showGpsState(SatelliteStatus status) {

        ppsTimeView.setText(String.valueOf(status.getTimestamp()));
        ppsCountView.setText(String.valueOf(status.getWeek()));
        latitudeView.setText(String.valueOf(status.getLatitude()));
        longitudeView.setText(String.valueOf(status.getLongitude()));

        List<Map<String, String>> satellites = new ArrayList<>();
        // Reads twelve satellite slots per reply, indices 0 to 11, whatever the number in use.
        for (int i = 0; i < 12; i++) {
            Map<String, String> satellite = createSatelliteRow(
                    String.valueOf(status.getSatelliteId(i)),
                    String.valueOf(status.getSnr(i)),
                    Integer.toBinaryString(status.getElevation(i)),
                    String.valueOf(status.getChannelId(i)),
                    String.valueOf(status.getDoppler(i))

            );
            satellites.add(satellite);
        }

        // A count that has never risen above 0 is greyed; once it has, the colour shows how recent
        // the last rise is.
        if(lastPpsCount == 0){
            ppsCountView.setTextColor(getResources().getColor(R.color.gray));
        }
        if(lastPpsTime != null && lastPpsCount > 0) {
            Date currentTime = Calendar.getInstance().getTime();
            long difference = Math.abs(currentTime.getTime() - lastPpsTime.getTime());
            long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(difference);
            // More than three whole seconds since the last rise turns the count red. Example: a
            // rise 3900 ms ago truncates to 3 s and stays green, while 4000 ms gives 4 s and turns
            // red.
            boolean timeLapsed = (elapsedSeconds > 3 );
            ppsCountView.setTextColor(timeLapsed ? getResources().getColor(R.color.red)
                                                 : getResources().getColor(R.color.green));
        }

        // requireNonNull throws if a reply arrives after the fragment has left its activity.
        AlphaGpsRowAdapter adapter = new AlphaGpsRowAdapter(Objects.requireNonNull(getActivity()),satellites);
        adapter.setRowBackgroundFlag(refreshInterval);
        satelliteList.setAdapter(adapter);

    }

    @Override
    public void showStatus(String message){
        if( listener != null) {
            listener.updateStatus(message);
        }
    }

    /**
     * Maps its five arguments to the keys the row adapter reads; the Status value must be a binary
     * string because the adapter parses it in base 2.
     */
    protected Map<String, String> createSatelliteRow(String PRN, String SNR, String status, String elevation, String azimuth) {
        HashMap<String, String> satelliteRow = new HashMap<>();
        satelliteRow.put("PRN", PRN);
        satelliteRow.put("SNR", SNR);
        satelliteRow.put("Status", status);
        satelliteRow.put("Elevation", elevation);
        satelliteRow.put("Azimuth", azimuth);
        return satelliteRow;
    }

    public AlphaGpsStateFragment setAlphaDevice(LoggerDevice alphaDevice) {
        this.alphaDevice = alphaDevice;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment itself is the session's listener, so every galnezo callback lands in the
        // methods below.
        gpsSession = new ContactController(ConnectionType.CONNECT_GALNEZO, getActivity(), this);
        gpsSession.startDeviceService();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement GpsFragmentListener fails at attach time instead of
            // at the first status message.
            listener = (GpsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alpha_gps_state, container, false);
        bindViews(view);
        return view;
    }

    /**
     * onDestroy runs before onDetach, which drops the session's later replies but leaves the link
     * open, so the queued GPS stop request still reaches the alpha; the service closes the link
     * once no screen is bound to it. It is skipped when there is no galnezo pattern.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if( MeasurementConverter.getGalneZoPattern(getActivity()) != null) {
            gpsSession.stopGps(alphaDevice.getSerialNo(), MeasurementConverter.getGalneZoPattern(getActivity()));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Null when the fragment is detached before onActivityCreated ran; clearing the listener
        // first keeps later replies from reaching this fragment.
        if (gpsSession != null) {
            gpsSession.clearListener();
            gpsSession.unbindFromService();
        }
    }

    @Override
    public void onGpsState(SatelliteStatus gpsStatus) {
        // A null reply is ignored and sends no further request, which ends the polling.
        if (gpsStatus != null) {
            logger.debug("Received Alpha GPS Power State " + gpsStatus.getState());
            boolean stateRequested = false;
            if(gpsStatus.getState() != null) {
                // Other states only update the display, and polling continues if GPS was already
                // switched on.
                switch (gpsStatus.getState()) {
                    // The first request is sent here; stateRequested keeps the check below from
                    // sending a second one for the same reply.
                    case SWITCHING_ON:
                        gpsSwitchedOn = true;
                        logger.info("Alpha GPS Switched On");
                        logger.info("Alpha GPS State requested");
                        listener.updateStatus(getResources().getString(R.string.Alpha_GPS_State_Requested));
                        gpsSession.sendGpsStateRequest(this.alphaDevice.getSerialNo(), MeasurementConverter.getGalneZoPattern(getActivity()));
                        stateRequested = true;
                        break;
                    case OFF:
                        // Clearing the flag stops the reply-driven polling once this reply is
                        // shown.
                        gpsSwitchedOn = false;
                        logger.info("Alpha GPS Switched Off");
                        listener.updateStatus(getResources().getString(R.string.Alpha_GPS_Switched_Off));
                        break;
                }
            }
            // The time is recorded only when the week value rises, so repeated equal values let
            // the count age towards red.
            if (gpsStatus.getWeek() > lastPpsCount) {
                lastPpsCount = gpsStatus.getWeek();
                lastPpsTime = Calendar.getInstance().getTime();
            }
            showGpsState(gpsStatus);
            // Each reply while switched on asks for the next one, so the poll rate follows the
            // device's reply rate.
            if (gpsSwitchedOn && !stateRequested) {
                gpsSession.sendGpsStateRequest(this.alphaDevice.getSerialNo(), MeasurementConverter.getGalneZoPattern(getActivity()));
            }
        }
    }


    @Override
    public void onAlphaNotReached() {
        if( listener != null) {
            listener.updateStatus(getResources().getString(R.string.Device) + " " + getResources().getString(R.string.not_found));
        }
    }

    @Override
    public void onLinkStatus(ContactRequest contactRequest, ConnectionStateEvent connectionStateEvent) {
        // Only READY acts; every other link state is ignored.
        switch (connectionStateEvent.getState()) {
            case READY:
                gpsSession.startAlphaState(this.alphaDevice.getSerialNo(),this.alphaDevice.getType(),MeasurementConverter.getGalneZoPattern(getActivity()));
                break;
        }

    }

    /**
     * The alpha state reply switches the alpha's GPS on while a galnezo pattern exists; its
     * SWITCHING_ON reply starts the GPS state polling. The reply's version sets the row colouring
     * threshold.
     */
    @Override
    public void onAlphaState(AlphaState alphaState) {
        refreshInterval = alphaState.getVersion();

        if( MeasurementConverter.getGalneZoPattern(getActivity()) != null) {
            gpsSession.startGps(this.alphaDevice.getSerialNo(), MeasurementConverter.getGalneZoPattern(getActivity()));
        }
    }

    /**
     * This and the callbacks below have no GPS role here and pass the event on to the dispatcher
     * helpers with this fragment as source.
     */
    @Override
    public void onAlphaInstallationMode() {
        ContactEventDispatcher.notifyAlphaInstallation(this);
    }

    @Override
    public void onLogFileReceived(LogItemList logItemList) {
        ContactEventDispatcher.notifyLogFile(this, logItemList);
    }

    @Override
    public void onTestEmailSent() {
        ContactEventDispatcher.notifyTestEmailSent(this);
    }

    @Override
    public void onProgress(int channel, double value) {
        ContactEvents.notifyProgress(this, channel, value);
    }

    @Override
    public void onConnectionTest(ConnectionTestEvent connectionTestEvent) {
        ContactEventDispatcher.notifyConnectionTest(this, connectionTestEvent);
    }

    @Override
    public void onSettingsReceived(CommSettings commSettings) {
        ContactEventDispatcher.notifySettingsReceived(this, commSettings);
    }

    @Override
    public void onLoggerState(LoggerInfo loggerInfo) {
        ContactEventDispatcher.notifyLoggerState(this, loggerInfo);
    }

    @Override
    public void onAntennaSearchStarted() {
        ContactEventDispatcher.notifyAntennaSearch(this);
    }

    @Override
    public void onModemInit(LogTimeTable logTimeTable) {
        ContactEventDispatcher.notifyModemInit(this, logTimeTable);
    }

    @Override
    public void onSettingsTransferred() {
        ContactEventDispatcher.notifySettingsTransferred(this);
    }

    @Override
    public void onWakeup(int percentage) {
        ContactEvents.notifyWakeup(this, percentage);
    }

    @Override
    public void onFirmwareProgress(ProgressEvent progressEvent) {
        ContactEventDispatcher.notifyFirmwareProgress(this, progressEvent);
    }

}

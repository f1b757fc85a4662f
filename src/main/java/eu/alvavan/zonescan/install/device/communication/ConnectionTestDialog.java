package eu.alvavan.zonescan.install.device.communication;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.data.export.MeasurementConverter;
import app.settings.sync.ConnectionType;
import app.settings.sync.ContactController;
import app.settings.sync.ContactEventDispatcher;
import app.settings.sync.ContactEvents;
import app.settings.sync.ContactListener;
import app.settings.sync.ContactRequest;
import app.selection.SelectionManager;
import app.device.StorageSlot;
import app.galnezo.AlphaState;
import app.galnezo.CommSettings;
import app.galnezo.ConnectionStateEvent;
import app.galnezo.ConnectionTest;
import app.galnezo.ConnectionTestEvent;
import app.galnezo.LogItemList;
import app.galnezo.LogTimeTable;
import app.galnezo.LoggerInfo;
import app.galnezo.ProgressEvent;
import app.galnezo.SatelliteStatus;
import app.sensor.deployment.device.DeviceType;

import eu.alvavan.common.android.ui.util.SerialNumberParser;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.install.DeploymentHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog that runs a connection test between two devices given by serial numbers. It shows
 * progress, status and RSSI, and on bFinish stores the antenna slot and RSSI for the current
 * project. Of the ContactListener callbacks, only onConnectionTest and onLinkStatus
 * are handled here; the rest are forwarded.
 */
public class ConnectionTestDialog extends DialogFragment implements View.OnClickListener, ContactListener {
    private Logger logger = LoggerFactory.getLogger(ConnectionTestDialog.class);

    /**
     * Elapsed progress in milliseconds
     */
    private int progress = 0;

    /**
     * Context
     */
    private Context context;
    private ContactController connection;

    /**
     * The listener for the dialog
     */
    private ConnectionTestListener listener;

    /**
     * The connection test state fields
     */
    private TextView statusView;
    private TextView rssiView;
    private ProgressBar progressBar;

    /**
     * The view elements
     */
    private Spinner antennaSpinner;

    /**
     * The primary serial number of the device.
     */
    private Integer serialNo = -1;

    /**
     * The type of the device.
     */
    private DeviceType deviceType;

    /**
     * The secondary serial number of the device.
     */
    private Integer remoteSerialNo = -1;

    /**
     * The antenna index
     */
    private Integer antennaIndex = -1;

    /**
     * The RSSI result
     */
    private int rssi;

    /**
     * has a result been received
     */
    private boolean resultReceived = false;

    /**
     * Empty default constructor
     */
    public ConnectionTestDialog() {
    }

    /**
     * The context is kept for string lookups in the result callbacks. Serial numbers, antenna
     * index and listener must be set before onCreateView, because the test starts there with
     * whatever values are present (-1 by default).
     */
    public static ConnectionTestDialog newInstance(Context context) {
        ConnectionTestDialog ret = new ConnectionTestDialog();
        ret.context = context;
        return ret;
    }

    /**
     * Apply the connection test results to the connection.
     */
    private void applyResults() {

        // Nothing is written unless both serial numbers parse. Any pairing other than the two
        // below also writes nothing.
        DeploymentHelper deploymentHelper = new DeploymentHelper();

        //Figure out which devices we have
        SerialNumberParser.SerialParseResult primarySerial = SerialNumberParser.parseDeviceSerial(getActivity(), Integer.toString(serialNo));
        // Repeater to Alpha writes the spinner's slot and the RSSI under the primary serial
        // number. Repeater or Alpha to Logger clears the logger's connector and writes the RSSI
        // under the remote serial number.
        SerialNumberParser.SerialParseResult secondSerial = SerialNumberParser.parseDeviceSerial(getActivity(), Integer.toString(remoteSerialNo));

        if (secondSerial != null && primarySerial != null) {
            //There is a repeater we only need to update the info to repeater
            if (primarySerial.getDeviceType() == DeviceType.REPEATER && secondSerial.getDeviceType() == DeviceType.ALPHA) {
                //Apply the selected grid to the repeater
                deploymentHelper.updateRepeaterAntennaConnector(SelectionManager.getInstance().getProjectId(), serialNo,
                        StorageSlot.values()[antennaSpinner.getSelectedItemPosition()]);

                // rssi is the last value passed to showResult, so it is 0 when no result arrived.
                deploymentHelper.updateRepeaterRssi(SelectionManager.getInstance().getProjectId(), serialNo, rssi);
            }

            //No repeater!
            else if ((primarySerial.getDeviceType() == DeviceType.REPEATER || primarySerial.getDeviceType() == DeviceType.ALPHA) && secondSerial.getDeviceType() == DeviceType.LOGGER) {

                //Since we have no repeater set the connection to null
                deploymentHelper.updateLoggerAntennaConnector(SelectionManager.getInstance().getProjectId(), remoteSerialNo, null);

                deploymentHelper.updateLoggerRssi(SelectionManager.getInstance().getProjectId(), remoteSerialNo, rssi);
            }
        }
    }

    /**
     * Start the connection test process.
     */
    private void startConnectionTest(Integer serialNo, Integer remoteSerialNo, Integer currentConnectorIndex) {
        logger.info("Connection test between serialNo = " + serialNo + " and remoteSerialNo = " + remoteSerialNo);
        // A new controller is made per start, with this dialog as its listener. Its events come
        // back through onConnectionTest and onLinkStatus.
        connection = new ContactController(ConnectionType.CONNECTION_TEST, getActivity(), this);
        connection.setLoggerNo(serialNo);
        connection.setRemoteSerial(remoteSerialNo);
        connection.setMasterAntenna(currentConnectorIndex);

        // When not yet connected, only startDeviceService() is called. The progress animation begins once the
        // controller reports READY.
        if (!connection.isServiceConnected()) {
            connection.startDeviceService();
        }

        else {
            //Correctly initialize the connection
            String linkRate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("Link_Pref_Key", null);
            String linkRateString = MeasurementConverter.buildLinkPattern(getActivity(), linkRate);
            connection.startConnectionTest(serialNo, remoteSerialNo, currentConnectorIndex, linkRateString);
        }
    }

    /**
     * Start the progress bar animation
     */
    private void startProgressAnimation() {

        //Create a new handler
        final Handler handler = new Handler();

        //Start a progress thread
        new Thread(() -> {
            // progress counts milliseconds in 200 ms steps up to 120000 (two minutes). For
            // example, after 30 s it is 30000, which shows as 25 percent. The loop ends on a
            // result or at the cap, so the timeout fires after about 600 steps.
            do {
                if (progress >= 60 * 2 * 1000) {
                    break;
                }
                progress += 200;

                try {
                    // Sleep for 200 milliseconds.
                    // Just to display the progress slowly
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and does not end the loop.
                    logger.error(e.getMessage());
                }

                // Update the progress bar after every step
                final int percent = Math.round((float) progress / (float) (60 * 2 * 1000) * 100f);
                // The Handler is bound to the looper of the thread that called
                // startProgressAnimation, so bar updates run there.
                handler.post(() -> progressBar.setProgress(percent));

                //Stop once a result has been received
            } while (!resultReceived);

            //Trigger the completion or the failure
            //when timeout
            if(getActivity() != null) {
                // If the fragment is detached by now, neither the indeterminate switch nor
                // onTimeout happens.
                getActivity().runOnUiThread(() -> {
                    if (resultReceived) {
                        progressBar.setIndeterminate(true);
                    } else {
                        if (listener != null) {
                            listener.onTimeout();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Show the result.
     *
     * @param rssi      the rssi value of remote device
     * @param antenna   the antenna grid
     */
    private void showResult(int rssi, int antenna) {
        // An RSSI of 0 means no result: the status is left as it was, resultReceived stays false,
        // and the value shows as "-- dBm". Any other value needs antenna to be a valid StorageSlot
        // index.
        if (rssi != 0) {
            resultReceived = true;
            //The status
            String status = String.format(
                    context.getString(R.string.Received_Result),
                    StorageSlot.values()[antenna].getLabel()
            );
            status += " " + context.getString(R.string.Antenna);

            //Set the status
            statusView.setText(status);

            antennaSpinner.setSelection(StorageSlot.values()[antenna].ordinal());
        }

        //Show the RSSI result
        this.rssi = rssi;
        String value = rssi == 0 ? "-- dBm" : Integer.toString(rssi) + " dBm";
        rssiView.setText(value);

        //Display the quality of the connection
        if (rssi >= -70) {
            rssiView.setTextColor(getResources().getColor(R.color.green_dark));
        } else if (rssi >= -95) {
            rssiView.setTextColor(getResources().getColor(R.color.correlation_color_yellow));
        } else {
            rssiView.setTextColor(getResources().getColor(R.color.dark_red));
        }
    }

    @Override
    public void showStatus(String s) {
        statusView.setText(s);
    }

    @Override
    public void onConnectionTest(ConnectionTestEvent event) {

        final ConnectionTest test = event.getTest();

        //Status should change according to the incoming data
        switch (test.getState()) {
            // deviceType is only set when both serial numbers parsed in onCreateView. Otherwise
            // the status is left unchanged.
            case SEARCHING_MASTER:
                if (deviceType != null) {
                    statusView.setText(deviceType == DeviceType.REPEATER ? context.getString(R.string.Searching_repeater) : context.getString(R.string.Searching_alpha));
                }
                break;
            case WAITING:
                // A late WAITING does not overwrite a result that is already shown.
                if(!resultReceived) {
                    statusView.setText(context.getString(R.string.Waiting_For_Result));
                    rssiView.setText("-- dBm");
                }
                break;
            case RESULT:
                // The test's quality value is used as the StorageSlot index.
                showResult(test.getRemoteRssi(), test.getQuality());
                break;
        }
    }

    public void setSerialNos(Integer serialNo, Integer remoteSerialNo) {
        this.serialNo = serialNo;
        this.remoteSerialNo = remoteSerialNo;
    }

    public void setAntennaIndex(Integer antennaIndex) {
        this.antennaIndex = antennaIndex;
    }

    public void setListener(ConnectionTestListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bFinish) {
            dismiss();

            applyResults();
            if (listener != null) {
                listener.onFinished();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the view
        View v = inflater.inflate(R.layout.connection_test_dialog, container, false);
        if (context == null) {
            context = getActivity();
        }

        //Remove title and background
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if(window != null) window.setBackgroundDrawableResource(android.R.color.transparent);

        //Get the serial numbers
        SerialNumberParser.SerialParseResult primarySerial = SerialNumberParser.parseDeviceSerial(getActivity(), Integer.toString(serialNo));
        SerialNumberParser.SerialParseResult secondSerial = SerialNumberParser.parseDeviceSerial(getActivity(), Integer.toString(remoteSerialNo));

        //Get the antenna
        View lvAntennas = v.findViewById(R.id.lvAntennaSelection);

        //Get the headline
        TextView tvHeadline = (TextView) v.findViewById(R.id.tvConnectionTestHeadline);

        // If either serial number fails to parse, the headline and antenna list keep their layout
        // defaults, and deviceType stays null.
        if (secondSerial != null && primarySerial != null) {

            deviceType = primarySerial.getDeviceType();

            //Show the antennas only for a repeater to alpha or an alpha to logger test
            boolean showAntennas = primarySerial.getDeviceType() == DeviceType.REPEATER && secondSerial.getDeviceType() == DeviceType.ALPHA
                    || primarySerial.getDeviceType() == DeviceType.ALPHA && secondSerial.getDeviceType() == DeviceType.LOGGER;

            if (showAntennas) {
                lvAntennas.setVisibility(View.VISIBLE);
            } else {
                lvAntennas.setVisibility(View.GONE);
            }

            tvHeadline.setText(String.format(getResources().getString(R.string.Connection_Test_Between), primarySerial.getDeviceType().toString(), primarySerial.getSerialNumber(), secondSerial.getDeviceType().toString(), secondSerial.getSerialNumber()));
        }

        //Get the progress bar
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        // Triple height makes the progress bar easier to see.
        progressBar.setScaleY(3f);

        //Get the text views
        statusView = (TextView) v.findViewById(R.id.tvStatus);
        rssiView = (TextView) v.findViewById(R.id.tvRSSIVal);

        //Get the spinner and show the available antenna grids
        antennaSpinner = (Spinner) v.findViewById(R.id.spAntenna);

        // The values are listed in ordinal order, so spinner position equals StorageSlot ordinal.
        // applyResults relies on this.
        ArrayAdapter<StorageSlot> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, StorageSlot.values());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        antennaSpinner.setAdapter(adapter);
        // The selection is set only by a result, never by the user.
        antennaSpinner.setEnabled(false);

        //Get the confirm button
        Button bConfirm = (Button) v.findViewById(R.id.bFinish);
        bConfirm.setOnClickListener(this);

        //Start connection test
        //Use primary serial number to keep track of the test
        startConnectionTest(serialNo, remoteSerialNo, antennaIndex);

        //Make the fragment not cancelable
        setCancelable(false);
        return v;
    }

    @Override
    public void onDestroy() {
        // A running test is stopped before the controller is closed and released.
        super.onDestroy();
        if(connection != null) {
            if(connection.isServiceConnected() && connection.getService().isTesting()) connection.stopConnectionTest();
            connection.disconnectGalnezo();
            connection.unbindFromService();
        }
    }

    @Override
    public void onLinkStatus(ContactRequest contactRequest, ConnectionStateEvent connectionStateEvent) {
        switch (connectionStateEvent.getState()) {
            // Only READY is acted on; it starts the progress animation.
            case READY:
                startProgressAnimation();
                break;

        }
    }

    @Override
    public void onAlphaInstallationMode() {
        // These callbacks have no local handling and are passed to the shared dispatcher.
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
    public void onProgress(int i, double v) {
        ContactEvents.notifyProgress(this, i, v);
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
    public void onGpsState(SatelliteStatus satelliteStatus) {
        ContactEventDispatcher.notifyGpsState(this, satelliteStatus);
    }

    @Override
    public void onModemInit(LogTimeTable logTimeTable) {
        ContactEventDispatcher.notifyModemInit(this, logTimeTable);
    }

    @Override
    public void onAlphaNotReached() {
        ContactEventDispatcher.notifyAlphaNotReached(this);
    }

    @Override
    public void onSettingsTransferred() {
        ContactEventDispatcher.notifySettingsTransferred(this);
    }

    @Override
    public void onWakeup(int i) {
        ContactEvents.notifyWakeup(this, i);
    }

    @Override
    public void onAlphaState(AlphaState alphaState) {
        ContactEventDispatcher.notifyAlphaState(this, alphaState);
    }

    @Override
    public void onFirmwareProgress(ProgressEvent progressEvent) {
        ContactEventDispatcher.notifyFirmwareProgress(this, progressEvent);
    }

    /**
     * onFinished follows bFinish after results are applied. onTimeout runs on the UI thread when
     * two minutes pass without a result.
     */
    public interface ConnectionTestListener {

        void onFinished();

        void onTimeout();
    }
}

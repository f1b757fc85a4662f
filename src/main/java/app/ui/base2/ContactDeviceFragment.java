/*
 * Shows the status of one alpha, repeater or logger reached through a ContactController, as
 * title/value rows in a list, and passes short status lines to the host activity through
 * StatusListener. The caller sets the type, and optionally the number and alpha config, before
 * onCreate, which builds the controller. The view starts with placeholder rows and a 45 second
 * timeout. A button click parses the serial and calls connectDevice. Replies come back through
 * onAlphaState and onLoggerState, which refill the shared rows list. Most other ContactListener
 * callbacks are only forwarded to ContactEventDispatcher or ContactEvents, and onDestroyView
 * disconnects and unbinds the controller.
 */
package app.ui.base2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import app.settings.sync.ContactEventDispatcher;
import app.settings.sync.ContactEvents;
import app.settings.sync.ContactListener;
import app.settings.sync.ConnectionType;
import app.settings.sync.ContactController;
import app.settings.sync.ContactRequest;
import app.resources2.AppLayouts;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.device.AlphaModel;
import app.device.StorageSlot;
import app.galnezo.ConnectionStateEvent;
import app.galnezo.LoggerInfo;
import app.galnezo.LogTimeTable;
import app.galnezo.ConnectionTestEvent;
import app.galnezo.ProgressEvent;
import app.galnezo.SatelliteStatus;
import app.galnezo.CommSettings;
import app.galnezo.LogItemList;
import app.sensor.deployment.device.DeviceType;
import app.data.export.MeasurementConverter;
import app.ui.time.TimeFormatter;
import datetime.DateFormats;
import eu.alvavan.common.android.ui.util.SerialNumberParser;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ContactDeviceFragment extends BaseFragment implements
        ContactListener, View.OnClickListener {

    /**
     * Values last shown for an alpha. Battery, firmware and time come from onAlphaState;
     * antennaCode and radioSignal are filled in later by handleStatus from status replies.
     */
    private class AlphaState {
        private int deviceNr;
        private double battery;
        private int firmware;
        private Date lastTime;
        private int antennaCode;
        private int radioSignal;

    }

    /**
     * Backs the SimpleAdapter, so it is cleared and refilled in place; assigning a new list would
     * leave the adapter showing the old one.
     */
    private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    protected BaseAdapter adapter;
    /**
     * Null until given by setDeviceNr or parsed from the input field in onClick.
     */
    private Integer deviceNr;
    private DeviceType deviceType;
    private ContactController controller;
    private EditText deviceNrInput;
    /**
     * One decimal place with no forced leading digit, e.g. 3.456 gives "3.5" and 0.5 gives ".5".
     */
    private NumberFormat numberFormat = new DecimalFormat("#.0");
    /**
     * 12-hour clock without AM/PM, so 14:05:09 is shown as "2:05:09".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm:ss", Locale.ENGLISH);
    private StatusListener listener;
    /**
     * Written by the timer thread and read in handleStatus to choose between the searching text
     * and the not-found text.
     */
    private boolean timedOut = false;
    /**
     * Set once an alpha state has arrived for an alpha; after that, handleStatus feeds logger
     * replies into alphaState instead of the device rows.
     */
    private boolean continuousAlpha = false;
    private AlphaState alphaState;
    private AlphaModel alphaConfig;;

    /**
     * Returns this so setters can be chained; the type must be set before onCreate.
     */
    public ContactDeviceFragment setDeviceType(DeviceType type) {
        deviceType = type;
        return this;
    }

    public ContactDeviceFragment setDeviceNr(Integer nr) {
        deviceNr = nr;

        return this;
    }

    /**
     * The "title" and "data" keys must match the from columns in setupViews or the row stays
     * blank.
     */
    private void addRow(int id, String data) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("title", getString(id));
        map.put("data", data);
        rows.add(map);
    }

    /**
     * E.g. ALPHA with number 1234 gives the Contact_Alpha text followed by " 1234"; without a type
     * the generic Contact_Device text is used.
     */
    private String getDeviceTitle() {
        String title = getString(StringResources.Contact_Device);
        if (deviceType != null) {
            switch (deviceType) {
                case ALPHA:
                    title = getString(StringResources.Contact_Alpha);
                    break;
                case REPEATER:
                    title = getString(StringResources.Contact_Repeater);
                    break;
                case LOGGER:
                    title = getString(StringResources.Contact_Logger);
                    break;
            }
        }
        // add device nr if it's set
        if (deviceNr != null) {
            title += " " + deviceNr;
        }
        return title;
    }

    /**
     * Appends deviceNr to the type's searching text; a null or unlisted type yields an empty
     * string.
     */
    private String getSearchingText() {
        if (deviceType != null) {
            switch (deviceType) {
                case ALPHA:
                    return getString(StringResources.Searching_alpha) + " " + deviceNr;

                case REPEATER:
                    return getString(StringResources.Searching_repeater) + " " + deviceNr;

                case LOGGER:
                    return getString(StringResources.Searching_logger) + " " + deviceNr;

            }
        }
        return "";
    }

    /**
     * A number given in advance is shown and the field is disabled, so only a device chosen by the
     * caller can be contacted.
     */
    private void setupViews(View view) {
        deviceNrInput = (EditText) view.findViewById(ViewIds.etContactDevice);
        if (deviceNr != null) {
            deviceNrInput.setText(deviceNr.toString());
            deviceNrInput.setEnabled(false);
        }
        view.findViewById(ViewIds.bContactDevice).setOnClickListener(this);
        ListView listView = (ListView) view.findViewById(ViewIds.lvContactDevice);

        // Specify the columns we want to display in the result
        String[] from = new String[]{"title", "data"};

        // Specify the corresponding layout elements where we want the columns to go
        int[] to = new int[]{ViewIds.tvDataKey, ViewIds.tvDataValue};

        adapter = new SimpleAdapter(getActivity(), rows,
                AppLayouts.data_row, from, to);
        listView.setAdapter(adapter);
        // Alphas use five rows and the other types nine, so the placeholder set must match the
        // type that later fills it.
        if (deviceType == DeviceType.ALPHA) {
            updateAlphaState(null);
        } else {
            updateDeviceState(null);
        }
    }

    /**
     * Each call clears the flag and schedules a new Timer that sets it to true after 45 s.
     */
    private void startTimeout() {
        timedOut = false;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                timedOut = true;
            }
        }, 45000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionType connectionType = ConnectionType.CONNECT_GALNEZO;
        // deviceType must be set before onCreate; a null type throws here. Types not listed keep
        // CONNECT_GALNEZO.
        switch (deviceType) {
            case ALPHA:
                connectionType = ConnectionType.CONTACT_ALPHA;
                break;
            case REPEATER:
                connectionType = ConnectionType.CONTACT_REPEATER;
                break;
            case LOGGER:
                connectionType = ConnectionType.CONTACT_LOGGER;
                break;
        }
        // The fragment itself is the listener, so every controller callback arrives in the methods
        // below.
        controller = new ContactController(connectionType, getActivity(), this);
        // alphaConfig must already be set through setAlphaConfig, or null is passed here.
        controller.setAlphaType(alphaConfig);
    }

    /**
     * Logger state queries are stopped only for non-alpha types before the Galnezo link is dropped
     * and the service unbound.
     */
    private void releaseController() {
        if (controller != null) {
            if (deviceType != DeviceType.ALPHA) {
                controller.stopLoggerState();
            }
            controller.disconnectGalnezo();
            controller.unbindFromService();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHostTitle(getDeviceTitle());

        View view = inflater.inflate(AppLayouts.fragment_contact_device, container,
                false);
        setupViews(view);
        // The 45 s window starts when the view opens and restarts on each connect click.
        startTimeout();
        return view;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseController();
    }

    /**
     * A null reply or any nonzero status shows dashes in all nine rows; otherwise every row is
     * filled from the LoggerInfo fields.
     */
    private void updateDeviceState(LoggerInfo loggerInfo) {
        rows.clear();

        if (loggerInfo == null || loggerInfo.status != 0) {
            addRow(StringResources.Battery, "-");
            addRow(StringResources.Firmware, "-");
            addRow(StringResources.Temperature, "-");
            addRow(StringResources.Radio_Active, "-");
            addRow(StringResources.Noise_Level_Meas, "-");
            addRow(StringResources.Histograms_stored, "-");
            addRow(StringResources.Correlation_at, "-");
            addRow(StringResources.Correlation_recording_stored, "-");
            addRow(StringResources.Radio_signal, "-");
        } else {
            addRow(StringResources.Battery, numberFormat.format(loggerInfo.ratio) + " V");

            // E.g. channelCount 23 and unit 4 give "2.3.4".
            addRow(StringResources.Firmware, loggerInfo.channelCount / 10 + "."
                    + loggerInfo.channelCount % 10 + "."
                    + loggerInfo.unit);
            addRow(StringResources.Temperature, loggerInfo.offset + " \u00B0C");


            String fStart = TimeFormatter.formatDate(DateFormats.toDate(loggerInfo.mode));
            String fEnd = TimeFormatter.formatDate(DateFormats.toDate(loggerInfo.version));
            addRow(StringResources.Radio_Active, fStart + "-" + fEnd);

            fStart = TimeFormatter.formatDate(DateFormats.toDate(loggerInfo.type));
            // The end value adds round(channel * level / 60) to type, e.g. channel 120 and level
            // 30 add 60, before converting to a date.
            fEnd = TimeFormatter.formatDate(DateFormats.toDate(loggerInfo.type + (int) Math.round((double) loggerInfo.channel * loggerInfo.level / 60.0)));
            addRow(StringResources.Noise_Level_Meas, fStart + "-" + fEnd);

            addRow(StringResources.Histograms_stored, loggerInfo.moduleType + " " + getString(StringResources.days));

            String cEnd;

            // An alarm hides the value; without one, an invalid interval shows " -".
            if (loggerInfo.hasAlarm()) {
                cEnd = getString(StringResources.Not_Available);
            } else {
                if (DateFormats.isValid(loggerInfo.interval)) {
                    cEnd = TimeFormatter.formatDate(DateFormats.toDate(loggerInfo.interval));
                } else {
                    cEnd = " -";
                }
            }
            addRow(StringResources.Correlation_at, cEnd);


            addRow(StringResources.Correlation_recording_stored,
                    getString(loggerInfo.isEnabled() ? StringResources.Yes : StringResources.No));

            addRow(StringResources.Radio_signal, loggerInfo.extra + "");
        }
        // Needed after each rebuild so the list redraws the new rows.
        adapter.notifyDataSetChanged();
    }

    private void updateAlphaState(AlphaState state) {
        rows.clear();
        logger.info("updating alpha state " + state);
        if (state == null) {
            addRow(StringResources.Battery, "-");
            addRow(StringResources.Firmware, "-");
            addRow(StringResources.Time, "-");
            addRow(StringResources.Antenna, "-");
            addRow(StringResources.Radio_signal, "-");
        } else {
            // Rows come from the cached alphaState, so values from earlier replies stay until
            // overwritten.
            addRow(StringResources.Battery, numberFormat.format(state.battery) + " V");
            // versionCode of 110 corresponds to firmware 1.10
            addRow(StringResources.Firmware, (state.firmware / 100) + "." + (state.firmware % 100));
            String time = "-";
            if (state.lastTime != null) {
                time = TimeFormatter.formatDate(state.lastTime);
            }
            addRow(StringResources.Time, time);
            // An antennaCode that StorageSlot.fromId does not map to a slot shows "-".
            StorageSlot slot = StorageSlot.fromId(state.antennaCode);
            addRow(StringResources.Antenna, "" + (slot != null ? slot.getLabel() : "-"));
            addRow(StringResources.Radio_signal, "" + state.radioSignal);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * The host activity must implement StatusListener; otherwise this throws a ClassCastException
     * with the activity name.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (StatusListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * If the service is not bound yet, only the service start is requested; the state query begins
     * on a later call. Nothing starts when no Galnezo pattern is available.
     */
    public void connectDevice(int nr) {
        controller.setLoggerNo(nr);
        if (!controller.isServiceConnected()) {
            controller.startDeviceService();
        } else {
            if (MeasurementConverter.getGalneZoPattern(getActivity()) != null) {
                if (deviceType == DeviceType.ALPHA) {
                    controller.startAlphaState(nr, alphaConfig, MeasurementConverter.getGalneZoPattern(
                            getActivity()));

                } else {
                    controller.startLoggerState(nr, MeasurementConverter.getGalneZoPattern(getActivity()));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ViewIds.bContactDevice == id) {
            // An unparsable serial shows a toast and leaves the number, timeout and rows as they
            // were.
            String serial = deviceNrInput.getText().toString().trim();
            SerialNumberParser.SerialParseResult res = SerialNumberParser
                    .parseDeviceSerial(getActivity(), serial);
            if (res == null) {
                Toast.makeText(getActivity(), StringResources.Invalid_Device_Nr, Toast.LENGTH_LONG).show();
                return;
            }
            // The parsed number replaces deviceNr before connecting, so replies are matched
            // against the new device.
            deviceNr = res.getSerialNumber();
            connectDevice(deviceNr);
            startTimeout();
            if (deviceType == DeviceType.ALPHA) {
                updateAlphaState(null);
            } else {
                updateDeviceState(null);
            }
        }
    }

    /**
     * This and the following forwarding callbacks hand the event and this fragment to
     * ContactEventDispatcher without touching the rows.
     */
    @Override
    public void onTestEmailSent() {
        ContactEventDispatcher.notifyTestEmailSent(this);
    }

    @Override
    public void onAntennaSearchStarted() {
        ContactEventDispatcher.notifyAntennaSearch(this);
    }

    @Override
    public void onAlphaInstallationMode() {
        ContactEventDispatcher.notifyAlphaInstallation(this);
    }

    @Override
    public void onSettingsTransferred() {
        ContactEventDispatcher.notifySettingsTransferred(this);
    }

    @Override
    public void onLogFileReceived(LogItemList logs) {
        ContactEventDispatcher.notifyLogFile(this, logs);
    }

    @Override
    public void onAlphaNotReached() {
        // listener is null until onAttach has run.
        if (listener != null) {
            listener.showText(
                    getResources().getString(StringResources.Device) + " " + getResources().getString(StringResources.not_found));
        }
    }

    @Override
    public void onGpsState(SatelliteStatus status) {
        ContactEventDispatcher.notifyGpsState(this, status);
    }

    @Override
    public void onConnectionTest(ConnectionTestEvent event) {
        ContactEventDispatcher.notifyConnectionTest(this, event);
    }

    @Override
    public void onSettingsReceived(CommSettings settings) {
        ContactEventDispatcher.notifySettingsReceived(this, settings);
    }

    @Override
    public void onModemInit(LogTimeTable timeTable) {
        ContactEventDispatcher.notifyModemInit(this, timeTable);
    }

    /**
     * Link status, progress and wakeup go to ContactEvents, not ContactEventDispatcher.
     */
    @Override
    public void onLinkStatus(ContactRequest reqCode, ConnectionStateEvent evt) {
        ContactEvents.notifyStatus(this, reqCode, evt);
    }

    @Override
    public void onFirmwareProgress(ProgressEvent evt) {
        ContactEventDispatcher.notifyFirmwareProgress(this, evt);
    }

    @Override
    public void onProgress(int total, double evt) {
        ContactEvents.notifyProgress(this, total, evt);
    }

    @Override
    public void onWakeup(int code) {
        ContactEvents.notifyWakeup(this, code);
    }

    /**
     * The parameter is the app.galnezo type, not the inner AlphaState. Only the first four fields
     * are copied, so antenna and signal from earlier replies are kept. For an alpha this switches
     * on continuous mode and starts logger state queries for deviceNr.
     */
    @Override
    public void onAlphaState(app.galnezo.AlphaState alphaState) {
        if (this.alphaState == null) {
            this.alphaState = new AlphaState();
        }
        this.alphaState.deviceNr = alphaState.getAlphaNumber();
        this.alphaState.battery = alphaState.getBatteryVoltage();
        this.alphaState.firmware = alphaState.getVersion();
        this.alphaState.lastTime = alphaState.getAlphaTime();
        updateAlphaState(this.alphaState);
        if (deviceType == DeviceType.ALPHA) {
            continuousAlpha = true;
            logger.info("started continuous alpha state for alpha " + deviceNr);
            controller.startLoggerState(deviceNr, MeasurementConverter.getGalneZoPattern(
                    getActivity()));
        }
    }

    @Override
    public void onLoggerState(LoggerInfo loggerInfo) {
        handleStatus(loggerInfo);
    }

    /**
     * Replies after the fragment is detached or null replies are dropped. The time is shown only
     * for a zero status with a time from deviceNr; otherwise the searching or not-found text is
     * shown, depending on timedOut.
     */
    public void handleStatus(LoggerInfo loggerInfo) {
        if (!isAdded()) {
            return;
        }
        if (loggerInfo == null) {
            return;
        }
        // deviceNr is unboxed for this comparison, so it must be set before replies arrive.
        if (loggerInfo.status == 0 &&
                loggerInfo.time != null && loggerInfo.loggerNumber == deviceNr) {
            listener.showText(timeFormat.format(loggerInfo.time));
        } else {
            if (!timedOut) {
                listener.showText(getSearchingText());
            } else {
                listener.showText(getResources().getString(StringResources.not_found) + " - "
                        + getResources().getString(StringResources.outside_radio_window));
            }
        }
        // In continuous alpha mode only replies for the cached alpha fill antenna from channel and
        // signal from extra; the return keeps the nine-row device layout from replacing the alpha
        // rows.
        if (continuousAlpha && alphaState != null && deviceType == DeviceType.ALPHA) {
            if (alphaState.deviceNr == deviceNr) {
                alphaState.antennaCode = loggerInfo.channel;
                alphaState.radioSignal = loggerInfo.extra;
                logger.info("updating continuous alpha state for alpha " + deviceNr);
                updateAlphaState(alphaState);
            }
            return;
        }
        // Non-alpha rows change only for replies from the contacted device number.
        if (deviceType != DeviceType.ALPHA && loggerInfo.loggerNumber == deviceNr) {
            updateDeviceState(loggerInfo);
        }
    }

    /**
     * Needs listener, which is set in onAttach.
     */
    @Override
    public void showStatus(String message) {
        listener.showText(message);
    }

    /**
     * Must be called before onCreate for the controller to get it there; connectDevice also passes
     * it on each connect.
     */
    public void setAlphaConfig(AlphaModel alphaConfig) {
        this.alphaConfig = alphaConfig;
    }

    /**
     * Implemented by the host activity to show one line of status text.
     */
    public interface StatusListener {
        void showText(String message);
    }
}

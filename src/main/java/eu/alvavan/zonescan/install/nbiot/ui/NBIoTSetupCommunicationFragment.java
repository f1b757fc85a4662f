/*
 * Runs the USB exchange that readies an NB-IoT device. It wakes the device and reads its status.
 * If the user accepts syncing, it writes time, network parameters, credentials and time-zone/PSK
 * settings, then reads the status again. Each step has its own Timer that resends one command at a
 * fixed period until onMessageReceived sees the matching reply; that reply stops the timer and
 * starts the next step's timer, so the steps follow one another. Progress lives in state,
 * retryCount and setupPending, written from timer threads and from message callbacks, and
 * refreshView turns state into the status views. User choices go through named dialogs from
 * showDelayedMessage, whose names match the cases in onMainButtonClick, and results reach the
 * hosting activity through NBIoTSetupListener.
 */
package eu.alvavan.zonescan.install.nbiot.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.log.parse.ByteCodec;
import app.protocol.CredentialsCommand;
import app.protocol.DeviceStatus;
import app.protocol.Message2;
import app.protocol.ServerConfig;
import app.protocol.SettingsCommand;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.node.NodeDevice;
import app.selection.SelectionManager;
import datetime.DateFormats;
import eu.alvavan.common.android.ui.util.SerialNumberParser;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.gateway.GatewayConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment for displaying communication between the device and the app during the NB-IoT setup.
 */
public class NBIoTSetupCommunicationFragment extends UsbConnectionFragment {

    /**
     * Local constants
     */
    private static final int MAX_NO_SIM_CARD_RETRIES = 7;

    /**
     * Listen to events from this fragment.
     */
    public interface NBIoTSetupListener {

        /**
         * Indicate that the setup of the device was finished.
         *
         * @param device
         *         The {@link NodeDevice} this fragment has communicated with.
         */
        void onSetupFinished(NodeDevice device,  Date date);

        /**
         * Called from onMainButtonClick once the firmware-upgrade dialog, raised for a low serial
         * number after setup, is confirmed.
         */
        void onFirmwareUpgradeRequired();

        /**
         * Called from onMainButtonClick when the diagnose dialog is confirmed; that dialog follows
         * unanswered wakeup or basic-info timers, or too many failed sync rounds.
         */
        void onDeviceDiagnose();
    }
    /**
     * The possible state of this fragment.
     */
    private enum CommunicationState {
        DEVICE_CONNECTED,
        REQUESTING_BASIC_INFO_PROGRESS,
        REQUESTING_BASIC_INFO_COMPLETED,
        TRANSFER_TIME_SETTINGS_PROGRESS,
        TRANSFER_TIME_SETTINGS_COMPLETED,
        TRANSFER_NETWORK_SETTINGS_PROGRESS,
        TRANSFER_NETWORK_SETTINGS_COMPLETED,
        TRANSFER_NETWORK_CREDENTIALS_PROGRESS,
        TRANSFER_NETWORK_CREDENTIALS_COMPLETED,
        TRANSFER_LOCATION_SETTINGS_PROGRESS,
        TRANSFER_LOCATION_SETTINGS_COMPLETED,
        /**
         * WAKING_UP_DEVICE has no case in refreshView, so while waking the view keeps whatever it
         * last showed, normally the connected screen.
         */
        DEVICE_DISCONNECTED, WAKING_UP_DEVICE}

    /**
     * Local values
     *
     */
    private NBIoTSetupListener listener;

    private TextView statusText;
    private ImageView statusIcon;
    private ListView communicationList;
    private ProgressBar progressBar;

    /**
     * The starting value makes the first refreshView in onCreateView show the not-connected screen
     * until onUsbReady runs.
     */
    private CommunicationState state = CommunicationState.DEVICE_DISCONNECTED;

    private FrameLayout progressContainer;

    /**
     * Icons and labels are loaded in onCreateView only when an activity is attached;
     * buildInfoItems reads them when a basic-info reply arrives.
     */
    private Drawable okIcon;
    private Drawable errorIcon;
    private Drawable waitIcon;
    private String serialNoLabel;
    private String firmwareLabel;
    private String simCardLabel;
    private String timeOkLabel;
    private String locationLabel;
    private String networkLabel;
    private String networkOkLabel;
    private String registeredLabel;
    private String gatewayOkLabel;
    private String configOkLabel;

    /**
     * 50 while waking the device, lowered to 20 once the device answers the wakeup. retryCount is
     * reset by every received message, so the limit counts ticks in a row with no reply at all.
     */
    private int maxRetries = 50;
    private int retryCount = 0;
    /**
     * Consecutive basic-info replies reporting no SIM card; cleared when a SIM is reported or on
     * onUsbReady.
     */
    private int noSimCount = 0;

    /**
     * One timer per step. Each start creates a new Timer and each stop cancels it, and a cancelled
     * Timer cannot be reused, so a step always restarts with a fresh one.
     */
    private Timer basicInfoTimer = null;
    private Timer nbiotParamTimer = null;
    private Timer credentialsTimer = null;
    private Timer pskTimer = null;
    private Timer timeTimer = null;
    private Timer wakeupTimer = null;

    /**
     * Set only after the PSK write is acknowledged; it decides whether the next basic-info reply
     * finishes setup or offers another sync.
     */
    private boolean setupPending = false;

    /**
     * Counts sync offers over the fragment's life; onUsbReady does not clear it.
     */
    private int syncAttempts=0;

    /**
     * Loaded in onCreate from the currently selected project; when it is null, canRetry fails on
     * the first tick of every settings timer.
     */
    private Project2<Date> settingsStore;
    private NodeDevice device;
    /**
     * Set by the PSK timer from the settings it sends and handed to onSetupFinished.
     */
    private Date lastSyncTime;

    /**
     * Counts one send attempt and decides whether the calling timer may send again. It fails once
     * retryCount passes maxRetries or no settings were loaded; it then marks the device
     * disconnected, redraws on the UI thread, and the caller cancels its own timer. With
     * maxRetries 20 and a 2000 ms period, the 21st tick fails at about 100 + 20 × 2000 ms, roughly
     * 40 s without any reply.
     */
    private boolean canRetry(){
        retryCount++;
        if (retryCount > maxRetries || settingsStore==null){
            state = CommunicationState.DEVICE_DISCONNECTED;
            if (getActivity()!=null)
                getActivity().runOnUiThread(()-> refreshView());
            return false;
        }
        return true;
    }

    /**
     * Builds ten status rows from one basic-info reply. The order is serial, firmware, then status
     * bits 5, 3, 1, 7, 2, 6, 4, 0. It does not touch the view; the caller wraps the list in a
     * StatusListAdapter.
     */
    private List<ListItem> buildInfoItems(DeviceStatus status) {
        List<ListItem> items = new ArrayList<>();

        ListItem item;

        item = new ListItem();
        if ((status.serialNumber > 0))
            item.setLabel(serialNoLabel + " : " + status.serialNumber);
        else
            item.setLabel(serialNoLabel + " : --");
        // A serial number of 0 or less counts as missing, so the row reads "label : --" with the
        // error icon.
        item.setIcon(status.serialNumber > 0 ? okIcon : errorIcon);
        items.add(item);

        item = new ListItem();
        if ((status.versionMajor >= 0))
            item.setLabel(firmwareLabel + " : " + status.getFirmwareVersion());
        else
            item.setLabel(firmwareLabel + " : --");
        item.setIcon(status.versionMajor >= 0 ? okIcon : errorIcon);
        items.add(item);

        item = new ListItem();
        item.setLabel(simCardLabel);
        // Bits 5, 3, 1 and 7 (SIM, time, network settings, location) show the error icon when
        // clear, because these are things the app can send or the user must fix.
        item.setIcon(status.isBit5Set() ? okIcon : errorIcon);
        items.add(item);

        item = new ListItem();
        item.setLabel(timeOkLabel);
        item.setIcon(status.isBit3Set() ? okIcon : errorIcon);
        items.add(item);

        item = new ListItem();
        item.setLabel(networkLabel);
        item.setIcon(status.isBit1Set() ? okIcon : errorIcon);
        items.add(item);

        item = new ListItem();
        item.setLabel(locationLabel);
        item.setIcon(status.isBit7Set() ? okIcon : errorIcon);
        items.add(item);

        item = new ListItem();
        item.setLabel(networkOkLabel);
        // Bits 2, 6, 4 and 0 show the wait icon instead of the error icon when clear, marking them
        // as still pending rather than failed.
        item.setIcon(status.isBit2Set() ? okIcon : waitIcon);
        items.add(item);

        item = new ListItem();
        item.setLabel(gatewayOkLabel);
        item.setIcon(status.isBit6Set() ? okIcon : waitIcon);
        items.add(item);

        item = new ListItem();
        item.setLabel(registeredLabel);
        item.setIcon(status.isBit4Set() ? okIcon : waitIcon);
        items.add(item);

        item = new ListItem();
        item.setLabel(configOkLabel);
        item.setIcon(status.isBit0Set() ? okIcon : waitIcon);
        items.add(item);


        return items;
    }

    /**
     * Build the time payload: 4-byte local time in seconds + 2-byte fractional seconds (1/32768).
     */
    private byte[] buildTimePayload() {
        // Timestamp in device local time: UTC milliseconds plus the default zone's offset at that
        // instant, daylight saving included.
        java.util.TimeZone tz = TimeZone.getDefault();
        // Only bytes 0 to 5 are written (a 4-byte seconds field and a 2-byte fraction); the rest
        // of the 60-byte buffer stays zero.
        byte[] buffer = new byte[60];
        long time = new java.util.Date().getTime();
        long now = time + tz.getOffset(time);
        long seconds = now / 1000;
        long ms_sec = (now - seconds * 1000);
        // Example: a local time of 1000500 ms gives seconds 1000, ms_sec 500, and 500 × 32768 /
        // 1000 = 16384, which is half a second in 1/32768 units.
        long ms_sec_on_1_32768_s = ms_sec * 32768 / 1000;
        ByteCodec.writeInt32(buffer, 0, (int) seconds);
        ByteCodec.writeInt16(buffer, 4, (short) ms_sec_on_1_32768_s);
        return buffer;
    }

    private void bindViews(View view) {
        communicationList = (ListView) view.findViewById(R.id.lvCommunicationData);
        progressContainer = (FrameLayout) view.findViewById(R.id.fl_communication_progress);
        statusIcon = (ImageView) view.findViewById(R.id.check_communication_1);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_communication_1);
        statusText = (TextView) view.findViewById(R.id.tv_communication_1);
    }

    /**
     * Polls for basic info every 800 ms after a 200 ms delay. It does not use canRetry, so a
     * missing settingsStore does not stop it; past maxRetries it cancels itself and raises the
     * diagnose dialog.
     */
    private void startBasicInfoTimer() {
        basicInfoTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                retryCount++;
                if (retryCount > maxRetries) {
                    stopBasicInfoTimer();
                    showDelayedMessage("nbiot_device_diagnose",true);
                }
                if (getUsbService() != null) {
                    logger.info("sending nbReadBasicInfo command");
                    state = CommunicationState.REQUESTING_BASIC_INFO_PROGRESS;
                    // The request has no payload; the reply is handled by case 0x2e in
                    // onMessageReceived, which stops this timer.
                    Message2 msg = new Message2(0x2e, null, 0x00);
                    getUsbService().sendCommand(msg);
                    if (getActivity()!=null)
                        getActivity().runOnUiThread(()-> refreshView());
                }
            }
        };
        basicInfoTimer.schedule(timerTask, 200, 800);
    }

    /**
     * Returns null for a serial of 0 or less; otherwise it asks the shared selection state for the
     * logger with that serial, created if needed.
     */
    private NodeDevice findDeviceById(int serial) {
        NodeDevice device = null;
        if (serial > 0) {
            device = SelectionManager.getInstance().getSpanStats().getOrCreateLogger(serial);
        }
        return device;
    }

    /**
     * Each stop method cancels its timer but keeps the reference; Timer.cancel may be called more
     * than once, so stopping an already stopped step does no harm.
     */
    private void stopPskTimer(){
        if (pskTimer != null) {
            pskTimer.cancel();
            logger.info("stop sending nbWriteTZ_PSK command");
        }
    }

    private void stopCredentialsTimer(){
        if (credentialsTimer != null) {
            credentialsTimer.cancel();
            logger.info("stop sending nbWriteNetworkCredentials command");
        }
    }
    private void stopNbiotParamTimer(){
        if (nbiotParamTimer != null) {
            nbiotParamTimer.cancel();
            logger.info("stop sending nbWriteNBIOTParam command");
        }
    }
    private void stopBasicInfoTimer(){
        if (basicInfoTimer != null) {
            basicInfoTimer.cancel();
            logger.info("stop sending nbReadBasicInfo command");
        }
    }
    private void stopTimeTimer(){
        if (timeTimer != null) {
            timeTimer.cancel();
            logger.info("stop sending nbSetTime command");
        }
    }

    private void stopWakeupTimer(){
        if (wakeupTimer != null) {
            wakeupTimer.cancel();
            logger.info("stop wakeupTimer");
        }
    }
    /**
     * Last settings step: resends the time-zone/PSK settings every 2000 ms after a 100 ms delay,
     * until case 0x7c arrives or canRetry fails.
     */
    private void startPskTimer(){
        pskTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (canRetry()){
                    SettingsCommand params=GatewayConfig.getNetworkTimeParameters(settingsStore);
                    // The settings are fetched again on each tick, and lastSyncTime is taken from
                    // the minuteOfDay of the same settings being sent.
                    lastSyncTime=DateFormats.toDate(params.minuteOfDay);

                    if (getUsbService() != null) {
                        logger.info("sending nbWriteTZ_PSK command");
                        state = CommunicationState.TRANSFER_LOCATION_SETTINGS_PROGRESS;
                        getUsbService().sendCommand(params.toMessage());
                    }
                    if (getActivity()!=null)
                        getActivity().runOnUiThread(()-> refreshView());

                }else{
                    stopPskTimer();
                }
            }
        };
        pskTimer.schedule(timerTask,100 , 2000);
    }

    /**
     * Third settings step: resends network credentials every 2000 ms until case 0x49 arrives,
     * whose handler starts the PSK timer.
     */
    private void startCredentialsTimer(){
        credentialsTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (canRetry()){
                    CredentialsCommand parameters = GatewayConfig.getNetworkCredentials(settingsStore);
                    if (getUsbService() != null) {
                        logger.info("sending nbWriteNetworkCredentials command");
                        state = CommunicationState.TRANSFER_NETWORK_CREDENTIALS_PROGRESS;
                        getUsbService().sendCommand(parameters.toMessage());
                    }
                    if (getActivity()!=null)
                        getActivity().runOnUiThread(()-> refreshView());

                }else{
                    stopCredentialsTimer();
                }
            }
        };
        credentialsTimer.schedule(timerTask,100 , 2000);
    }

    /**
     * Second settings step: resends network parameters every 2000 ms until case 0x67 arrives,
     * whose handler starts the credentials timer.
     */
    private void startNbiotParamTimer(){
        nbiotParamTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (canRetry()){
                    ServerConfig parameters=GatewayConfig.getGatewayParameters(settingsStore);
                    if (getUsbService() != null) {
                        logger.info("sending nbWriteNBIOTParam command");
                        state = CommunicationState.TRANSFER_NETWORK_SETTINGS_PROGRESS;
                        getUsbService().sendCommand(parameters.toMessage());
                    }
                    if (getActivity()!=null)
                        getActivity().runOnUiThread(()-> refreshView());

                }else{
                    stopNbiotParamTimer();
                }
            }
        };
        nbiotParamTimer.schedule(timerTask,100 , 2000);
    }

    /**
     * First settings step, started when the user accepts the sync dialog: sends the time every 800
     * ms until case 0x6a arrives.
     */
    private void startTimeTimer(){
        timeTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (canRetry()){
                    if (getUsbService() != null) {
                        logger.info("sending nbSetTime command");
                        state = CommunicationState.TRANSFER_TIME_SETTINGS_PROGRESS;
                        // The payload is rebuilt on every tick, so each resend carries the current
                        // time and not the time of the first attempt.
                        Message2 msg = new Message2(0x6a, buildTimePayload(), 0x06);
                        getUsbService().sendCommand(msg);
                    }
                    if (getActivity()!=null)
                        getActivity().runOnUiThread(()-> refreshView());

                }else{
                    stopTimeTimer();
                }
            }
        };
        timeTimer.schedule(timerTask, 100, 800);
    }

    /**
     * Maps state onto the views and touches views directly, so callers on timer threads post it to
     * the UI thread. It needs bindViews to have run first.
     */
    private void refreshView(){
        switch (state) {
            case DEVICE_CONNECTED:
                communicationList.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.status_ok);
                statusIcon.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.Device_Connected);
                break;
            case REQUESTING_BASIC_INFO_PROGRESS:
                communicationList.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.Requesting_Device_Basic_Info);
                break;
            // Every transfer state, in progress or completed, shows the same spinner and
            // synchronizing text; the steps are not told apart on screen.
            case TRANSFER_NETWORK_SETTINGS_PROGRESS:
            case TRANSFER_LOCATION_SETTINGS_PROGRESS:
            case TRANSFER_NETWORK_CREDENTIALS_PROGRESS:
            case TRANSFER_NETWORK_CREDENTIALS_COMPLETED:
            case TRANSFER_TIME_SETTINGS_PROGRESS:
            case TRANSFER_TIME_SETTINGS_COMPLETED:
            case TRANSFER_NETWORK_SETTINGS_COMPLETED:
            case TRANSFER_LOCATION_SETTINGS_COMPLETED:
                communicationList.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                statusIcon.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.Synchronizing_Device_Settings);
                break;
            case DEVICE_DISCONNECTED:
                communicationList.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                statusIcon.setImageResource(R.drawable.status_error);
                statusIcon.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.Device_Not_Connected);
                break;
            // Only this state hides the progress area and shows the status list that the
            // basic-info handler fills.
            case REQUESTING_BASIC_INFO_COMPLETED:
                progressContainer.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                communicationList.setVisibility(View.VISIBLE);
                break;
            default:
        }
    }

    /**
     * Sends a wakeup every 150 ms from 150 ms on. With maxRetries 50 and no reply, the 51st tick,
     * at about 150 + 50 × 150 ms ≈ 7.6 s, cancels the timer and raises the diagnose dialog.
     */
    private void startWakeupTimer(){
        wakeupTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                retryCount++;
                if (retryCount > maxRetries) {
                    stopWakeupTimer();
                    showDelayedMessage("nbiot_device_diagnose",true);
                }

                if (getUsbService() != null) {
                    logger.info("sending wakeup command");
                    state = CommunicationState.WAKING_UP_DEVICE;
                    Message2 msg = new Message2(0x64, null, 0x00);
                    getUsbService().sendCommand(msg);
                    if (getActivity()!=null)
                        getActivity().runOnUiThread(()-> refreshView());

                }
            }
        };
        wakeupTimer.schedule(timerTask, 150, 150);
    }

    @Override
    protected void onMessageReceived(Message2 msg) {
        super.onMessageReceived(msg);

        // The high bit is cleared so a reply maps to its request id; for example 0xAE & 0x7F =
        // 0x2E, the basic-info case.
        int id = msg.type & 0x7f;
        logger.info("onCommand received with id " + id);

        // Any reply, whatever its id, resets the retry budget of whichever timer is running.
        retryCount=0;

        switch (id) {
            case 0x2e:  //nbReadBasicInfo
                logger.info("received nbReadBasicInfo command");
                state = CommunicationState.REQUESTING_BASIC_INFO_COMPLETED;

                DeviceStatus status = new DeviceStatus(msg);
                // A missing SIM below the limit still goes on to stop polling, show the list and
                // run the checks below. Only the 8th report in a row (noSimCount 8 > 7) stops here
                // with the SIM dialog.
                if (!status.isBit5Set()) {//no sim card
                    noSimCount++;
                    refreshView();
                    if (noSimCount>MAX_NO_SIM_CARD_RETRIES){
                        stopBasicInfoTimer();
                        showDelayedMessage("no_sim_card_inserted",true);
                        return;
                    }
                } else {
                    noSimCount=0;
                }
                stopBasicInfoTimer();
                refreshView();
                List<ListItem> items = buildInfoItems(status);
                StatusListAdapter adapter = new StatusListAdapter(items);
                communicationList.setAdapter(adapter);

                // Network settings, location and time bits must all be set; these are the values
                // the sync steps write.
                boolean ok = status.isBit1Set() && status.isBit7Set() && status.isBit3Set();

                // A complete status counts as finished only after a full sync (setupPending); a
                // first read that already looks complete still goes to the sync offer below.
                if (setupPending && ok){
                    // Serial numbers below 500000000 lead to the firmware-upgrade dialog instead
                    // of finishing setup.
                    if (status.serialNumber<500000000){
                        showDelayedMessage("nbiot_firmware_upgrade",false);
                        return;
                    }
                    // device is only set when the serial parses, so onSetupFinished receives the
                    // device found for this serial.
                    if (SerialNumberParser.parseLoggerSerial(getActivity(), String.valueOf(status.serialNumber)) != null) {
                        device = findDeviceById(status.serialNumber);
                        showDelayedMessage("nbiot_setup_finished",false);
                    } else {
                        logger.error("nbiot set up failed due to invalid serial no received from the device " + status.serialNumber);
                        showDelayedMessage("nbiot_setup_failed",true);
                    }
                }else{
                    // The sync dialog is offered while syncAttempts is 0 to 3, so four times in
                    // all; the fifth such reply leads to the diagnose dialog.
                    if (syncAttempts<=3){
                        syncAttempts++;
                        showDelayedMessage("sync_nw_settings_found",false);
                    }else{
                        showDelayedMessage("nbiot_device_diagnose",false);
                    }
                    return;
                }

                return;
            // Credentials acknowledged: the PSK step starts next. This case does not call
            // refreshView; the PSK timer's first tick redraws.
            case 0x49:  //nbWriteNetworkCredentials
                logger.info("received nbWriteNetworkCredentials command");
                stopCredentialsTimer();
                state = CommunicationState.TRANSFER_NETWORK_CREDENTIALS_COMPLETED;
                startPskTimer();
                break;
            // PSK acknowledged: the sync is done, so setupPending is set before basic info is read
            // again to check the result.
            case 0x7c:  //nbWriteTZ_PSK
                logger.info("received nbWriteTZ_PSK command");
                stopPskTimer();
                state = CommunicationState.TRANSFER_LOCATION_SETTINGS_COMPLETED;
                refreshView();
                setupPending = true;
                startBasicInfoTimer();
                break;
            case 0x67:  //nbWriteNBIOTParam
                logger.info("received nbWriteNBIOTParam command");
                stopNbiotParamTimer();
                state = CommunicationState.TRANSFER_NETWORK_SETTINGS_COMPLETED;
                refreshView();
                startCredentialsTimer();
                break;
            case 0x6a:  //nbSetTime command
                logger.info("received nbSetTime command");
                stopTimeTimer();
                state = CommunicationState.TRANSFER_TIME_SETTINGS_COMPLETED;
                refreshView();
                startNbiotParamTimer();
                break;
            // Wakeup answered: the retry limit drops to 20 for the following steps. Stopping the
            // basic-info timer before starting it keeps a repeated wakeup reply from leaving two
            // polling timers running.
            case 0x64:  // wakeUp
                maxRetries=20;
                stopWakeupTimer();
                stopBasicInfoTimer();
                startBasicInfoTimer();
                break;
        }
    }


    /**
     * The USB is no longer ready
     */
    @Override
    protected void onUsbNotReady() {
        // Cancels every step's timer and clears setupPending, so a later onUsbReady repeats the
        // whole sequence from the wakeup.
        super.onUsbNotReady();
        stopBasicInfoTimer();
        stopWakeupTimer();
        stopTimeTimer();
        stopNbiotParamTimer();
        stopCredentialsTimer();
        stopPskTimer();
        setupPending = false;
        state = CommunicationState.DEVICE_DISCONNECTED;
        refreshView();
    }


    /**
     * USB connection is now ready
     */
    @Override
    protected void onUsbReady() {
        // Resets the counters and limits for a new connection and starts at the wakeup step;
        // syncAttempts is left as it is.
        super.onUsbReady();
        state = CommunicationState.DEVICE_CONNECTED;
        retryCount = 0;
        noSimCount=0;
        maxRetries = 50;
        refreshView();

        startWakeupTimer();
    }

    /**
     * Carries on the flow after the user confirms a dialog, using the dialog names given to
     * showDelayedMessage. Listener calls are skipped when the fragment is detached.
     */
    @Override
    public void onMainButtonClick(String dialogName) {
        super.onMainButtonClick(dialogName);

        switch (dialogName) {
            case "nbiot_device_diagnose": //no communication with device
                if (listener != null)
                    listener.onDeviceDiagnose();
                break;
            case "no_sim_card_inserted": //Sim card not inserted
                // noSimCount is not cleared here, so a reply that still lacks a SIM brings this
                // dialog back at once.
                startBasicInfoTimer();
                break;
            case "nbiot_setup_finished":
                if (listener != null)
                    listener.onSetupFinished(device,lastSyncTime);
                break;
            case "nbiot_firmware_upgrade":
                if (listener != null)
                    listener.onFirmwareUpgradeRequired();
                break;
            case "sync_nw_settings_found":
                // Starts the chain time → network parameters → credentials → PSK → basic info
                // again.
                startTimeTimer();
                break;
        }
    }

    /**
     * Fragment life-cycle callback.
     */
    @Override
    public void onAttach(Activity activity) {
        // The hosting activity must implement NBIoTSetupListener; otherwise attaching fails with a
        // ClassCastException.
        super.onAttach(activity);
        try {
            listener = (NBIoTSetupListener) activity; // to communicate with the enclosing activity
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The settings come from the project selected in the shared selection state when the
        // fragment is created; later changes to the selection are not seen.
        settingsStore = SelectionManager.getInstance().getMeasStore().getProject(SelectionManager.getInstance().getProjectId());
    }

    /**
     * Fragment life-cycle callback.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before refreshView, which dereferences them. Labels are loaded here, so
        // a basic-info reply handled before this point would build rows with null text.
        View view = inflater.inflate(R.layout.fragment_nbiot_setup_communication, container, false);
        bindViews(view);
        if (getActivity() != null) {
            okIcon = getActivity().getResources().getDrawable(R.drawable.status_ok);
            errorIcon = getActivity().getResources().getDrawable(R.drawable.status_error);
            waitIcon = getActivity().getResources().getDrawable(R.drawable.status_wait);
            serialNoLabel = getActivity().getResources().getString(R.string.Logger_Serial_No);
            firmwareLabel = getActivity().getResources().getString(R.string.Logger_Firmware);
            getActivity().getResources().getString(R.string.Logger_Battery);
            simCardLabel = getActivity().getResources().getString(R.string.SF_Sim_Card_Inserted);
            timeOkLabel = getActivity().getResources().getString(R.string.SF_Time_Settings_OK);
            networkLabel = getActivity().getResources().getString(R.string.SF_Network_Settings);
            locationLabel = getActivity().getResources().getString(R.string.SF_Location_Settings);
            networkOkLabel = getActivity().getResources().getString(R.string.SF_Network_Settings_OK);
            registeredLabel = getActivity().getResources().getString(R.string.SF_Logger_Registered);
            gatewayOkLabel = getActivity().getResources().getString(R.string.SF_Gateway_Settings_OK);
            configOkLabel = getActivity().getResources().getString(R.string.SF_Logger_Config_OK);
        }
        // state is still DEVICE_DISCONNECTED unless the USB became ready earlier, so the first
        // draw normally shows the not-connected screen.
        refreshView();
        return view;
    }

    /**
     * Fragment life-cycle callback.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes onMainButtonClick skip callbacks once the activity is gone.
        listener = null;
    }

}

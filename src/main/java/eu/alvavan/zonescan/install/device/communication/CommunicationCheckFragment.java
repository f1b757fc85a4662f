/*
 * Runs a short queue of connection test commands (device wake-up or alpha commands) against a
 * device through a ContactController, showing each command in one of three status rows. Commands
 * are queued with addCommand and setDevice before the fragment is shown. onActivityCreated starts
 * the device service and marks the first command in progress, and the command is only sent once
 * onLinkStatus reports READY. ContactListener callbacks mark the row as succeeded or failed and
 * then either move straight to the next command or show a titled message whose button click moves
 * on through onMainButtonClick. The fields commands, commandIndex and currentCommand form the
 * queue state that all of these paths share.
 */
package eu.alvavan.zonescan.install.device.communication;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.settings.sync.AlphaSettingsSync;
import app.settings.sync.ConnectionType;
import app.settings.sync.ContactController;
import app.settings.sync.ContactEventDispatcher;
import app.settings.sync.ContactEvents;
import app.settings.sync.ContactListener;
import app.settings.sync.ContactRequest;
import app.data.export.MeasurementConverter;
import app.selection.SelectionManager;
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
import eu.alvavan.zonescan.install.mail.TestMailTask;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommunicationCheckFragment extends BaseFragment implements ContactListener {
    /**
     * Command types that addCommand accepts besides wake-up; adding any of them also switches the
     * fragment title to the alpha variant.
     */
    private static final EnumSet<ConnectionType> alphaCommands = EnumSet.of(ConnectionType.SEND_ALPHA_TEST_EMAIL,
                                                                     ConnectionType.ALPHA_INSTALL_MODE,
                                                                     ConnectionType.SEND_ALPHA_SETTINGS,
                                                                     ConnectionType.RECEIVE_ALPHA_SETTINGS,
                                                                     ConnectionType.RECEIVE_ALPHA_LOG_FILE,
                                                                     ConnectionType.ALPHA_ANTENNA_SEARCH,
                                                                     ConnectionType.MODEM_INIT_RESULT);

    /**
     * Only wake-up is accepted from this set; addCommand silently drops a type found in neither
     * set.
     */
    private static final EnumSet<ConnectionType> wakeUpCommands = EnumSet.of(ConnectionType.WAKE_UP_DEVICES);

    /**
     * Visual state of a status row: a spinner while running, then an ok or error icon.
     */
    public enum StepState {
        PROGRESS,
        SUCCESS,
        FAILURE
    }

    /**
     * Callbacks the hosting activity must provide; onAttach casts the activity to this type.
     */
    public interface OnCommunicationListener {
        void showMessage(String html);

        void showCurrentCommand(ConnectionTestResult command);

        void updateCommandList(List<ConnectionTestResult> commands);
    }

    /**
     * Queue state: commands holds the accepted commands in order, and commandIndex points at the
     * running one and also picks the status row that showStep draws. currentCommand is the command
     * that result callbacks write their payload into.
     */
    private List<ConnectionTestResult> commands = new LinkedList<>();
    private ConnectionTestResult currentCommand = null;
    private int commandIndex = 0;

    /**
     * Read only in onCreateView, so addCommand must be called before the view is created for the
     * title to reflect it.
     */
    private boolean alphaMode = false;

    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;

    private ImageView checkIcon1;
    private ImageView checkIcon2;
    private ImageView checkIcon3;

    private RelativeLayout frame1;
    private RelativeLayout frame2;
    private RelativeLayout frame3;

    private TextView label1;
    private TextView label2;
    private TextView label3;

    /**
     * Created in onActivityCreated and released in onDetach; every command and callback goes
     * through it.
     */
    private ContactController galneZo;

    private OnCommunicationListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity is required to implement the listener; any other host fails here
            // with a rethrown ClassCastException carrying a readable message.
            this.listener = (OnCommunicationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the listener makes later timer callbacks and notifications skip the host
        // instead of calling a detached activity.
        this.listener = null;

        // Disconnects before releasing the controller; galneZo is null if the fragment detaches
        // before onActivityCreated.
        if (this.galneZo != null) {
            galneZo.disconnectGalnezo();
            galneZo.unbindFromService();
        }
    }

    /**
     * Marks the row in progress at once, then sends the command 2000 ms later on the UI thread,
     * and only if the fragment is still attached.
     */
    private void beginCommand(final ConnectionTestResult c) {
        this.currentCommand = c;

        showStep(c, StepState.PROGRESS);

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Reads the currentCommand field when the timer fires rather than the
                        // parameter c, so the command sent is whatever is current at that moment.
                        executeCommand(currentCommand);
                    });
                }
            }
        }, 2000);
    }

    /**
     * Wake-up only needs the target serial carried by the command. Every other type needs the
     * device from setDevice, and when that is null nothing is sent and no callback will arrive.
     */
    private void executeCommand(ConnectionTestResult currentCommand) {
        if (currentCommand.getType() == ConnectionType.WAKE_UP_DEVICES) {
            galneZo.wakeUpDevice(currentCommand.getSerialNo(),
                    MeasurementConverter.getGalneZoPattern(getActivity()));
        } else if (this.device != null) {
            switch (currentCommand.getType()) {
                case SEND_ALPHA_SETTINGS:
                    AlphaSettingsSync sync = new AlphaSettingsSync();
                    // Loads the stored configuration for the selected project and this device's
                    // serial, then pushes it; completion arrives in onSettingsTransferred.
                    CommSettings settings = sync.loadDeviceConfig(SelectionManager.getInstance().getProjectId(), device.getSerialNo());
                    galneZo.startSettingsTransfer(settings, MeasurementConverter.getGalneZoPattern(getActivity()));
                    break;
                case SEND_ALPHA_TEST_EMAIL:
                    // The test mail request is delayed 30000 ms and is issued from the timer
                    // thread, not the UI thread; success comes back through onTestEmailSent.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            logger.info("requesting to send alpha test email after 30sec wait ");
                            galneZo.sendTestEmail(device.getSerialNo(), MeasurementConverter.getGalneZoPattern(getActivity()));
                        }
                    }, 30000);
                    break;
                case RECEIVE_ALPHA_SETTINGS:
                    galneZo.startSettingsReception(device.getSerialNo(),
                            device.getType(), MeasurementConverter.getGalneZoPattern(getActivity()));
                    break;
                case RECEIVE_ALPHA_LOG_FILE:
                    galneZo.startLogFileTransfer(device.getSerialNo(),
                            device.getType(), MeasurementConverter.getGalneZoPattern(getActivity()));
                    break;
                case ALPHA_INSTALL_MODE:
                    // Install mode is the one call that passes two serials: the connected device's
                    // and the one carried by the command.
                    galneZo.startInstallationMode(device.getSerialNo(),
                            currentCommand.getSerialNo(), MeasurementConverter.getGalneZoPattern(getActivity()));
                    break;
                case ALPHA_ANTENNA_SEARCH:
                    galneZo.startAntennaSearch(device.getSerialNo(), MeasurementConverter.getGalneZoPattern(getActivity()));
                    break;
                case MODEM_INIT_RESULT:
                    galneZo.readModemInit(device.getSerialNo(), MeasurementConverter.getGalneZoPattern(getActivity()));
                    break;
            }
        }
    }

    /**
     * Sends the whole list, with payloads set by the callbacks, once the queue is exhausted.
     */
    private void notifyCommandList() {
        if (this.listener != null) this.listener.updateCommandList(commands);
    }

    private void notifyCurrentCommand() {
        if (this.listener != null) this.listener.showCurrentCommand(currentCommand);
    }

    /**
     * Reports the finished command, then moves the index on. For example, with two commands,
     * finishing the first sets the index to 1 and starts the second. Finishing that one sets the
     * index to 2, peekCommand returns null, and the host receives the full list.
     */
    private void advanceCommand() {
        notifyCurrentCommand();
        commandIndex++;
        ConnectionTestResult command = peekCommand();
        if (command != null) {
            beginCommand(command);
        } else {
            notifyCommandList();
        }
    }

    private void showMessage3(String message) {
        if (this.listener != null) this.listener.showMessage(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title depends on alphaMode, which is set by the addCommand calls made before this point.
        this.setTitleFromResource(this.alphaMode ? R.string.Alpha_Communication : R.string.Radio_Communication);

        View v = inflater.inflate(R.layout.fragment_command_communication, container, false);

        bindViews(v);

        return v;
    }

    /**
     * Returns null past the end of the queue, including when no command was ever added.
     */
    private ConnectionTestResult peekCommand() {
        return this.commands.size() > this.commandIndex ? this.commands.get(this.commandIndex) : null;
    }

    private void bindViews(View v) {
        this.checkIcon1 = v.findViewById(R.id.check_communication_1);
        this.checkIcon2 = v.findViewById(R.id.check_communication_2);
        this.checkIcon3 = v.findViewById(R.id.check_communication_3);

        this.progressBar1 = v.findViewById(R.id.pb_communication_1);
        this.progressBar2 = v.findViewById(R.id.pb_communication_2);
        this.progressBar3 = v.findViewById(R.id.pb_communication_3);

        this.frame1 = v.findViewById(R.id.frame_communication_1);
        this.frame2 = v.findViewById(R.id.frame_communication_2);
        this.frame3 = v.findViewById(R.id.frame_communication_3);

        this.label1 = v.findViewById(R.id.tv_communication_1);
        this.label2 = v.findViewById(R.id.tv_communication_2);
        this.label3 = v.findViewById(R.id.tv_communication_3);

        // All rows start hidden; showStep reveals each one when its command begins.
        hideViews();
    }

    private void hideViews() {
        this.checkIcon1.setVisibility(View.INVISIBLE);
        this.checkIcon2.setVisibility(View.INVISIBLE);
        this.checkIcon3.setVisibility(View.INVISIBLE);

        this.frame1.setVisibility(View.INVISIBLE);
        this.frame2.setVisibility(View.INVISIBLE);
        this.frame3.setVisibility(View.INVISIBLE);

        this.label1.setVisibility(View.INVISIBLE);
        this.label2.setVisibility(View.INVISIBLE);
        this.label3.setVisibility(View.INVISIBLE);
    }

    /**
     * The three getters are passed to getString, so their values are resolved as string resources.
     * They give the text shown while running, after success and after failure.
     */
    private void showStep(ConnectionTestResult r, StepState state) {
        String progressText = getString(r.getRemoteSerialNo());
        String successText = getString(r.getRssi());
        String errorText = getString(r.getAntennaIndex());

        ProgressBar progressBar;
        ImageView checkIcon;
        RelativeLayout frame;
        TextView label;
        String text = "";

        // One row per command; any further command reuses the first row without texts
        switch (this.commandIndex) {
            case 0:
                text = errorText;
                progressBar = this.progressBar1;
                checkIcon = this.checkIcon1;
                frame = this.frame1;
                label = this.label1;
                break;
            case 1:
                text = errorText;
                progressBar = this.progressBar2;
                checkIcon = this.checkIcon2;
                frame = this.frame2;
                label = this.label2;
                break;
            case 2:
                text = errorText;
                progressBar = this.progressBar3;
                checkIcon = this.checkIcon3;
                frame = this.frame3;
                label = this.label3;
                break;
            default:
                progressBar = this.progressBar1;
                checkIcon = this.checkIcon1;
                frame = this.frame1;
                label = this.label1;
                progressText = "";
                successText = "";
                break;
        }

        // PROGRESS reveals the row's frame; SUCCESS and FAILURE only swap the spinner for an icon,
        // so they assume PROGRESS was shown for this row first.
        switch (state) {
            case PROGRESS:
                frame.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                label.setText(progressText);
                break;
            case SUCCESS:
                progressBar.setVisibility(View.GONE);
                checkIcon.setImageResource(R.drawable.status_ok);
                checkIcon.setVisibility(View.VISIBLE);
                label.setText(successText);
                break;
            case FAILURE:
                progressBar.setVisibility(View.GONE);
                checkIcon.setImageResource(R.drawable.status_error);
                checkIcon.setVisibility(View.VISIBLE);
                label.setText(text);
                break;
        }
        label.setVisibility(View.VISIBLE);
    }

    public CommunicationCheckFragment addCommand(ConnectionTestResult resultObj) {
        // The size check runs before the add, so four commands are accepted (sizes 0 to 3) and
        // only a fifth call throws. Null input is ignored and still returns this for chaining.
        if (this.commands.size() > 3) {
            throw new IllegalArgumentException("Cannot execute more than 3 commands.");
        }

        if (resultObj != null) {
            if (wakeUpCommands.contains(resultObj.getType()) || alphaCommands.contains(resultObj.getType())) {
                commands.add(resultObj);
                if (alphaCommands.contains(resultObj.getType())) {
                    alphaMode = true;
                }
            }
        }
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment registers itself as the ContactListener, so every result callback below is
        // driven by this controller.
        this.galneZo = new ContactController(ConnectionType.CONNECT_GALNEZO, getActivity(), this);
        this.galneZo.startDeviceService();

        // Only shows the first command as in progress; it is actually sent when onLinkStatus
        // reports READY. With an empty queue, currentCommand stays null and no row appears.
        ConnectionTestResult r = peekCommand();
        this.currentCommand = r;
        if (r != null) {
            showStep(r, StepState.PROGRESS);
        }
    }

    @Override
    public void onMainButtonClick(String index) {
        super.onMainButtonClick(index);

        // These keys match the titles passed to showMessageWithTitle by the test-mail,
        // install-mode, antenna-search and wake-up callbacks, so those commands advance only after
        // the user confirms the message. Any other key leaves the queue where it is.
        switch (index) {
            case "alpha_test_email":
                advanceCommand();
                break;
            case "alpha_install_mode":
                advanceCommand();
                break;
            case "alpha_antenna_search":
                advanceCommand();
                break;
            case "device_wake_up":
                advanceCommand();
                break;
            default:
                break;
        }
    }

    /**
     * Target device for all non-wake-up commands; executeCommand and onTestEmailSent skip
     * device-dependent work while it is null.
     */
    private LoggerDevice device;

    public CommunicationCheckFragment setDevice(LoggerDevice device) {
        this.device = device;
        return this;
    }

    @Override
    public void onSettingsReceived(final CommSettings settings) {
        // Stores the received settings on the command before advancing, so they reach the host
        // through showCurrentCommand and the final list.
        currentCommand.setPayload(settings);
        showStep(currentCommand, StepState.SUCCESS);
        advanceCommand();
    }

    @Override
    public void onLogFileReceived(final LogItemList itemList) {
        currentCommand.setPayload(itemList);
        showStep(currentCommand, StepState.SUCCESS);
        advanceCommand();
    }

    @Override
    public void onTestEmailSent() {
        if (device != null) {
            List<String> hosts = new ArrayList<>();
            hosts.add(TestMailTask.TIME_KEY);
            // Deletes the device's stored test mail time, so a later check shows only a newer mail.
            SelectionManager.getDatabaseManager().getDb().getAlphaSettingDao().deleteSettings(this.device.getId(), hosts);
        }
        // Success is drawn first and the message appears 1000 ms later, only if still attached.
        // Advancing waits for the user's click on that message.
        this.showStep(currentCommand, StepState.SUCCESS);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null)
                    showMessageWithTitle("alpha_test_email", getString(R.string.Alpha_Test_Email));
            }
        }, 1000);
    }

    @Override
    public void onAlphaInstallationMode() {
        this.showStep(currentCommand, StepState.SUCCESS);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null)
                    showMessageWithTitle("alpha_install_mode", getString(R.string.Alpha_Installation_Mode));
            }
        }, 1000);
    }

    @Override
    public void onAntennaSearchStarted() {
        this.showStep(currentCommand, StepState.SUCCESS);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null)
                    showMessageWithTitle("alpha_antenna_search", getString(R.string.Antenna_Search));
            }
        }, 1000);
    }

    @Override
    public void onLinkStatus(ContactRequest request, ConnectionStateEvent state) {
        // Only READY is handled. Each READY sends the current command again and redraws its row as
        // in progress.
        switch (state.getState()) {
            case READY:
                if (currentCommand != null) {
                    executeCommand(currentCommand);
                    showStep(currentCommand, StepState.PROGRESS);
                }
                break;
        }
    }

    @Override
    public void onWakeup(int percent) {
        // A value of -1 is taken as wake-up complete. Any other value is reported as progress, so
        // 40 shows the wake-up text followed by " 40%".
        if (percent == -1) {
            this.showStep(currentCommand, StepState.SUCCESS);

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null)
                        showMessageWithTitle("device_wake_up", getString(R.string.Wakeup_Device));
                }
            }, 1000);
        } else if (listener != null && getActivity() != null) {
            showMessage3(getActivity().getResources().getString(R.string.Wakeup_devices)
                    + " " + percent + "%");
        }
    }

    @Override
    public void onSettingsTransferred() {
        // Settings upload has no confirmation message, so the queue advances immediately.
        showStep(currentCommand, StepState.SUCCESS);
        advanceCommand();
    }

    @Override
    public void onAlphaNotReached() {
        // Failure does not call advanceCommand, so the queue stays on this command and later
        // commands are not started from here.
        showStep(currentCommand, StepState.FAILURE);
    }

    @Override
    public void onModemInit(LogTimeTable timetable) {
        // Stores the modem timetable on the command, then advances without a message, like the
        // settings and log file callbacks.
        currentCommand.setPayload(timetable);
        this.showStep(currentCommand, StepState.SUCCESS);
        advanceCommand();
    }

    @Override
    public void showStatus(String message) {
        showMessage3(message);
    }

    @Override
    public void onProgress(int rssi, double snr) {
        // Signal progress (rssi, snr) is not shown here; it is handed to the shared event helper
        // together with this fragment.
        ContactEvents.notifyProgress(this, rssi, snr);
    }

    @Override
    public void onConnectionTest(ConnectionTestEvent event) {
        // The remaining state callbacks are passed on unchanged to the dispatcher together with
        // this fragment; none of them changes the queue.
        ContactEventDispatcher.notifyConnectionTest(this, event);
    }

    @Override
    public void onLoggerState(LoggerInfo event) {
        ContactEventDispatcher.notifyLoggerState(this, event);
    }

    @Override
    public void onGpsState(SatelliteStatus info) {
        ContactEventDispatcher.notifyGpsState(this, info);
    }

    @Override
    public void onAlphaState(AlphaState state) {
        ContactEventDispatcher.notifyAlphaState(this, state);
    }

    @Override
    public void onFirmwareProgress(ProgressEvent event) {
        ContactEventDispatcher.notifyFirmwareProgress(this, event);
    }

}

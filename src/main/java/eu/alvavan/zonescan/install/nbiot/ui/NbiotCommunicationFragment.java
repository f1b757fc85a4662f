package eu.alvavan.zonescan.install.nbiot.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.protocol.Message2;

import eu.alvavan.zonescan.install.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Responsible for communicating with the USB device in a loop where only one command is transmitted at the time. Wait for the
 * response of the device and then proceed with the next command.
 * <p>
 * Can handle only three commands at the moment.
 */
public class NbiotCommunicationFragment extends UsbConnectionFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; every call through it is
     * null-checked.
     */
    private CommandListener listener;
    /**
     * Shared by the alive ticker and the command resend timer; cancelCommandTimer stops whichever
     * is running.
     */
    private Timer commandTimer;
    /**
     * Non-null while the two-second collection window of a command is open; null lets the next
     * matching response open a new window.
     */
    private Timer resultTimer;

    private DeviceState deviceState = DeviceState.DEVICE_DISCONNECTED;
    private List<NbiotCommand> commandQueue = new LinkedList<>();
    private NbiotCommand currentCommand = null;
    /**
     * Index of the running command in commandQueue; it also selects the status row, so it must not
     * move until the row is updated.
     */
    private int commandIndex = 0;
    /**
     * With one tick per second, 10 retries give about ten seconds before giving up.
     */
    private int maxRetries = 10;
    private int retryCount = 0;
    /**
     * Replaced by a new list on every send of the current command, so it holds only replies to the
     * latest send.
     */
    private List<Message2> responses;

    // UI elements for wake up device and command progress
    private FrameLayout noCommLayout;
    private ImageView noCommCheck;
    private ProgressBar noCommProgress;
    private TextView noCommText;
    private FrameLayout progressLayout;

    // Status elements for three rows of commands.
    private ImageView
            commCheck1,
            commCheck2,
            commCheck3;
    private ProgressBar
            commProgress1,
            commProgress2,
            commProgress3;
    private RelativeLayout
            commRow1Layout,
            commRow2Layout,
            commRow3Layout;
    private TextView
            commText1,
            commText2,
            commText3;

    // Device states - what is displayed as status
    private enum DeviceState {
        DEVICE_CONNECTED,
        WAKE_UP_DEVICE_PROGRESS,
        WAKE_UP_DEVICE_COMPLETED,
        COMMAND_EXECUTION,
        DEVICE_DISCONNECTED
    }

    // Interface for the hosting activity to receive the executed commands.
    public interface CommandListener {
        void onDeviceDiagnose();
        void requestCommand(NbiotCommand command);
        void submitCommands(List<NbiotCommand> commands);
    }

    public enum StepStatus {
        PROGRESS,
        SUCCESS,
        FAILURE
    }

    public NbiotCommunicationFragment addCommand(NbiotCommand command) {
        // The size is checked before adding, so a fourth command is still accepted; from the
        // fourth on, commands use the first row with empty texts.
        if (commandQueue.size() > 3) {
            throw new IllegalArgumentException("Cannot execute more than 3 commands.");
        }
        // Null commands are ignored.
        if(command != null) {
            commandQueue.add(command);
        }
        return this;
    }

    /**
     * Start a repeating timer which sends the current command to the USB service.
     */
    private void startCommand(final NbiotCommand command) {
        // currentCommand is never cleared; once set, only an alive tick reply after a reconnect
        // triggers dispatch.
        this.currentCommand = command;

        deviceState = DeviceState.COMMAND_EXECUTION;
        updateCommandRow(command, StepStatus.PROGRESS);

        // start a repeating timer which resends the command to the UsbService if no response comes
        commandTimer = new Timer();
        TimerTask commandTimerTask = new TimerTask() {

            @Override
            public void run() {
                // Counts sends; reset when a response opens the result window or when the command
                // fails.
                retryCount++;
                logger.info("repeating command id " + currentCommand.getCommand().type + ", count - " + retryCount + " time(s)");

                // First send at 1 s and one per second after, so with maxRetries 10 the command
                // fails at about 11 s after ten unanswered sends.
                if (retryCount > maxRetries) {
                    cancelCommandTimer();
                    retryCount = 0;

                    // Timer callbacks run on the timer thread; if the fragment is detached, the UI
                    // step is skipped and the command is not finished.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> finishCurrentCommand(StepStatus.FAILURE));
                    }

                } else {
                    // when timer is schedule, we are on this background thread so runOnUiThread is
                    // necessary so that sendResponses() is called on ui  thread.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> sendResponses(currentCommand));
                    }
                }
            }
        };

        // First send after one second, then every second until cancelled.
        commandTimer.schedule(commandTimerTask, 1000, 1000);
    }

    /**
     * Report the current command to the listener and continue with the next one.
     */
    private void advanceCommand() {
        // Report before the index moves and before the next command replaces currentCommand.
        requestCurrentCommand();  // Transmit the result to the listener

        commandIndex++;
        dispatchNextCommand();
    }

    /**
     * Hand all commands to the listener.
     */
    private void finishCommands() {
        if (listener != null) {
            // Passes the whole queue; each started command carries its result.
            listener.submitCommands(commandQueue);
        }
    }

    private void requestCurrentCommand() {
        if (listener != null) {
            listener.requestCommand(currentCommand);
        }
    }

    private void dispatchNextCommand() {
        // With an empty queue this goes straight to finishCommands.
        NbiotCommand next = nextPendingCommand();
        if(next != null) {
            startCommand(next);
        } else {
            finishCommands();
        }
    }

    private NbiotCommand nextPendingCommand() {
        // Null once commandIndex has passed the last queued command.
        if(commandQueue.size() > commandIndex) {
            return commandQueue.get(commandIndex);
        } else {
            return null;
        }
    }

    /**
     * Must run before any status update, since updateDeviceStatus and updateCommandRow use these
     * fields without null checks.
     */
    private void bindViews(View view) {
        noCommLayout = view.findViewById(R.id.fl_no_communication);
        noCommCheck = view.findViewById(R.id.check_no_communication);
        noCommProgress = view.findViewById(R.id.pb_no_communication);
        noCommText = view.findViewById(R.id.tv_no_communication);

        progressLayout = view.findViewById(R.id.fl_communication_progress);
        commCheck1 = view.findViewById(R.id.check_communication_1);
        commCheck2 = view.findViewById(R.id.check_communication_2);
        commCheck3 = view.findViewById(R.id.check_communication_3);
        commProgress1 = view.findViewById(R.id.pb_communication_1);
        commProgress2 = view.findViewById(R.id.pb_communication_2);
        commProgress3 = view.findViewById(R.id.pb_communication_3);
        commRow1Layout = view.findViewById(R.id.frame_communication_1);
        commRow2Layout = view.findViewById(R.id.frame_communication_2);
        commRow3Layout = view.findViewById(R.id.frame_communication_3);
        commText1 = view.findViewById(R.id.tv_communication_1);
        commText2 = view.findViewById(R.id.tv_communication_2);
        commText3 = view.findViewById(R.id.tv_communication_3);

        // hide UI elements for the command rows
        hideCommRows();
    }

    /**
     * Rows stay invisible until their command reaches PROGRESS in updateCommandRow.
     */
    private void hideCommRows() {
        commCheck1.setVisibility(View.INVISIBLE);
        commCheck2.setVisibility(View.INVISIBLE);
        commCheck3.setVisibility(View.INVISIBLE);

        commRow1Layout.setVisibility(View.INVISIBLE);
        commRow2Layout.setVisibility(View.INVISIBLE);
        commRow3Layout.setVisibility(View.INVISIBLE);

        commText1.setVisibility(View.INVISIBLE);
        commText2.setVisibility(View.INVISIBLE);
        commText3.setVisibility(View.INVISIBLE);
    }

    private void sendResponses(NbiotCommand command) {
        // Without a USB service nothing is sent and responses keeps its previous value.
        if (getUsbService() != null) {
            // empty list before starting the command
            responses = new ArrayList<>();

            // command 0x6C is preceded by command 0x30
            if (command.getCommand().type == 108) {
                // 108 is 0x6C; a bare 0x30 message goes out first, on every resend too.
                getUsbService().sendCommand(new Message2(0x30, null, 0));
            }
            getUsbService().sendCommand(command.getCommand());
        }
    }

    private void startResultWaitTimer() {
        logger.info("startResultWaitTimer for 2 seconds ");
        // The first matching response stops resending, so later replies only add to the same list.
        cancelCommandTimer();
        retryCount = 0;

        // start a delayed task which finishes the current command as successful
        resultTimer = new Timer();
        TimerTask resultTimerTask = new TimerTask() {

            @Override
            public void run() {
                this.cancel();
                // Clearing resultTimer lets the next command open its own window.
                resultTimer = null;

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> finishCurrentCommand(StepStatus.SUCCESS));
                }
            }
        };

        // Every reply that arrives within two seconds of the first is added to the result before
        // success is reported.
        resultTimer.schedule(resultTimerTask, 2000);
    }

    private void cancelCommandTimer() {
        if (commandTimer != null) {
            commandTimer.cancel();
        }
    }

    private void updateCommandRow(NbiotCommand command, StepStatus status) {
            // All three texts are resolved on every call, even for rows that blank them.
            String progressText = getString(command.getProgressTextRes());
            String successText = getString(command.getSuccessTextRes());
            String failureText = getString(command.getFailureTextRes());

            ProgressBar progressView;
            ImageView checkView;
            RelativeLayout layoutView;
            TextView infoView;

            // commandIndex 0 to 2 selects rows 1 to 3; any higher index falls back to row 1.
            switch (commandIndex) {
                case 0:
                    progressView = commProgress1;
                    checkView = commCheck1;
                    infoView = commText1;
                    layoutView = commRow1Layout;
                    break;
                case 1:
                    progressView = commProgress2;
                    checkView = commCheck2;
                    infoView = commText2;
                    layoutView = commRow2Layout;
                    break;
                case 2:
                    progressView = commProgress3;
                    checkView = commCheck3;
                    infoView = commText3;
                    layoutView = commRow3Layout;
                    break;
                default:
                    // further commands reuse the first row without texts
                    infoView = commText1;
                    layoutView = commRow1Layout;
                    checkView = commCheck1;
                    progressView = commProgress1;
                    progressText = "";
                    successText = "";
                    failureText = "";
                    break;
            }

            switch (status) {
                case PROGRESS:
                    // PROGRESS leaves the check icon as it was; SUCCESS and FAILURE take the
                    // progress bar out of the layout.
                    layoutView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.VISIBLE);
                    infoView.setText(progressText);
                    break;
                case SUCCESS:
                    progressView.setVisibility(View.GONE);
                    checkView.setImageResource(R.drawable.status_ok);
                    checkView.setVisibility(View.VISIBLE);
                    infoView.setText(successText);
                    break;
                case FAILURE:
                    progressView.setVisibility(View.GONE);
                    checkView.setImageResource(R.drawable.status_error);
                    checkView.setVisibility(View.VISIBLE);
                    infoView.setText(failureText);
                    break;
            }

            // The text is shown in every state, including the blank text of rows beyond the third.
            infoView.setVisibility(View.VISIBLE);
    }

    private void finishCurrentCommand(final StepStatus status) {
        // On failure the result is whatever arrived for the last send, possibly an empty list.
        currentCommand.setResult(responses);
        // Must run before advanceCommand, which increments commandIndex and would move this update
        // to the next row.
        updateCommandRow(currentCommand, status);
        advanceCommand();
    }

    private void updateDeviceStatus() {
        // COMMAND_EXECUTION falls to default and leaves the screen as WAKE_UP_DEVICE_COMPLETED set
        // it.
        switch (deviceState) {
            case DEVICE_DISCONNECTED:
                progressLayout.setVisibility(View.GONE); // hide progress-idicators
                noCommLayout.setVisibility(View.VISIBLE); // show no-comm status

                noCommProgress.setVisibility(View.GONE); // hide progress bar
                noCommCheck.setImageResource(R.drawable.status_error);
                noCommCheck.setVisibility(View.VISIBLE);
                noCommText.setVisibility(View.VISIBLE);
                noCommText.setText(R.string.Device_Not_Connected);
                break;

            case DEVICE_CONNECTED:
                progressLayout.setVisibility(View.GONE); // hide progress-idicators
                noCommLayout.setVisibility(View.VISIBLE); // show no-comm status

                noCommProgress.setVisibility(View.GONE); // hide progress bar
                noCommCheck.setImageResource(R.drawable.status_ok);
                noCommCheck.setVisibility(View.VISIBLE);
                noCommText.setText(R.string.Device_Connected);
                break;

            case WAKE_UP_DEVICE_PROGRESS:
                progressLayout.setVisibility(View.GONE); // hide progress-idicators
                noCommLayout.setVisibility(View.VISIBLE);

                noCommProgress.setVisibility(View.VISIBLE); // show progress
                noCommCheck.setVisibility(View.GONE);
                noCommText.setVisibility(View.VISIBLE);
                noCommText.setText(R.string.Device_Communication_Progress);
                break;

            case WAKE_UP_DEVICE_COMPLETED:
                noCommLayout.setVisibility(View.GONE); // hide no-comm status
                progressLayout.setVisibility(View.VISIBLE); // show progress-idicators

                noCommProgress.setVisibility(View.GONE);  // hide progress bar
                noCommCheck.setVisibility(View.GONE);
                noCommText.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    // Send alive ticks every second until the device answers or the retries run out.
    private void startAliveTicker() {
        // Reuses commandTimer, so both onUsbNotReady and the alive reply stop this ticker.
        retryCount = 0;
        commandTimer = new Timer();
        TimerTask commandTimerTask = new TimerTask() {
            @Override
            public void run() {
                retryCount++;

                // retryCount is not reset here; the 0x64 reply resets it.
                if (retryCount > maxRetries) {
                    cancelCommandTimer();
                    // The tag matches onMainButtonClick, which forwards the press to
                    // onDeviceDiagnose.
                    showDelayedMessage("nbiot_device_diagnose", true);
                } else {
                    if (getUsbService() != null) {
                        logger.info("sending nbAliveTick command");

                        // The state is set on the timer thread and drawn on the UI thread.
                        deviceState = DeviceState.WAKE_UP_DEVICE_PROGRESS;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> updateDeviceStatus());
                        }

                        // 0x64 is the alive tick; a reply with the same id ends the wake-up phase.
                        Message2 command = new Message2(0x64, null, 0);
                        getUsbService().sendCommand(command);
                    }
                }
            }
        };
        // First tick at once, then every second; the eleventh tick gives up after ten sends.
        commandTimer.schedule(commandTimerTask, 0, 1000);
    }

    /**
     * We received a notification: USB service is fully initialized.
     * Now we can use it to wake up the device.
     */
    @Override
    protected void onUsbReady() {
        super.onUsbReady();

        // Shown only until the first tick switches to WAKE_UP_DEVICE_PROGRESS.
        deviceState = DeviceState.DEVICE_CONNECTED;
        updateDeviceStatus();

        // start waking up the device now that the USB service is available
        startAliveTicker();
    }

    @Override
    protected void onUsbNotReady() {
        super.onUsbNotReady();

        deviceState = DeviceState.DEVICE_DISCONNECTED;

        // cancel the process
        cancelCommandTimer();
        // change status on the screen
        updateDeviceStatus();
    }

    /**
     * Filter responses for the currently required one, or if none response is required
     * expect only a nbAlive tick response.
     *
     * @param response received message
     */
    @Override
    protected void onMessageReceived(Message2 response) {
        super.onMessageReceived(response);

        // The top bit is cleared before comparing, so e.g. 0xE4 is handled as 0x64.
        int cmdId = (response.type & 0x7F);
        logger.info("onCommand received with id " + cmdId);

        // we got a response on an alive tick command. start the first command, or resend the one
        // a disconnect interrupted
        if ((currentCommand == null
                || (deviceState != DeviceState.COMMAND_EXECUTION && nextPendingCommand() != null)) &&
                cmdId == 0x64) {
            logger.info("received nbAliveTick command");

            // cancel the process
            cancelCommandTimer();
            // Reset so the first command starts with the full retry budget.
            retryCount = 0;

            deviceState = DeviceState.WAKE_UP_DEVICE_COMPLETED;
            updateDeviceStatus();

            // This sets currentCommand, so the collecting block below also sees this same message.
            dispatchNextCommand();
        }

        // if a command is running, collect the responses belonging to it
        if (currentCommand != null) {
            // A 0x6C command also collects 0x2F replies; other commands collect only their own id.
            if (currentCommand.getCommand().type == 0x6C) {
                if (cmdId == 0x6C || cmdId == 0x2F) {
                    responses.add(response);
                    // Only the first reply opens the two-second window; later ones just join the
                    // list.
                    if (resultTimer == null) {
                        startResultWaitTimer();
                    }
                }
            } else if (currentCommand.getCommand().type == cmdId) {
                responses.add(response);
                if (resultTimer == null) {
                    startResultWaitTimer();
                }
            }
        }
    }

    @Override
    public void onMainButtonClick(String mTag) {
        super.onMainButtonClick(mTag);

        if ("nbiot_device_diagnose".equals(mTag)) {
            if (listener != null) {
                listener.onDeviceDiagnose();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement CommandListener, otherwise attaching fails.
            listener = (CommandListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set the title from resource
        setTitleFromResource(R.string.Device_Communication);

        View view = inflater.inflate(R.layout.fragment_nbiot_communication, container, false);

        // initialize all views of the root view
        bindViews(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Keeps timer callbacks from reaching the activity after detach.
        listener = null;
    }


}

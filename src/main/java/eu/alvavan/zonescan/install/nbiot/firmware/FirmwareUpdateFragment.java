/*
 * Drives a firmware update of a USB-connected device through a screen with one status row per
 * step. When USB becomes ready it polls the device with command 46 every two seconds. The first
 * reply records the current version and starts a background thread that announces the file size,
 * then answers each offset reported in command 61 replies with a chunk of up to 250 bytes. Offsets
 * pass from the message callback to that thread through progressQueue. After the last chunk it
 * waits ten seconds, polls again for the new version, and shows a completion message whose button
 * notifies the host activity.
 */
package eu.alvavan.zonescan.install.nbiot.firmware;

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

import app.protocol.DeviceStatus;
import app.protocol.Message2;
import app.protocol.ReadDataCommand;
import app.protocol.TimeSyncCommand;
import app.util.bytes.ByteUtils;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.nbiot.ui.UsbConnectionFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host activity must implement FirmwareUpdateListener, which onAttach enforces by casting.
 */
public class FirmwareUpdateFragment extends UsbConnectionFragment {

    /**
     * showStatus receives the upload percentage and the completion text. onFirmwareUpdateFinished
     * fires when the user presses the completion message's main button.
     */
    public interface FirmwareUpdateListener {
        void showStatus(String message);
        void onFirmwareUpdateFinished();
    }

    /**
     * PROGRESS shows a row and its spinner, while SUCCESS and FAILURE replace the spinner with the
     * ok or error icon.
     */
    public enum StepStatus {
        PROGRESS, SUCCESS, FAILURE,
    }

    /**
     * The three middle states map to status rows 1 to 3. The other two show only the connection
     * frame.
     */
    public enum DeviceState {
        DEVICE_CONNECTED, CURRENT_FIRMWARE, UPDATING_FIRMWARE, NEW_FIRMWARE, DEVICE_DISCONNECTED
    }

    private FirmwareUpdateListener mListener;

    private RelativeLayout frameCommunication1;
    private RelativeLayout frameCommunication2;
    private RelativeLayout frameCommunication3;

    private ImageView communicationCheck1;
    private ImageView communicationCheck2;
    private ImageView communicationCheck3;

    private ProgressBar communicationProgress1;
    private ProgressBar communicationProgress2;
    private ProgressBar communicationProgress3;

    private TextView communicationText1;
    private TextView communicationText2;
    private TextView communicationText3;

    private TextView noCommunicationText;
    private ProgressBar noCommunicationProgress;
    private ImageView noCommunicationCheck;
    private FrameLayout noCommunicationFrame;
    private FrameLayout firmwareProgressFrame;

    private Timer basicInfoTimer;

    /**
     * Read by the timer and upload threads as well as the UI thread. It picks the reply branch in
     * onMessageReceived and the row that updateStatusRow touches.
     */
    private DeviceState deviceState = DeviceState.DEVICE_DISCONNECTED;

    /**
     * With polling every 2000 ms, the 61st run reports failure, about 120 s after polling first
     * starts. The counter is not reset anywhere in this class, so the limit counts every polling
     * run together, including the one after the update.
     */
    private int maxBasicInfoAttempts = 60;
    private int basicInfoAttempts = 0;

    /**
     * Set to 0 when the file cannot be read in full. When the file is missing it keeps its
     * previous value, 0 on a first attempt, so every reported offset then fails the range check in
     * the upload loop.
     */
    private int firmwareSize = 0;
    private String currentFirmware;
    private String updatedFirmware;
    /**
     * Keeps the upload loop polling. It is set true just after the thread starts, and false when a
     * poll times out or yields an out-of-range offset.
     */
    private boolean uploading;
    private byte[] firmwareBytes = null;
    private File firmwareFile;

    /**
     * Offsets offered by the message callback wait here until the upload thread takes them. With
     * capacity 5, an offer that still finds the queue full after 5 s drops its offset.
     */
    private BlockingQueue<Integer> progressQueue = new ArrayBlockingQueue<>(5);

    public void setFirmwareFile(File firmwareFile) {
        this.firmwareFile = firmwareFile;
    }

    @Override
    protected void onMessageReceived(Message2 message) {
        super.onMessageReceived(message);
        // Masking with 0x7F clears the top bit of the type, so ids compare the same whether or not
        // that bit is set.
        int id = message.type & 0x7F;
        logger.info("onCommand received with id " + id);
        switch (id) {
            case 46:
                logger.info("received nbReadBasicInfo command");
                // Polling stops on the first reply in any state, so no further 46 commands go out
                // once the device answers.
                stopBasicInfoPolling();
                DeviceStatus deviceStatus = new DeviceStatus(message);
                // These are two separate ifs, not else-if. After the first branch the state is
                // UPDATING_FIRMWARE, so the second does not also fire for the same reply. In any
                // other state a reply only stops polling.
                if (deviceState == DeviceState.CURRENT_FIRMWARE) {
                    currentFirmware = deviceStatus.getFirmwareVersion();
                    updateStatusRow(deviceState, StepStatus.SUCCESS);
                    deviceState = DeviceState.UPDATING_FIRMWARE;
                    logger.info("current state " + deviceState);
                    updateStatusRow(deviceState, StepStatus.PROGRESS);
                    startFirmwareUpload();
                }
                if (deviceState == DeviceState.NEW_FIRMWARE) {
                    updatedFirmware = deviceStatus.getFirmwareVersion();
                    updateStatusRow(deviceState, StepStatus.SUCCESS);
                    // The tag matches the one checked in onMainButtonClick, which forwards the
                    // button press to the listener.
                    showMessageWithTitle("firmware_update_finished",
                            Objects.requireNonNull(this.getActivity()).getString(R.string.Firmware_Update_Complete));
                }
                break;
            case 61:
                handleProgressResponse(message);
                break;
            default:
                break;
        }
    }

    private void handleProgressResponse(Message2 message) {
        if ((message.type & 0x7F) == 61) {
            // At least four bytes are needed for the int read at payload offset 0.
            if (message.length >= 4) {
                try {
                    // When the queue is full, this blocks the calling thread for up to 5 s. If
                    // space never frees, offer returns false and the value is discarded.
                    progressQueue.offer(ByteUtils.readInt(message.payload, 0), 5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }
            }
        }
    }

    @Override
    protected void onUsbNotReady() {
        super.onUsbNotReady();
        // Cancelling the timer here stops further read commands and failure reports while
        // disconnected.
        stopBasicInfoPolling();
        deviceState = DeviceState.DEVICE_DISCONNECTED;
        updateConnectionView();
    }

    @Override
    protected void onUsbReady() {
        super.onUsbReady();
        // DEVICE_CONNECTED is shown and then at once replaced by CURRENT_FIRMWARE, which hides the
        // connection frame and shows the progress frame before polling starts.
        deviceState = DeviceState.DEVICE_CONNECTED;
        logger.info("current state " + deviceState);
        updateConnectionView();
        deviceState = DeviceState.CURRENT_FIRMWARE;
        logger.info("current state " + deviceState);
        updateConnectionView();
        startBasicInfoPolling();
    }

    @Override
    public void onMainButtonClick(String tag) {
        super.onMainButtonClick(tag);
        if ("firmware_update_finished".equals(tag)) {
            if (mListener != null) {
                mListener.onFirmwareUpdateFinished();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the activity does not implement FirmwareUpdateListener. The
            // rethrown exception adds the activity's toString to its message.
            mListener = (FirmwareUpdateListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops polling so timer tasks stop posting row updates once the fragment has detached.
        stopBasicInfoPolling();
    }

    private void bindViews(View view) {
        noCommunicationFrame = view.findViewById(R.id.fl_no_communication);
        noCommunicationCheck = view.findViewById(R.id.check_no_communication);
        noCommunicationProgress = view.findViewById(R.id.pb_no_communication);
        noCommunicationText = view.findViewById(R.id.tv_no_communication);
        firmwareProgressFrame = view.findViewById(R.id.fl_firmware_update_progress);

        communicationCheck1 = view.findViewById(R.id.check_communication_1);
        communicationCheck2 = view.findViewById(R.id.check_communication_2);
        communicationCheck3 = view.findViewById(R.id.check_communication_3);

        communicationProgress1 = view.findViewById(R.id.pb_communication_1);
        communicationProgress2 = view.findViewById(R.id.pb_communication_2);
        communicationProgress3 = view.findViewById(R.id.pb_communication_3);

        frameCommunication1 = view.findViewById(R.id.frame_communication_1);
        frameCommunication2 = view.findViewById(R.id.frame_communication_2);
        frameCommunication3 = view.findViewById(R.id.frame_communication_3);

        communicationText1 = view.findViewById(R.id.tv_communication_1);
        communicationText2 = view.findViewById(R.id.tv_communication_2);
        communicationText3 = view.findViewById(R.id.tv_communication_3);

        // All rows start hidden. INVISIBLE rather than GONE keeps their layout space, so a row
        // appearing does not shift the others.
        hideCommunicationStates();
    }

    private void updateStatusRow(DeviceState state, StepStatus status) {
        // getString throws when the fragment is not attached. Timer and upload threads post
        // updates that can run after detach, so this returns early.
        if (!isAdded()) {
            return;
        }
        // These defaults point at row 1 with empty texts. A call with DEVICE_CONNECTED or
        // DEVICE_DISCONNECTED uses them unchanged.
        ProgressBar progressBar = communicationProgress1;
        ImageView checkImage = communicationCheck1;
        RelativeLayout frame = frameCommunication1;
        TextView textView = communicationText1;
        String textProgress = "";
        String textDone = "";
        switch (state) {
            case CURRENT_FIRMWARE:
                progressBar = communicationProgress1;
                checkImage = communicationCheck1;
                textView = communicationText1;
                frame = frameCommunication1;
                textProgress = getString(R.string.Requesting_Device_Basic_Info);
                if (currentFirmware != null) {
                    textDone = getString(R.string.Current_firmware) + " " + currentFirmware;
                } else {
                    textDone = "";
                }
                break;
            case UPDATING_FIRMWARE:
                progressBar = communicationProgress2;
                checkImage = communicationCheck2;
                textView = communicationText2;
                frame = frameCommunication2;
                if (firmwareFile != null) {
                    textProgress = getString(R.string.Update_file) + ": " + firmwareFile.getName();
                    textDone = getString(R.string.Update_file) + ": " + firmwareFile.getName();
                } else {
                    textProgress = "";
                    textDone = "";
                }
                break;
            case NEW_FIRMWARE:
                progressBar = communicationProgress3;
                checkImage = communicationCheck3;
                textView = communicationText3;
                frame = frameCommunication3;
                textProgress = getString(R.string.Requesting_Device_Basic_Info);
                if (updatedFirmware != null) {
                    textDone = getString(R.string.Updated_firmware) + " " + updatedFirmware;
                } else {
                    textDone = "";
                }
                break;
            default:
                break;
        }
        // Example: (CURRENT_FIRMWARE, SUCCESS) after currentFirmware is set hides spinner 1, shows
        // the ok icon, and sets text 1 to the Current_firmware string, a space and the version.
        switch (status) {
            case PROGRESS:
                frame.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                textView.setText(textProgress);
                break;
            case SUCCESS:
                progressBar.setVisibility(View.GONE);
                checkImage.setImageResource(R.drawable.status_ok);
                checkImage.setVisibility(View.VISIBLE);
                textView.setText(textDone);
                break;
            case FAILURE:
                progressBar.setVisibility(View.GONE);
                checkImage.setImageResource(R.drawable.status_error);
                checkImage.setVisibility(View.VISIBLE);
                textView.setText("");
                break;
            default:
                break;
        }
        // The text is made visible for every status because hideCommunicationStates left it
        // INVISIBLE.
        textView.setVisibility(View.VISIBLE);
    }

    private void hideCommunicationStates() {
        communicationCheck1.setVisibility(View.INVISIBLE);
        communicationCheck2.setVisibility(View.INVISIBLE);
        communicationCheck3.setVisibility(View.INVISIBLE);
        frameCommunication1.setVisibility(View.INVISIBLE);
        frameCommunication2.setVisibility(View.INVISIBLE);
        frameCommunication3.setVisibility(View.INVISIBLE);
        communicationText1.setVisibility(View.INVISIBLE);
        communicationText2.setVisibility(View.INVISIBLE);
        communicationText3.setVisibility(View.INVISIBLE);
    }

    /**
     * Connected and disconnected states show the connection frame with an ok or error icon. The
     * three update states swap it for the firmware progress frame.
     */
    private void updateConnectionView() {
        switch (deviceState) {
            case DEVICE_CONNECTED:
                firmwareProgressFrame.setVisibility(View.GONE);
                noCommunicationFrame.setVisibility(View.VISIBLE);
                noCommunicationProgress.setVisibility(View.GONE);
                noCommunicationCheck.setImageResource(R.drawable.status_ok);
                noCommunicationCheck.setVisibility(View.VISIBLE);
                noCommunicationText.setText(R.string.Device_Connected);
                break;
            case DEVICE_DISCONNECTED:
                firmwareProgressFrame.setVisibility(View.GONE);
                noCommunicationFrame.setVisibility(View.VISIBLE);
                noCommunicationProgress.setVisibility(View.GONE);
                noCommunicationCheck.setImageResource(R.drawable.status_error);
                noCommunicationCheck.setVisibility(View.VISIBLE);
                noCommunicationText.setVisibility(View.VISIBLE);
                noCommunicationText.setText(R.string.Device_Not_Connected);
                break;
            case CURRENT_FIRMWARE:
            case UPDATING_FIRMWARE:
            case NEW_FIRMWARE:
                noCommunicationFrame.setVisibility(View.GONE);
                firmwareProgressFrame.setVisibility(View.VISIBLE);
                noCommunicationProgress.setVisibility(View.GONE);
                noCommunicationCheck.setVisibility(View.GONE);
                noCommunicationText.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void startBasicInfoPolling() {
        // Each call cancels any running Timer, then creates a new one and stores it in the field.
        stopBasicInfoPolling();
        basicInfoTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so all view work below is posted with runOnUiThread.
                basicInfoAttempts++;
                // Cancelling affects later runs only. This run still goes on to the send block
                // below.
                if (basicInfoAttempts > maxBasicInfoAttempts) {
                    stopBasicInfoPolling();
                    if (basicInfoAttempts > maxBasicInfoAttempts) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> updateStatusRow(deviceState, StepStatus.FAILURE));
                        }
                        showDelayedMessage("nbiot_device_diagnose", true);
                    }
                }
                if (getUsbService() != null) {
                    logger.info("sending nbReadBasicInfo command");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateStatusRow(deviceState, StepStatus.PROGRESS));
                    }
                    // Command 46 with no payload and length 0 requests the basic info reply
                    // handled in onMessageReceived.
                    Message2 deviceBasicInfoMessage = new Message2(46, null, 0);
                    getUsbService().sendCommand(deviceBasicInfoMessage);
                }
            }
        };
        // The first request goes out at once, then one every 2000 ms until stopBasicInfoPolling
        // cancels the timer.
        basicInfoTimer.schedule(timerTask, 0, 2000);
    }

    private void stopBasicInfoPolling() {
        if (basicInfoTimer != null) {
            // The field keeps the cancelled timer, so later calls cancel it again, which Timer
            // allows. The next start replaces it.
            basicInfoTimer.cancel();
            logger.info("stop sending nbReadBasicInfo command");
        }
    }

    private void onUpdateComplete() {
        if (mListener != null) {
            mListener.showStatus(getString(R.string.Firmware_Update_Complete));
        }
        // Marks the UPDATING_FIRMWARE row done before switching state, because updateStatusRow
        // picks the row from the state passed in.
        updateStatusRow(deviceState, StepStatus.SUCCESS);
        deviceState = DeviceState.NEW_FIRMWARE;
        logger.info("current state " + deviceState);
        updateStatusRow(deviceState, StepStatus.PROGRESS);
        // The delay runs on basicInfoTimer, so stopBasicInfoPolling (and onDetach) cancels it too.
        stopBasicInfoPolling();
        basicInfoTimer = new Timer();
        // When this one-shot task calls startBasicInfoPolling, that cancels this same timer from
        // inside its own task. Timer allows this, and the task has already run.
        basicInfoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // read the new firmware version from the device after a delay
                startBasicInfoPolling();
            }
        }, 10000);
    }

    private void showUpdateProgress(int progress) {
        if (mListener != null) {
            // progress is the 0 to 100 percentage computed in the upload loop.
            mListener.showStatus(getString(R.string.Updating_firmware) + " " + progress + "%");
        }
    }

    private byte[] readFirmwareFile(File file) {
         // The array is sized from the file length and filled by repeated reads. A short read or
         // an IOException returns null.
         byte[] bytes = new byte[(int) file.length()];
         try {
             FileInputStream inputStream = new FileInputStream(file);
             int read = 0;
             int count;
             // The loop ends at a full buffer or at end of stream. For an empty file it never
             // runs, read stays 0, and an empty array is returned, making firmwareSize 0.
             while (read < bytes.length && (count = inputStream.read(bytes, read, bytes.length - read)) > 0) {
                 read += count;
             }
             logger.info("Reading firmware file in bytes" + read); // this should be the firmware file size
             inputStream.close();
             if (read < bytes.length) {
                 return null;
             }
         } catch (IOException e) {
             logger.error("Error reading firmware file " + e.getMessage());
             return null;
         }
         return bytes;
    }

    private void startFirmwareUpload() {
        // Runs on a new thread because each poll can block for up to 30 s.
        Runnable progressRunnable = () -> {
            // A missing file marks the row FAILURE but does not return. The size sent below is
            // then whatever firmwareSize already holds.
            if (firmwareFile == null || !firmwareFile.exists()) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> updateStatusRow(deviceState, StepStatus.FAILURE));
                }
            } else {
                firmwareBytes = readFirmwareFile(firmwareFile);
                firmwareSize = firmwareBytes != null ? firmwareBytes.length : 0;
            }
            // Sends the firmware size together with 250, the same cap used for each chunk below.
            TimeSyncCommand timeSyncCommand = new TimeSyncCommand(firmwareSize,250);
            Message2 firmwareSizeMessage = timeSyncCommand.toMessage();
            getUsbService().sendCommand(firmwareSizeMessage);
            Integer offset;
            boolean completed = false;
            do {
                try {
                    // Returns null when no offset arrives within 30 s.
                    offset = progressQueue.poll(30, TimeUnit.SECONDS);
                    // Valid offsets run from 0 to firmwareSize - 1. A timeout, a negative offset
                    // or one equal to firmwareSize goes to the else branch and ends the loop.
                    if (offset != null && (offset > -1 && offset < firmwareSize)) {
                        // Example: with firmwareSize 1000 and offset 500, bytesToSend = min(500,
                        // 250) = 250 and progress = 750 * 100 / 1000 = 75. With offset 750,
                        // bytesToSend is 250, progress is 100, and 750 + 250 equals the size, so
                        // completed is set.
                        int bytesToSend = Math.min(firmwareSize - offset, 250);
                        ReadDataCommand readDataCommand = new ReadDataCommand();
                        readDataCommand.setPayload(firmwareBytes, offset, bytesToSend);
                        Message2 dataMessage = readDataCommand.toMessage();
                        getUsbService().sendCommand(dataMessage);
                        logger.info("updating firmware progress " + offset + "/" + firmwareSize);
                        int progress = (offset + bytesToSend) * 100 / firmwareSize;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> showUpdateProgress(progress));
                        }
                        // The loop keeps polling after completion. The poll that then ends it
                        // reports no failure because completed is true.
                        if ((offset + bytesToSend) == firmwareSize) {
                            completed = true;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(this::onUpdateComplete);
                            }
                        }
                    } else {
                        // Clearing uploading ends the do-while after this pass.
                        uploading = false;
                        if (!completed && getActivity() != null) {
                            getActivity().runOnUiThread(() -> updateStatusRow(DeviceState.UPDATING_FIRMWARE, StepStatus.FAILURE));
                        }
                    }
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }
            } while (uploading);
        };
        new Thread(progressRunnable).start();
        uploading = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitleFromResource(R.string.Firmware_Update);
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_nbiot_firmware_update, container, false);
        // bindViews must run before any updateConnectionView or updateStatusRow call, since both
        // dereference the bound views.
        bindViews(rootView);
        return rootView;
    }
}

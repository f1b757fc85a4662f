/*
 * Drives a firmware update through a FirmwareUpdater and shows its three steps in three rows of
 * views. onActivityCreated builds the updater and starts the device service. Each READY link event
 * in onLinkStatus then does one of two things, depending on stage: it records the current version
 * and starts transfer(), or it records the new version and shows the closing dialog.
 * onFirmwareProgress moves the transfer row forward. A link-box update ends in UPDATE_GALNEZO,
 * which asks the user to confirm; that confirmation in onMainButtonClick reconnects for the
 * new-version check. Device updates end once devicesDone reaches the serial count, and onDetach
 * disconnects and unbinds the updater.
 */
package app.firmware.download;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.device.AlphaModel;
import app.galnezo.AlphaState;
import app.galnezo.CommSettings;
import app.galnezo.ConnectionStateEvent;
import app.galnezo.ConnectionTestEvent;
import app.galnezo.LogItemList;
import app.galnezo.LogTimeTable;
import app.galnezo.LoggerInfo;
import app.galnezo.ProgressEvent;
import app.galnezo.SatelliteStatus;
import app.resources2.AppLayouts;
import app.resources2.DrawableIds;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.sensor.deployment.device.DeviceType;
import app.settings.sync.ConnectionType;
import app.settings.sync.ContactEventDispatcher;
import app.settings.sync.ContactEvents;
import app.settings.sync.ContactListener;
import app.settings.sync.ContactRequest;
import app.settings.sync.FirmwareUpdater;
import app.ui.base2.BaseFragment;
import eu.alvavan.common.android.io.bluetooth.GalnezoService;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the update as three steps, each with its own row of views: read the current firmware
 * version, transfer the update file, then reconnect and read the new version. stage decides which
 * step a READY connection event advances. An update of loggers, repeaters or an alpha ends with
 * the transfer, once each chosen device has reported its end.
 */
public class FirmwareUpdateFragment2 extends BaseFragment implements ContactListener {

  /**
   * Created in onActivityCreated and null before it, which is why onDetach checks it before
   * releasing. Its sync handler owns the connection and the bound service.
   */
  private FirmwareUpdater updater;
  /**
   * Set from the host in onAttach and cleared in onDetach, so every use goes through a null check.
   */
  private FirmwareUpdateListener listener;
  /**
   * Start value, so the first READY after startDeviceService() is treated as the current-version check.
   */
  private FirmwareStage stage = FirmwareStage.CURRENT_FIRMWARE;
  /**
   * Each view row uses suffix 1, 2 or 3 for the CURRENT_FIRMWARE, UPDATING_FIRMWARE and
   * NEW_FIRMWARE steps, as chosen in updateStatusViews.
   */
  private ImageView checkIcon1, checkIcon2, checkIcon3;
  private ProgressBar progressBar1, progressBar2, progressBar3;
  private TextView text1, text2, statusText3;
  private RelativeLayout frame1, frame2, frame3;
  /**
   * Passed to the updater by transfer() and shown by name in the second row; when it is null, that
   * row's text stays empty.
   */
  private File updateFile;
  private Pair<DeviceType, ?> device;
  private List<Integer> serials;
  /**
   * Devices whose update has ended (COMPLETED or ERROR), and whether one of them failed.
   */
  private int devicesDone;
  /**
   * Only ever set to true, so one failing device marks the whole transfer step as failed.
   */
  private boolean deviceFailed;

  /**
   * Also serves as the row selector passed to updateStatusViews.
   */
  public static enum FirmwareStage {
    CURRENT_FIRMWARE,
    UPDATING_FIRMWARE,
    NEW_FIRMWARE
  }

  public static enum StepStatus {
    PROGRESS,
    SUCCESS,
    FAILURE
  }

  public interface FirmwareUpdateListener {
    void onFirmwareUpdateFinished();

    void showMessage(String message);
  }

  /**
   * Disconnects before unbinding, so the link is dropped while the service is still reachable.
   */
  private void releaseUpdater() {
    updater.getSyncHandler().disconnectGalnezo();
    updater.getSyncHandler().unbindFromService();
  }

  /**
   * The link's firmware version, or null while the service is not bound or knows none.
   */
  private String getLinkVersion() {
    GalnezoService service = updater.getSyncHandler().getService();
    return service != null ? service.getVersionString() : null;
  }

  /**
   * Drops the message when the fragment is detached and there is no host listener.
   */
  private void postHostMessage(String message) {
    if (listener != null) {
      listener.showMessage(message);
    }
  }

  /**
   * Must run before any updateStatusViews call, because that method dereferences these fields.
   * onCreateView runs it, and it precedes onActivityCreated in the fragment lifecycle.
   */
  private void bindViews(View view) {
    checkIcon1 = view.findViewById(ViewIds.check_communication_1);
    checkIcon2 = view.findViewById(ViewIds.check_communication_2);
    checkIcon3 = view.findViewById(ViewIds.check_communication_3);
    progressBar1 = view.findViewById(ViewIds.pb_communication_1);
    progressBar2 = view.findViewById(ViewIds.pb_communication_2);
    progressBar3 = view.findViewById(ViewIds.pb_communication_3);
    frame1 = view.findViewById(ViewIds.frame_communication_1);
    frame2 = view.findViewById(ViewIds.frame_communication_2);
    frame3 = view.findViewById(ViewIds.frame_communication_3);
    text1 = view.findViewById(ViewIds.tv_communication_1);
    text2 = view.findViewById(ViewIds.tv_communication_2);
    statusText3 = view.findViewById(ViewIds.tv_communication_3);

    // All rows start hidden. A row's frame only appears when its step first reports PROGRESS.
    hideAllViews();
  }

  private void hideAllViews() {
    checkIcon1.setVisibility(View.INVISIBLE);
    checkIcon2.setVisibility(View.INVISIBLE);
    checkIcon3.setVisibility(View.INVISIBLE);
    frame1.setVisibility(View.INVISIBLE);
    frame2.setVisibility(View.INVISIBLE);
    frame3.setVisibility(View.INVISIBLE);
    text1.setVisibility(View.INVISIBLE);
    text2.setVisibility(View.INVISIBLE);
    statusText3.setVisibility(View.INVISIBLE);
  }

  @Override
  public void showStatus(String message) {
    postHostMessage(message);
  }

  /**
   * The first switch picks the row and its two texts; the second applies the status. For example,
   * (CURRENT_FIRMWARE, SUCCESS) with version "2.1" hides progressBar1, shows the ok icon and sets
   * text1 to the current-firmware string plus ": v2.1". With no version, the done text stays "",
   * so SUCCESS shows an empty line.
   */
  private void updateStatusViews(FirmwareStage part, StepStatus status) {
    SharedPreferences pfs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Yields "" when no link has been stored, so the searching text then ends in a space.
    final String linkName = pfs.getString("Link_Pref_Key", "");
    ProgressBar progressBar;
    ImageView checkIcon;
    RelativeLayout frame;
    TextView text;
    String hostTextProgress = "";
    String hostTextDone = "";
    switch (part) {
      case CURRENT_FIRMWARE:
        progressBar = this.progressBar1;
        checkIcon = this.checkIcon1;
        frame = this.frame1;
        text = this.text1;
        hostTextProgress = getString(StringResources.Searching_Link) + " " + linkName;
        String version = getLinkVersion();
        if (version != null) hostTextDone = getString(StringResources.Current_firmware) + ": v" + version;
        break;
      case UPDATING_FIRMWARE:
        progressBar = this.progressBar2;
        checkIcon = this.checkIcon2;
        frame = this.frame2;
        text = this.text2;
        if (this.updateFile != null) {
          hostTextProgress = getString(StringResources.Update_file) + ": " + this.updateFile.getName();
          hostTextDone = getString(StringResources.Update_file) + ": " + this.updateFile.getName();
        }
        break;
      case NEW_FIRMWARE:
        progressBar = this.progressBar3;
        checkIcon = this.checkIcon3;
        frame = this.frame3;
        text = this.statusText3;
        hostTextProgress = getString(StringResources.Searching_Link) + " " + linkName;
        version = getLinkVersion();
        if (version != null) hostTextDone = getString(StringResources.Updated_firmware) + ": v" + version;
        break;
      // Falls back to the first row with both texts empty.
      default:
        progressBar = this.progressBar1;
        checkIcon = this.checkIcon1;
        frame = this.frame1;
        text = this.text1;
    }
    switch (status) {
      case PROGRESS:
        frame.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        text.setText(hostTextProgress);
        break;
      case SUCCESS:
        progressBar.setVisibility(View.GONE);
        checkIcon.setImageResource(DrawableIds.status_ok);
        checkIcon.setVisibility(View.VISIBLE);
        text.setText(hostTextDone);
        break;
      // Failure clears the text instead of keeping the progress text.
      case FAILURE:
        progressBar.setVisibility(View.GONE);
        checkIcon.setImageResource(DrawableIds.status_error);
        checkIcon.setVisibility(View.VISIBLE);
        text.setText("");
        break;
    }
    // Whatever the status, the text is made visible, including the empty text after a failure.
    text.setVisibility(View.VISIBLE);
  }

  /**
   * Returns this for chaining. It must be set before the first READY, because transfer() passes
   * the file to the updater.
   */
  public FirmwareUpdateFragment2 setUpdateFile(File updateFile) {
    this.updateFile = updateFile;
    return this;
  }

  /**
   * The chosen device type and model, and the serials of the chosen devices (none for the link
   * box). Set it before the first READY event, like the update file.
   */
  public FirmwareUpdateFragment2 setDevices(Pair<DeviceType, ?> device, List<Integer> serials) {
    this.device = device;
    this.serials = serials;
    return this;
  }

  /**
   * Loggers and repeaters get the file one after another, an alpha gets it as the first serial,
   * the link box updates itself.
   */
  private void transfer() {
    // Only the type is switched on; the second element is read only for an alpha.
    switch (device.getFirst()) {
      case LOGGER:
      case REPEATER:
        updater.updateDeviceFirmware(device.getFirst(), serials, updateFile);
        break;
      case ALPHA:
        // Only the first serial is used, and the second element of the pair must be an AlphaModel.
        updater.updateAlphaFirmware(serials.get(0), (AlphaModel) device.getSecond(), updateFile);
        break;
      default:
        // Every other type gets only the file; no serials are passed.
        updater.updateLoggerFirmware(updateFile);
    }
  }

  @Override
  public void onMainButtonClick(String action) {
    super.onMainButtonClick(action);
    // super has already dismissed the dialog. The case keys match the dialog keys used in
    // onLinkStatus and onFirmwareProgress.
    switch (action) {
      case "confirm_link_firmware_update":
        // stage is set before reconnecting, so the next READY is handled as the new-version
        // check.
        stage = FirmwareStage.NEW_FIRMWARE;
        updater.getSyncHandler().connectGalnezo();
        updateStatusViews(FirmwareStage.NEW_FIRMWARE, StepStatus.PROGRESS);
        break;
      case "firmware_update_finished":
        if (listener != null) {
          listener.onFirmwareUpdateFinished();
        }
        break;
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // This fragment is the ContactListener, so the link and progress callbacks below come from
    // this updater.
    this.updater = new FirmwareUpdater(getActivity(), ConnectionType.CONNECT_GALNEZO, this);
    updater.getSyncHandler().startDeviceService();
    // Shows the first row as searching before any READY arrives.
    updateStatusViews(FirmwareStage.CURRENT_FIRMWARE, StepStatus.PROGRESS);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      listener = (FirmwareUpdateListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() +
        " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    setTitleFromResource(StringResources.Firmware_Update);
    View view = inflater.inflate(AppLayouts.fragment_firmware_update, container, false);
    bindViews(view);
    return view;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared before releasing, so callbacks that arrive after detach post nothing to the host.
    listener = null;
    if (updater != null) {
      releaseUpdater();
    }
  }

  @Override
  public void onLinkStatus(ContactRequest request, ConnectionStateEvent event) {
    // Only READY drives the steps; every other connection state is ignored.
    switch (event.getState()) {
      case READY:
        String version = getLinkVersion();
        switch (stage) {
          case CURRENT_FIRMWARE:
            // A missing or empty version marks the step failed, but the transfer still starts.
            if (version == null || version.isEmpty()) {
              updateStatusViews(FirmwareStage.CURRENT_FIRMWARE, StepStatus.FAILURE);
            } else {
              updateStatusViews(FirmwareStage.CURRENT_FIRMWARE, StepStatus.SUCCESS);
            }
            // Moving stage first means later READY events match no inner case and are ignored
            // until onMainButtonClick sets NEW_FIRMWARE.
            stage = FirmwareStage.UPDATING_FIRMWARE;
            postHostMessage(getString(StringResources.Transfer_To_Galnezo) + " 0%");
            updateStatusViews(FirmwareStage.UPDATING_FIRMWARE,
              StepStatus.PROGRESS);
            transfer();
            break;
          case NEW_FIRMWARE:
            if (version == null || version.isEmpty()) {
              updateStatusViews(FirmwareStage.NEW_FIRMWARE, StepStatus.FAILURE);
            } else {
              updateStatusViews(FirmwareStage.NEW_FIRMWARE, StepStatus.SUCCESS);
            }
            showDialog("firmware_update_finished",
              getString(StringResources.Firmware_Update_Complete), false);
            break;
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onFirmwareProgress(ProgressEvent event) {
    // Ignores events once the fragment is removed, because getString and the views need it
    // attached.
    if (isAdded()) {
      switch (event.getStatus().getUpdateProgress()) {
        // Each transfer variant keeps the second row in progress and posts the percentage, for
        // example "... 42%".
        case TRANSFER_TO_GALNEZO:
        case TRANSFER_TO_LOGGER:
        case TRANSFER_TO_ALPHA:
          updateStatusViews(FirmwareStage.UPDATING_FIRMWARE,
            StepStatus.PROGRESS);
          postHostMessage(getString(StringResources.Programming) + " " + event.getPercent() + "%");
          break;
        case UPDATE_GALNEZO:
          updateStatusViews(FirmwareStage.UPDATING_FIRMWARE,
            StepStatus.SUCCESS);
          postHostMessage(getResources().getString(StringResources.Firmware_Update_Complete));
          // The confirmation dialog comes 4000 ms later on the Timer's thread. The activity check
          // skips it if the fragment has been detached by then.
          Timer timer = new Timer();
          timer.schedule(new TimerTask() {
            @Override
            public void run() {
              if (getActivity() != null) {
                getActivity().runOnUiThread(() -> showDialog("confirm_link_firmware_update",
                  getString(StringResources.Programming_complete), false));
              }
            }
          }, 4000);
          break;
        case ERROR:
          deviceFailed = true;
          // falls through: a failed device ends its update like a completed one
        case COMPLETED:
          // Each device ends once, in the order of the serials, and the last one ends the update;
          // a failed link box update (no serials) ends it at once.
          if (++devicesDone >= serials.size()) {
            // For example, with three serials, the third ending event makes devicesDone 3, which
            // is at least 3, so the row closes as SUCCESS unless any event was ERROR.
            updateStatusViews(FirmwareStage.UPDATING_FIRMWARE, deviceFailed ? StepStatus.FAILURE : StepStatus.SUCCESS);
            // The completion message is posted only on success, while the closing dialog appears
            // either way.
            if (!deviceFailed) {
              postHostMessage(getString(StringResources.Firmware_Update_Complete));
            }
            showDialog("firmware_update_finished",
              getString(StringResources.Firmware_Update_Complete), false);
          }
          break;
      }
    }
  }

  @Override
  public void onAlphaInstallationMode() {
    // This and the callbacks below are not used by the update steps; each is handed on with this
    // fragment to ContactEventDispatcher or ContactEvents.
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
  public void onProgress(int ordinal, double value) {
    ContactEvents.notifyProgress(this, ordinal, value);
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
  public void onLoggerState(LoggerInfo info) {
    ContactEventDispatcher.notifyLoggerState(this, info);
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
  public void onModemInit(LogTimeTable table) {
    ContactEventDispatcher.notifyModemInit(this, table);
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
  public void onWakeup(int readoutStatus) {
    ContactEvents.notifyWakeup(this, readoutStatus);
  }

  @Override
  public void onAlphaState(AlphaState alphaState) {
    ContactEventDispatcher.notifyAlphaState(this, alphaState);
  }
}

/*
 * Guides an NB-IoT logger from setup through deployment to upload. onCreate starts a log
 * descriptor download and checks the project's gateway parameters: if the server address, port or
 * PDP context is blank, a snackbar offers the project settings; otherwise
 * NBIoTSetupCommunicationFragment is shown. When setup finishes, the serial number is checked
 * against current deployments. Then a map, GPS controls, a deploy fragment and a status fragment
 * are shown together, and dialogs tagged by string lead either to a two-stage upload or back to
 * navigation. A separate diagnose path reads logger state and log messages through requestCommand
 * and shows them once the descriptor file has arrived.
 */
package eu.alvavan.zonescan.install.nbiot.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.upload.ProjectUploadTask;
import app.ui.upload.UploadTask;
import app.core.location.gps.GpsStatus;
import app.map.GeoConverter;
import app.map.MapItemType;
import app.selection.SelectionManager;
import app.ui.base.BaseActivity;
import app.ui.base2.StatusFragment;
import app.map.ui.BaseMapFragment;
import app.map.ui.GpsControlsFragment;
import app.map.ui.MapSelectionFragment;
import app.ui.showcase.ShowcaseHelper;
import app.protocol.DeviceStatus;
import app.protocol.Message2;
import app.protocol.ServerConfig;
import app.units2.UnitFormatter;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;

import com.google.android.material.snackbar.Snackbar;

import eu.alvavan.common.android.ui.upload.WarningDialogFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.LogDescriptorDownloader;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.device.DeviceLocationFragment;
import eu.alvavan.zonescan.install.device.maintenance.DeviceLogFragment;
import eu.alvavan.zonescan.install.gateway.GatewayConfig;
import eu.alvavan.zonescan.install.install.DeployDeviceFragment;
import eu.alvavan.zonescan.install.nbiot.firmware.NBIoTFirmwareActivity;
import eu.alvavan.zonescan.install.settings.ProjectSettingsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * An activity to set up an NB-IoT logger and deploy it.
 */
public class NBIoTSetupActivity extends BaseActivity implements NBIoTSetupCommunicationFragment.NBIoTSetupListener,
        NbiotCommunicationFragment.CommandListener, MapSelectionFragment.OnLayerActionListener, BaseMapFragment.MapListener,
        GpsControlsFragment.GpsFragmentListener, DeployDeviceFragment.DeployListener, ProjectUploadTask.UploadListener {

    /**
     * These four fields stay null until showInstallFragments creates the install screen.
     */
    private GpsControlsFragment trackingFragment;
    private BaseMapFragment mapFragment;
    private DeployDeviceFragment installFragment;
    private StatusFragment messageFragment;

    /**
     * Set by onSetupFinished or by a non-empty type-46 response; used as the device id for logs
     * and for deployment.
     */
    private Integer serialNo;
    /**
     * Setup date; formatted into the upload-later message.
     */
    private Date deployDate;
    /**
     * Descriptor file delivered asynchronously by the download started in onCreate. Log messages
     * are shown only once it is non-null.
     */
    private File pendingFile;

    /**
     * Adds a GPS position placeholder only when the manager reports AVAILABLE, has a last position
     * and the new status is TRACKING_DISABLED. In every other case any GPS position layers are
     * removed.
     */
    private void updateGpsTracking(GpsStatus status) {
        if (mapFragment.getMapView() != null) {
            if (trackingFragment.getGpsManager() != null && trackingFragment.getGpsManager().getStatus() ==
                    GpsStatus.AVAILABLE && trackingFragment.getGpsManager().getLastPosition()
                    != null && status == GpsStatus.TRACKING_DISABLED) {
                Layer gpsLayer = mapFragment.getLayerManager().createPlaceholderLayer(MapItemType.GPSPOSITION,
                        trackingFragment.getGpsManager().getLastPosition(), -35, -5);
                mapFragment.getLayerManager().addLayer(gpsLayer);
            } else {
                mapFragment.getLayerManager().removeLayersByType(MapItemType.GPSPOSITION);
            }
        }
    }

    private void showInstallMarkers() {
        if (this.mapFragment != null) {
            this.mapFragment.showLayers(MapItemType.LOGGER_INSTALL, MapItemType.ALPHA_INSTALL, MapItemType.REPEATER_INSTALL);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (findViewById(R.id.toolbar));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Replaces the communication fragment in fl_usb_device_comm and is pushed on the back stack.
     */
    private void showLogFiles(List<Message2> logMessages, File descriptorFile) {
        DeviceLogFragment maintenanceFragment = new DeviceLogFragment();
        maintenanceFragment.setDeviceId(serialNo);
        maintenanceFragment.setSources(logMessages);
        maintenanceFragment.setLogFile(descriptorFile);
        replaceFragment(R.id.fl_usb_device_comm, maintenanceFragment, true/*addToBackStack*/, false/*withAnimation*/);
    }

    /**
     * Queues type 46, then type 108; their results reach requestCommand one command at a time
     * rather than through submitCommands.
     */
    private void showLogCommands() {
        NbiotCommunicationFragment usbCommFragment = new NbiotCommunicationFragment();
        NbiotCommand command;

        command = new NbiotCommand();
        command.setCommand(new Message2(46, null, 0));
        command.setProgressTextRes(R.string.Read_Logger_State);
        command.setSuccessTextRes(R.string.Read_Logger_State_Complete);
        command.setFailureTextRes(R.string.Read_Logger_State_Failed);
        usbCommFragment.addCommand(command);

        command = new NbiotCommand();
        command.setCommand(new Message2(108, null, 0));
        command.setProgressTextRes(R.string.Receive_LogData);
        command.setSuccessTextRes(R.string.Receive_LogData_Complete);
        command.setFailureTextRes(R.string.Receive_LogData_Failed);
        usbCommFragment.addCommand(command);

        replaceFragment(R.id.fl_usb_device_comm, usbCommFragment, false/*addToBackStack*/, false/*withAnimation*/);
    }

    private void showSetupFragment() {
        replaceFragment(R.id.fl_usb_device_comm, new NBIoTSetupCommunicationFragment(), false/*addToBackStack*/, false/*withAnimation*/);
    }

    /**
     * The snackbar stays until its action is used. The action opens ProjectSettingsActivity for
     * the current project with request code 1, which onActivityResult answers.
     */
    private void showGatewaySnackbar() {
        final View screenView = findViewById(android.R.id.content);
        if (screenView != null) {
            Snackbar snackbar = Snackbar.make(screenView, R.string.Enable_Gateway_Settings, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.Enable, v -> {
                snackbar.dismiss();
                Intent intent = new Intent(this, ProjectSettingsActivity.class);
                intent.putExtra(ProjectSettingsActivity.PROJECT_ID_EXTRA, SelectionManager.getInstance().getProjectId());
                startActivityForResult(intent, 1);
            }).show();
        }
    }

    private void returnToNavigation() {
        startActivity(new Intent(this, ZSINavigationActivity.class));
        finish();
    }

    /**
     * Non-ArrayList results, including null, give an empty list; the cast assumes Message2
     * elements.
     */
    private List<Message2> getResponseList(NbiotCommand command) {
        Object result = command.getResult();
        List<Message2> list = new ArrayList<>();
        if (result instanceof ArrayList<?>) {
            list.addAll((ArrayList<Message2>) result);
        }
        return list;
    }

    @Override
    public void onFirmwareUpgradeRequired() {
        // Hands control to the firmware screen and finishes this one.
        startActivity(new Intent(this, NBIoTFirmwareActivity.class));
        finish();
    }

    @Override
    public void onSetupFinished(NodeDevice device, java.util.Date date) {
        // Stored before any dialog is shown because the button handlers later read serialNo and
        // deployDate.
        serialNo = device.getSerialNo();
        deployDate = date;

        if (device != null) {
            NodeDeployment deployment = SelectionManager.getInstance().getTimelineStats()
                    .findCurrentDeploymentForProjectAndSerialNo(SelectionManager.getInstance().getProjectId(), device.getSerialNo());

            // An existing current deployment for this project and serial number triggers the
            // warning_on_device_deployed dialog. Its main button continues to installation and its
            // secondary button returns to navigation.
            if (deployment != null) {
                showCancelableDialog("warning_on_device_deployed", "", false);
            } else {
                showInstallFragments(device.getSerialNo());
            }
        }
    }

    @Override
    public void onDeviceDeployed(DeviceType deviceType, Integer deviceNumber, Deployment deployment) {
        // Asks whether to upload now; the answer is handled under the tag nbiot_device_upload.
        showCancelableDialog("nbiot_device_upload", "", false);
    }

    @Override
    public void onUploadSuccess() {
        returnToNavigation();
    }

    @Override
    public void onUploadError(String message) {

    }

    @Override
    public void setStatusText(String status) {
        forwardMessage(status);
    }

    private void forwardMessage(String message) {
        // Messages are dropped while the status fragment is missing or not visible.
        if (messageFragment != null && messageFragment.isVisible()) {
            messageFragment.setStatusText(message);
        }
    }

    @Override
    public void onLayerClick(Layer layer, int position) {

    }

    @Override
    public void refreshMapLayers() {
        if (this.mapFragment != null) {
            this.mapFragment.clearLayers();
        }
    }

    /**
     * Touching the map stops tracking, and onLocationChanged recentres only while tracking is on.
     */
    @Override
    public void onMapTouch(MotionEvent event, MapView view) {
        if (this.trackingFragment.getGpsManager().isTracking()) {
            this.trackingFragment.getGpsManager().stopTracking();
        }
    }

    @Override
    public void submitCommands(List<NbiotCommand> commands) {

    }

    @Override
    public void requestCommand(NbiotCommand command) {
        // Same seven-bit mask as in the maintenance screen, so 174 is handled as 46.
        int type = command.getCommand().type & 0x7f;

        switch (type) {
            case 46:
                log.info("received nbReadBasicInfo command");
                List<Message2> list = getResponseList(command);
                if (!list.isEmpty()) {
                    serialNo = new DeviceStatus(list.get(0)).serialNumber;
                }
                break;
            case 47:
            case 108:
                log.info("received nbReadLogMessages command");
                // Copied directly rather than through getResponseList, so a non-list result skips
                // display entirely. A list arriving before pendingFile is set is not shown.
                Object messages = command.getResult();
                List<Message2> logMessages = new ArrayList<>();
                if (messages instanceof ArrayList<?>) {
                    logMessages.addAll((ArrayList<Message2>) messages);
                    if (pendingFile != null) {
                        showLogFiles(logMessages, pendingFile);
                    }
                }
                break;
        }
    }

    /**
     * Builds the map, GPS, deploy and status fragments and keeps them in fields so the map, GPS
     * and deploy callbacks can reach them. The map is limited to logger-install and text items,
     * tracking is on by default, and the deploy fragment is fixed to a logger with this serial
     * number.
     */
    protected void showInstallFragments(Integer serialNo) {
        DeviceLocationFragment mapFragmentWrapper = new DeviceLocationFragment();
        mapFragmentWrapper.setContextMenus(R.menu.map_context_menu);
        mapFragmentWrapper.setContextMenuEnabled(true);
        mapFragmentWrapper.setItemTypes(MapItemType.LOGGER_INSTALL, MapItemType.TEXT);
        mapFragment = mapFragmentWrapper;

        GpsControlsFragment gpsFragmentWrapper = new GpsControlsFragment();
        gpsFragmentWrapper.setTrackingByDefault(true);
        trackingFragment = gpsFragmentWrapper;

        DeployDeviceFragment deployFragmentWrapper = new DeployDeviceFragment();
        deployFragmentWrapper.setDeploymentType(DeviceType.LOGGER);
        deployFragmentWrapper.setDeviceNumber(serialNo);
        installFragment = deployFragmentWrapper;

        messageFragment = new StatusFragment();

        // The map fragment is the main fragment in fl_usb_device_comm, pushed on the back stack,
        // with the other three passed as extras.
        replaceFragmentWithExtras(R.id.fl_usb_device_comm, mapFragment, true /*addToBackStack*/,
                false/*withAnimation*/, trackingFragment, installFragment, messageFragment);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Recentres the map only while the GPS manager is tracking.
        if (trackingFragment != null && trackingFragment.getGpsManager() != null && trackingFragment.getGpsManager().isTracking()) {
            if (mapFragment != null) {
                mapFragment.centerOn(GeoConverter.fromLocation(location));
            }
        }
    }

    @Override
    public void onTrackingStatusChanged(GpsStatus status) {
        if (trackingFragment != null && trackingFragment.getGpsManager() != null && mapFragment != null) {
            // Turning tracking on recentres the map on the last known position before the
            // placeholder layer is updated.
            if (status == GpsStatus.TRACKING_ENABLED) {
                mapFragment.centerOn(trackingFragment.getGpsManager().getLastPosition());
            }
            updateGpsTracking(status);
        }
        // The deploy fragment is told the status even when the map or GPS manager is missing.
        if (installFragment != null) {
            installFragment.setGpsListener(status);
        }
    }

    @Override
    public void onWarning(List<String> warnings) {
        WarningDialogFragment warningDialogFragment = new WarningDialogFragment();
        warningDialogFragment.setWarnings(warnings);
        warningDialogFragment.show(getFragmentManager(), WarningDialogFragment.class.getName());
    }

    /**
     * Main buttons: nbiot_device_upload starts the upload, warning_on_device_deployed continues
     * installation despite the existing deployment, and nbiot_device_upload_later returns to
     * navigation.
     */
    @Override
    public void onMainButtonClick(String tag) {
        super.onMainButtonClick(tag);
        switch (tag) {
            case "nbiot_device_upload":
                startPipesUpload(SelectionManager.getInstance().getProjectId());
                break;
            case "warning_on_device_deployed":
                showInstallFragments(serialNo);
                break;
            case "nbiot_device_upload_later":
                returnToNavigation();
                break;
        }
    }

    @Override
    public void onSecondaryButtonClick(String tag) {
        super.onSecondaryButtonClick(tag);
        switch (tag) {
            case "nbiot_device_upload":
                // Stays empty when no setup date was stored, so the message is still formatted
                // with an empty date.
                String formattedDeployDate = "";
                if (deployDate != null) {
                    formattedDeployDate = UnitFormatter.getInstance().formatDate(deployDate);
                }
                // Main button of this follow-up dialog returns to navigation via the
                // nbiot_device_upload_later tag.
                showCancelableDialog("nbiot_device_upload_later", String.format(getString(
                        R.string.Device_Later_Upload_Cloud), formattedDeployDate), false);
                break;
            case "warning_on_device_deployed":
                returnToNavigation();
                break;
        }
    }

    @Override
    public void onDeviceDiagnose() {
        showLogCommands();
    }

    @Override
    public void onDeployRequested(int x, int y, DeviceType deviceType, Integer deviceNumber, Area2 area) {
        // Tracking is toggled before the screen point is converted, so a running GPS follow does
        // not move the map under the chosen point.
        this.trackingFragment.toggleGpsTracking();
        LatLong latLong = mapFragment.getLatLong(x, y);
        // Markers, and the ibFinished menu tip when hasSeenTutorial returns true, appear only when
        // deployAt accepts the position.
        if (installFragment.deployAt(latLong, deviceType, deviceNumber, area)) {
            showInstallMarkers();
            if (hasSeenTutorial()) {
                new ShowcaseHelper(this).showMenuTip(R.menu.fragment_map_controls_deploy_menu, R.id.ibFinished, R.string.Select_after_deploy);
            }
        }
    }

    /**
     * Upload runs in two stages: an UploadTask in mode 1 runs first, and only its success starts a
     * ProjectUploadTask for the project. That second task reads the boolean preference
     * "upload.pipes.prefs", is passed the current time for both dates, and reports to this
     * activity, whose onUploadSuccess returns to navigation.
     */
    public void startPipesUpload(int projectId) {
        UploadTask uploadTask = new UploadTask(this);
        uploadTask.setMode(1);
        uploadTask.setListener(new UploadTask.Listener() {
            @Override
            public void onSuccess() {
                ProjectUploadTask uploadTask = new ProjectUploadTask(NBIoTSetupActivity.this,
                        projectId, null, PreferenceHelper.getBooleanPref(NBIoTSetupActivity.this, "upload.pipes.prefs"));
                uploadTask.setListener(NBIoTSetupActivity.this);
                uploadTask.execute(new java.util.Date(), new java.util.Date());
            }

            @Override
            public void onError(String message) {

            }
        });
        uploadTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);

        // Request code 1 is the one used by the gateway settings snackbar.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            returnToNavigation();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back always leaves for the navigation screen, even when
        // fragments sit on the back stack.
        returnToNavigation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nbiot_setup_layout);
        setupToolbar();
        setActionBarTitleRes(R.string.Device_Setup);

        // Started first so pendingFile may be ready by the time a log read completes.
        LogDescriptorDownloader.downloadDescriptor(this, false, descriptor -> pendingFile = descriptor);
        final Project2<java.util.Date> project = SelectionManager.getInstance().getMeasStore()
                .getProject(SelectionManager.getInstance().getProjectId());
        // With no project for the selected id, neither the snackbar nor the setup fragment is
        // shown.
        if (project != null) {
            ServerConfig config = GatewayConfig.getGatewayParameters(project);
            // A null or whitespace-only value in any one of the three fields sends the user to the
            // gateway settings instead of setup.
            if (config.serverAddress1 == null || config.serverAddress1.trim().isEmpty() ||
                    config.serverPort1 == null || config.serverPort1.trim().isEmpty() ||
                    config.pdpContext == null || config.pdpContext.trim().isEmpty()){
                showGatewaySnackbar();
            } else {
                showSetupFragment();
            }
        }
    }
}

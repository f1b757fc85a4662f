/*
 * Drives a device installation across several screens. The user picks a device, places it on a
 * map, then assigns it, configures it or tests its link, and each step swaps fragments into one
 * container. Fragment and dialog callbacks arrive here and choose the next screen. Button taps on
 * tagged dialogs continue the flow by tag. The fields installStep, loggerMode and
 * connectionTestRequested are shared across these callbacks and decide which branch each one
 * takes. loggerInfo and repeaterInfo hold the latest deployments for later assignment and
 * connection tests.
 */
package eu.alvavan.zonescan.install.install;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.settings.sync.AlphaSettingsSync;
import app.settings.sync.ConnectionType;
import app.selection.SelectionManager;
import app.core.location.gps.GpsStatus;
import app.map.GeoConverter;
import app.map.MapItemType;
import app.ui.base.BaseActivity;
import app.ui.dialog.TutorialDialog;
import app.map.ui.BaseMapFragment;
import app.map.ui.GpsControlsFragment;
import app.map.ui.MapSelectionFragment;
import app.ui.showcase.ShowcaseHelper;
import app.ui.base2.StatusFragment;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.DeviceType;
import measurement.repeater.RepeaterDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.galnezo.CommSettings;
import app.device.AlphaModel;

import com.google.zxing.integration.android.IntentIntegrator;

import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.ui.util.SerialNumberParser;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.device.DeviceLocationFragment;
import eu.alvavan.zonescan.install.device.communication.CommunicationCheckFragment;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestDialog;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestResult;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.settings.AlphaSettingsActivity;

import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * Implements the listener interfaces of the fragments and dialogs it hosts, so each screen reports
 * back to this activity rather than to another screen.
 */
public class DeviceInstallActivity extends BaseActivity implements SelectDeviceFragment.Listener, MapSelectionFragment.OnLayerActionListener, BaseMapFragment.MapListener,
        GpsControlsFragment.GpsFragmentListener,
        DeployDeviceFragment.DeployListener, AssignDeviceFragment.AssignListener, TutorialDialog.TutorialListener, CommunicationCheckFragment.OnCommunicationListener {

    /**
     * Read as a boolean in onCreate, and false when missing. When true, the first selection screen
     * is put in repeater mode, and selecting a LOGGER starts the START_LOGGER step.
     */
    public static String EXTRA_INSTALL_LOGGER_MODE = "intent.mp.install";

    /**
     * Device being installed. It comes from the launching intent's parcelable extra or is created
     * on the first selection, and each later selection overwrites its serial number.
     */
    protected DeviceItem device;
    private BaseMapFragment mapFragment;
    private GpsControlsFragment locationHandler;
    /**
     * Set only by startDeployFlow. It receives GPS status changes and performs the placement in
     * onDeployRequested.
     */
    private DeployDeviceFragment deployController;

    /**
     * Replaced on each screen change; showStatus writes to it only while it is visible.
     */
    private StatusFragment messageFragment;
    private boolean loggerMode = false;

    /**
     * Latest RepeaterDeployment2 reported by onDeviceDeployed. It is the logger side in
     * auto-assignment and in the connection test.
     */
    private RepeaterDeployment2 loggerInfo;
    /**
     * Latest NodeDeployment reported by onDeviceDeployed. It is the repeater side of those same
     * calls.
     */
    private NodeDeployment repeaterInfo;
    /**
     * Set from every deployed device number, not only alphas. Used to open the alpha settings
     * screen and to store received alpha settings.
     */
    protected int alphaSerialNo;

    /**
     * Fixed by the first onDeviceSelected and never reset, so later selections in the same flow
     * keep the branch chosen for the first device. Null means no selection has happened yet.
     */
    private InstallStep installStep;
    /**
     * Set when a repeater is added from within the flow. Only then does onAssignmentCompleteSwap
     * auto-assign and offer a connection test.
     */
    private boolean connectionTestRequested = false;

    /**
     * Most recent selection screen; scan results are routed to it.
     */
    private SelectDeviceFragment currentFragment;
    private ConnectionTestDialog connectionDialog;

    @Override
    public void showMessage(String message) {
        showStatus(message);
    }

    /**
     * START_LOGGER when the flow began with a logger in logger mode, START_REPEATER in every other
     * case.
     */
    private enum InstallStep {
        START_LOGGER,
        START_REPEATER
    }

    /**
     * Stores the deployment by its class, then picks the next step. In START_REPEATER, a
     * NodeDeployment completes a pair: loggerInfo is assigned to it and the connection test prompt
     * appears, skipping the type switch. Otherwise repeaters move on to alpha assignment when the
     * project has deployments. Alphas go to their settings, and loggers ask for assignment
     * confirmation.
     */
    @Override
    public void onDeviceDeployed(DeviceType type, Integer deviceNumber, Deployment deviceInfo) {
        alphaSerialNo = deviceNumber;
        if (deviceInfo instanceof RepeaterDeployment2) {
            loggerInfo = (RepeaterDeployment2) deviceInfo;
        }
        if (deviceInfo instanceof NodeDeployment) {
            repeaterInfo = (NodeDeployment) deviceInfo;
            if (installStep == InstallStep.START_REPEATER) {
                new DeploymentHelper().assignLoggerToRepeater(loggerInfo, repeaterInfo);
                // Message arguments are the repeater serial first, then the logger serial.
                showDialogWithMessage("show_connection_test",
                        String.format(getResources().getString(R.string.Connection_Test_After_Auto_Assignment),
                                repeaterInfo.getDevice().getSerialNo(), loggerInfo.getDevice().getSerialNo()));
                return;
            }
        }
        switch (type) {
            case REPEATER:
                // Hands loggerInfo, not the current deployment, to the alpha assignment screen;
                // startInstallPhase does nothing when it is null.
                if (hasDeployedAlphas()) {
                    startInstallPhase(DeviceType.ALPHA, deviceNumber, loggerInfo);
                } else {
                    showDialog("no_alphas_deployed");
                }
                break;

            case ALPHA:
                // This local variable shadows the loggerInfo field. A known alpha of any model
                // other than AL820_ETH gets a confirm dialog first. An AL820_ETH, or an alpha the
                // lookup does not find, goes straight to the settings screen.
                LoggerDevice<Date> loggerInfo = SelectionManager.getInstance().getPointStats().findAlpha(deviceNumber);
                if (loggerInfo != null && loggerInfo.getType() != AlphaModel.AL820_ETH) {
                    showDialog("set_alpha_settings");
                } else {
                    openAlphaSettings(deviceNumber);
                }
                break;
            case LOGGER:
                showDialog("confirm_logger_assign");
                break;
        }
    }

    @Override
    public void setStatusText(String statusText) {
        showStatus(statusText);
    }

    @Override
    public void onScanRequested() {
        // Launches a barcode scan through the ZXing integrator. The result comes back through
        // onActivityResult and is parsed by currentFragment.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setTargetApplications(PreferenceHelper.getReversedScanTargets());
        integrator.initiateScan();
    }

    @Override
    public void onAssignmentComplete() {
        returnToNavigation();
    }

    @Override
    public void onLayerClick(Layer layer, int id) {

    }

    /**
     * Reacts to the command the communication check reports. Received alpha settings are stored
     * for the current project and alphaSerialNo, and the test email command ends the installation.
     * Null and other types are ignored.
     */
    @Override
    public void showCurrentCommand(ConnectionTestResult result) {
        if (result != null) {
            switch (result.getType()) {
                case RECEIVE_ALPHA_SETTINGS:
                    AlphaSettingsSync syncer = new AlphaSettingsSync();
                    // For this command type the payload is cast to CommSettings.
                    syncer.receiveSettings(SelectionManager.getInstance().getProjectId(), alphaSerialNo, (CommSettings) result.getPayload());
                    break;
                case SEND_ALPHA_TEST_EMAIL:
                    returnToNavigation();
                    break;
            }
        }
    }

    @Override
    public void refreshMapLayers() {
        if (mapFragment != null) {
            mapFragment.refreshLayers();
        }
    }

    /**
     * True when the current project has any deployments at all; this code does not filter the
     * count by device type.
     */
    private boolean hasDeployedAlphas() {
        int project = SelectionManager.getInstance().getProjectId();
        return SelectionManager.getInstance().getSampleStats().findDeploymentsForProject(project).size() != 0;
    }

    /**
     * Touching the map stops tracking, so onLocationChanged no longer re-centers the map over the
     * user's panning.
     */
    @Override
    public void onMapTouch(MotionEvent motionEvent, MapView mapView) {
        if (locationHandler.getGpsManager().isTracking()) {
            locationHandler.getGpsManager().stopTracking();
        }
    }

    @Override
    public void updateCommandList(List<ConnectionTestResult> results) {

    }

    /**
     * Builds the assignment screen for a deployed device; startInstallPhase uses it.
     */
    public AssignDeviceFragment createInstallTask(DeviceType type, Integer deviceNumber, Deployment device) {
        AssignDeviceFragment installDeviceFragment = new AssignDeviceFragment();
        installDeviceFragment.setType(type);
        installDeviceFragment.setDeployment(device, deviceNumber);
        return installDeviceFragment;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Follows the device position only while tracking is on and a map exists.
        if (locationHandler != null && locationHandler.getGpsManager() != null && locationHandler.getGpsManager().isTracking()) {
            if (mapFragment != null) {
                mapFragment.centerOn(GeoConverter.fromLocation(location));
            }
        }
    }

    @Override
    public void onTrackingStatusChanged(GpsStatus gpsFixState) {
        if (locationHandler != null && locationHandler.getGpsManager() != null) {
            if (mapFragment != null) {
                // When starting tracking, zoom to "live" location
                if (gpsFixState == GpsStatus.TRACKING_ENABLED) {
                    mapFragment.centerOn(locationHandler.getGpsManager().getLastPosition());
                }
                updateGpsLayer(gpsFixState);
            }
        }
        // The deploy screen gets the status even when there is no map fragment.
        if (deployController != null) {
            deployController.setGpsListener(gpsFixState);
        }
    }

    /**
     * Callers must have checked mapFragment. A static GPS marker is added only when tracking is
     * disabled, the status is AVAILABLE and a last position exists. In every other case all GPS
     * position layers are removed.
     */
    private void updateGpsLayer(GpsStatus gpsFixState) {
        if (mapFragment.getLayerManager() != null) {
            if (locationHandler.getGpsManager() != null && locationHandler.getGpsManager().getStatus() == GpsStatus.AVAILABLE && locationHandler.getGpsManager().getLastPosition() != null
                    && gpsFixState == GpsStatus.TRACKING_DISABLED) {
                Layer gpsLayer = mapFragment.getLayerManager().createPlaceholderLayer(MapItemType.GPSPOSITION, locationHandler.getGpsManager().getLastPosition(), -35, -5);
                mapFragment.getLayerManager().addLayer(gpsLayer);
            } else {
                mapFragment.getLayerManager().removeLayersByType(MapItemType.GPSPOSITION);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first offered to the selection screen as a scan result, whatever the
        // request code. Request code 1 with RESULT_OK is the return from openAlphaSettings and
        // starts the settings transfer.
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null) {
            SerialNumberParser.SerialParseResult result = currentFragment.parseScanResult(requestCode, resultCode, data);
            currentFragment.setDeviceNameFromResult(result);
        }
        // Alpha settings were confirmed in AlphaSettingsActivity
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            showSettingsTransferFlow();
        }
    }

    /**
     * Queues three commands, in this order, on a communication check for the alpha matching
     * device's serial: receive settings, send settings, request test email. Each
     * ConnectionTestResult stores string resource ids in its remote serial, RSSI and antenna index
     * fields. The resources are named for the step, its completion and its failure.
     */
    protected void showSettingsTransferFlow() {
        // Set up alpha communication
        CommunicationCheckFragment communicationTestFragment = new CommunicationCheckFragment();
        communicationTestFragment.setDevice(SelectionManager.getInstance().getPointStats().findAlpha(device.getSerialNo()));

        ConnectionTestResult result = new ConnectionTestResult();
        result.setType(ConnectionType.RECEIVE_ALPHA_SETTINGS);
        result.setRemoteSerialNo(R.string.Receive_Alpha_Settings);
        result.setRssi(R.string.Receive_Alpha_Settings_Complete);
        result.setAntennaIndex(R.string.Receive_Alpha_Settings_Failed);
        communicationTestFragment.addCommand(result);

        result = new ConnectionTestResult();
        result.setType(ConnectionType.SEND_ALPHA_SETTINGS);
        result.setRemoteSerialNo(R.string.Transfer_Alpha_Settings);
        result.setRssi(R.string.Transfer_Alpha_Settings_Complete);
        result.setAntennaIndex(R.string.Transfer_Alpha_Settings_Failed);
        communicationTestFragment.addCommand(result);

        result = new ConnectionTestResult();
        result.setType(ConnectionType.SEND_ALPHA_TEST_EMAIL);
        result.setRemoteSerialNo(R.string.Requesting_Send_Email);
        result.setRssi(R.string.Email_Request_Success);
        result.setAntennaIndex(R.string.Email_Request_Failed);
        communicationTestFragment.addCommand(result);

        messageFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_install, communicationTestFragment, true, false, messageFragment);
    }

    @Override
    public void onDeployRequested(int x, int y, DeviceType type, Integer deviceNumber, Area2 area) {
        // Tracking is toggled before the tapped screen point is converted to map coordinates and
        // deployed. On success the install marker layers are hidden and, if the tutorial was seen,
        // a tip points at the finish button.
        locationHandler.toggleGpsTracking();
        // Convert the tapped screen position to map coordinates
        LatLong coordinates = mapFragment.getLatLong(x, y);
        if (deployController.deployAt(coordinates, type, deviceNumber, area)) {
            hideInstallLayers();
            if (hasSeenTutorial()) {
                ShowcaseHelper tutorial = new ShowcaseHelper(this);
                tutorial.showMenuTip(R.menu.fragment_map_controls_deploy_menu, R.id.ibFinished, R.string.Select_after_deploy);
            }
        }
    }

    private void hideInstallLayers() {
        if (mapFragment != null) {
            mapFragment.hideLayers(MapItemType.LOGGER_INSTALL, MapItemType.ALPHA_INSTALL, MapItemType.REPEATER_INSTALL);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it asks for confirmation under the abort_installation tag.
        showDialog("abort_installation");
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // loggerMode and device come from the intent. A device passed in preselects its type on
        // the first screen; otherwise the type is null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_install);
        setUpToolbar();
        Intent intent = getIntent();
        if (intent != null) {
            loggerMode = intent.getBooleanExtra(EXTRA_INSTALL_LOGGER_MODE, false);

            Bundle args = getIntent().getExtras();
            if (args != null) {
                device = args.getParcelable("intent.extra.device");
            }
        }
        showInitialFragment(device != null ? device.getDeviceType() : null);
    }

    private void setUpToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Deploy screen for a newly selected device. It shows all three install layers plus text,
     * turns tracking on by default and adds the deploy controller that onDeployRequested and
     * onTrackingStatusChanged use.
     */
    protected void startDeployFlow(DeviceType type, Integer deviceNumber) {
        mapFragment = new DeviceLocationFragment();
        mapFragment.setItemTypes(MapItemType.LOGGER_INSTALL, MapItemType.ALPHA_INSTALL, MapItemType.REPEATER_INSTALL, MapItemType.TEXT);
        locationHandler = new GpsControlsFragment();
        locationHandler.setTrackingByDefault(true);
        deployController = new DeployDeviceFragment();
        deployController.setDeploymentType(type);
        deployController.setDeviceNumber(deviceNumber);
        messageFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_device_install, mapFragment, true, false, locationHandler, deployController, messageFragment);
    }

    /**
     * Assignment screen that shows only one install layer with tracking off: the alpha layer for
     * ALPHA, the repeater layer for any other type. A null deployment leaves the current screen as
     * it is. deployController is not replaced here, so it still refers to the earlier deploy
     * screen.
     */
    protected void startInstallPhase(DeviceType type, Integer deviceNumber, Deployment deviceInfo) {
        if (deviceInfo != null) {
            mapFragment = new DeviceLocationFragment();
            mapFragment.setItemTypes(type == DeviceType.ALPHA ? MapItemType.ALPHA_INSTALL : MapItemType.REPEATER_INSTALL, MapItemType.TEXT);
            locationHandler = new GpsControlsFragment();
            locationHandler.setTrackingByDefault(false);

            AssignDeviceFragment fragment = createInstallTask(type, deviceNumber, deviceInfo);
            messageFragment = new StatusFragment();
            replaceFragmentWithExtras(R.id.fl_device_install, mapFragment, true, false, locationHandler, fragment, messageFragment);
        }
    }

    /**
     * Shows the dialog only when both deployments and their devices exist; otherwise nothing
     * appears. Finishing leads to logger selection in START_REPEATER and to navigation otherwise.
     * A timeout closes the dialog and shows a warning.
     */
    private void showConnectionTestDialog(Deployment logger, Deployment repeater) {
        if (repeater != null && logger != null && repeater.getDevice() != null && logger.getDevice() != null) {
            connectionDialog = ConnectionTestDialog.newInstance(this);
            connectionDialog.setSerialNos(logger.getDevice().getSerialNo(), repeater.getDevice().getSerialNo());
            connectionDialog.setListener(new ConnectionTestDialog.ConnectionTestListener() {
                @Override
                public void onFinished() {
                    if (installStep == InstallStep.START_REPEATER) {
                        showDialog("install_logger");
                    } else {
                        returnToNavigation();
                    }
                }

                @Override
                public void onTimeout() {
                    connectionDialog.dismiss();
                    showDialog("connection_status_warning_dialog");
                }
            });
            connectionDialog.show(getFragmentManager(), ConnectionTestDialog.class.getName());
        }
    }

    /**
     * Messages that arrive while no status fragment is visible are dropped.
     */
    private void showStatus(String message) {
        if (messageFragment != null && messageFragment.isVisible()) {
            messageFragment.setStatusText(message);
        }
    }

    /**
     * First screen. Its first replaceFragment flag is false here and true for the later selection
     * screens. Logger mode is passed on as repeater mode.
     */
    protected void showInitialFragment(DeviceType type) {
        currentFragment = new SelectDeviceFragment();
        currentFragment.setRepeaterMode(loggerMode);
        currentFragment.setDeviceType(type);
        replaceFragment(R.id.fl_device_install, currentFragment, false, false);
    }

    private void showLoggerFragment() {
        currentFragment = new SelectDeviceFragment();
        currentFragment.setDeviceType(DeviceType.LOGGER);
        replaceFragment(R.id.fl_device_install, currentFragment, true, false);
    }

    /**
     * Repeater selection requested from within the flow. It sets connectionTestRequested so that
     * the later swap completion links and tests the pair.
     */
    @Override
    public void onAddRequested() {
        connectionTestRequested = true;
        currentFragment = new SelectDeviceFragment();
        currentFragment.setDeviceType(DeviceType.REPEATER);
        replaceFragment(R.id.fl_device_install, currentFragment, true, false);
    }

    protected void openAlphaSettings(Integer alphaSerialNo) {
        Intent intent = new Intent(this, AlphaSettingsActivity.class);
        intent.putExtra("alpha.serial.no", alphaSerialNo);
        intent.putExtra("show.finish.button", true);
        // Request code 1 is matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    protected void abortInstallation() {
        returnToNavigation();
    }

    /**
     * The only place where the activity finishes itself; a new navigation activity is started
     * first.
     */
    public void returnToNavigation() {
        Intent intent = new Intent(this, ZSINavigationActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDeviceSelected(DeviceType type, Integer deviceNumber) {
        // Traced: loggerMode true with LOGGER gives START_LOGGER. loggerMode true with REPEATER,
        // or loggerMode false with any type, gives START_REPEATER. Later calls keep the first
        // value.
        if (installStep == null) {
            installStep = loggerMode && type == DeviceType.LOGGER ? InstallStep.START_LOGGER : InstallStep.START_REPEATER;
        }
        if (device == null) {
            device = new DeviceItem(type, null, deviceNumber);
        }
        device.setSerialNo(deviceNumber);
        startDeployFlow(type, deviceNumber);
    }

    /**
     * Main buttons of tagged dialogs. confirm_logger_assign continues with alpha assignment using
     * repeaterInfo, or reports that nothing is deployed. show_connection_test runs the test, and
     * install_logger opens logger selection.
     */
    @Override
    public void onMainButtonClick(String tag) {
        super.onMainButtonClick(tag);
        switch (tag) {
            case "abort_installation":
                abortInstallation();
                break;
            case "set_alpha_settings":
                openAlphaSettings(alphaSerialNo);
                break;
            case "no_alphas_deployed":
                returnToNavigation();
                break;
            case "install_logger":
                showLoggerFragment();
                break;
            case "confirm_logger_assign":
                if (hasDeployedAlphas()) {
                    startInstallPhase(DeviceType.ALPHA, device.getSerialNo(), repeaterInfo);
                } else {
                    showDialog("no_alphas_deployed");
                }
                break;
            case "show_connection_test":
                showConnectionTestDialog(loggerInfo, repeaterInfo);
                break;
        }
    }

    /**
     * Secondary buttons. Declining the settings or the logger install ends the flow, and declining
     * logger assignment switches to repeater assignment. Skipping the connection test takes the
     * same branch as the test dialog's onFinished.
     */
    @Override
    public void onSecondaryButtonClick(String tag) {
        super.onSecondaryButtonClick(tag);
        switch (tag) {
            case "set_alpha_settings":
            case "install_logger":
                returnToNavigation();
                break;
            case "confirm_logger_assign":
                startInstallPhase(DeviceType.REPEATER, device.getSerialNo(), repeaterInfo);
                break;
            case "show_connection_test":
                if (installStep == InstallStep.START_REPEATER) {
                    showDialog("install_logger");
                } else {
                    returnToNavigation();
                }
                break;
        }
    }

    /**
     * Called when an assignment finishes with a swap. START_REPEATER continues with logger
     * selection. START_LOGGER links the pair and offers a test only if a repeater was added in
     * this flow, and otherwise stays on the current screen. With no selection made yet, it returns
     * to navigation.
     */
    @Override
    public void onAssignmentCompleteSwap() {
        if (installStep != null) {
            switch (installStep) {
                case START_REPEATER:
                    showLoggerFragment();
                    break;
                case START_LOGGER:
                    // Only after a repeater was added in this flow
                    if (connectionTestRequested) {
                        new DeploymentHelper().assignLoggerToRepeater(loggerInfo, repeaterInfo);
                        // Same message and serial order as in onDeviceDeployed.
                        showDialogWithMessage("show_connection_test",
                                String.format(getResources().getString(R.string.Connection_Test_After_Auto_Assignment),
                                        repeaterInfo.getDevice().getSerialNo(), loggerInfo.getDevice().getSerialNo()));
                    }
                    break;
            }
        } else {
            returnToNavigation();
        }
    }
}

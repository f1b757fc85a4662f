/*
 * Hosts the install app's drawer navigation. It routes each drawer, options-menu, map context-menu
 * and dialog-button choice either to a set of fragments shown in this activity or to another
 * activity. Map screens are built from a DeviceLocationFragment kept in mapFragment and a
 * GpsControlsFragment kept in mapHandler, plus a side fragment. The GPS, layer and deploy
 * callbacks act through those two fields, so they always work on the map screen built last. Many
 * flows end in restartApp, which starts a fresh instance and finishes this one so onCreate runs
 * its project and area checks again. A map context action stores its device in selectedDevice, and
 * the later dialog-button callbacks read it from there.
 */
package eu.alvavan.zonescan.install;

import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.pipe.config.PrefsUtil;
import app.selection.SelectionManager;
import app.map.GeoConverter;
import app.map.MapItemType;
import app.map.MarkerIconCache;
import app.core.location.gps.GpsStatus;
import overlay.layer.LayerFactory;
import overlay.item.SelectionSymbol;
import app.settings.sync.ConnectionType;
import app.data.export.ChunkExporter;
import app.mail.fetch.StreamAttachmentSource;
import app.download.ImportTask;
import app.download.ServerDownloadTask;
import app.ui.upload.ProjectUploadTask;
import app.ui.upload.UploadTask;
import app.ui.base.BaseActivity;
import app.ui.dialog.AreaChooserDialog;
import app.ui.dialog.MapChooserDialog;
import app.ui.dialog.MapTypeDialog;
import jalvorix.CloudKmlImporter;
import app.map.ui.BaseMapFragment;
import app.map.ui.GpsControlsFragment;
import app.map.ui.MapSelectionFragment;
import app.nav.DrawerActivity;
import app.project.ProjectCounts;
import app.project.ProjectItem;
import app.project.ProjectListFragment;
import app.project.ProjectManager;
import app.ui.showcase.ShowcaseHelper;
import app.ui.base2.StatusFragment;
import app.ui.dialog2.SupportDialog;
import app.util.AppUtils;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.DeviceType;
import app.geo.model.GeoCoord;
import app.protocol.Message2;

import eu.alvavan.common.android.io.socket.SocketCommunicationService;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.ui.upload.AccountSettingsActivity;
import eu.alvavan.common.android.ui.upload.WarningDialogFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.device.DeviceListFragment;
import eu.alvavan.zonescan.install.device.DeviceLocationFragment;
import eu.alvavan.zonescan.install.device.communication.CommunicationCheckFragment;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestResult;
import eu.alvavan.zonescan.install.device.maintenance.LoggerMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.RepeaterMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.alpha.AlphaMaintenanceActivity;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.firmware.ZSIFirmwareActivity;
import eu.alvavan.zonescan.install.install.AssignDeviceFragment;
import eu.alvavan.zonescan.install.install.DeployDeviceFragment;
import eu.alvavan.zonescan.install.install.DeploymentHelper;
import eu.alvavan.zonescan.install.install.DeviceInstallActivity;
import eu.alvavan.zonescan.install.nbiot.firmware.NBIoTFirmwareActivity;
import eu.alvavan.zonescan.install.nbiot.ui.NBIoTLoggerMaintenanceActivity;
import eu.alvavan.zonescan.install.nbiot.ui.NBIoTSetupActivity;
import eu.alvavan.zonescan.install.nbiot.ui.NbiotCommand;
import eu.alvavan.zonescan.install.nbiot.ui.NbiotCommunicationFragment;
import eu.alvavan.zonescan.install.settings.ProjectSettingsActivity;
import eu.alvavan.zonescan.install.settings.ZSIAppSettingsPreferenceActivity;
import eu.alvavan.zonescan.install.setup.ZSIProjectActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

/**
 * Main activity hosting the navigation drawer and switching between the install views.
 */
public class ZSINavigationActivity extends DrawerActivity implements
        MapSelectionFragment.OnLayerActionListener, BaseMapFragment.MapListener,
        GpsControlsFragment.GpsFragmentListener, InstallOverviewFragment.InstallSelectionListener,
        ProjectUploadTask.UploadListener, DeviceListFragment.DeviceClickListener,
        AreaChooserDialog.AreaSelectListener, AssignDeviceFragment.AssignListener,
        ProjectListFragment.ProjectListHost, CommunicationCheckFragment.OnCommunicationListener,
        NbiotCommunicationFragment.CommandListener, CloudKmlImporter.ImportListener,
        DeployDeviceFragment.DeployListener {

    /**
     * Status view that showMessage and setStatusText write into. Only startWakeupDevices and
     * startDeviceSetup assign it; until one of them runs it is null and messages are dropped.
     * showMapView builds its overview in a local variable of the same name, so it does not set
     * this field.
     */
    protected StatusFragment infoFragment;

    /**
     * Map of the screen built last. showMapView, startInstallation and startDeviceSetup each
     * replace it with a new DeviceLocationFragment. The location, layer, touch and menu callbacks
     * read it.
     */
    private BaseMapFragment mapFragment;

    /**
     * GPS controls paired with mapFragment and replaced together with it. Its GPS manager's
     * tracking state decides whether location updates move the map.
     */
    private GpsControlsFragment mapHandler;

    /**
     * Device from the last map context action. onMainButtonClick and onSecondaryButtonClick read
     * it when the dialog opened for that device is answered. onLayerClick sets it to null when the
     * clicked layer yields no device.
     */
    private DeviceItem selectedDevice;

    /**
     * Assigned only by startDeviceSetup. onTrackingStatusChanged forwards GPS status to it, and
     * onDeployRequested places the device through it.
     */
    private DeployDeviceFragment deployFragment;

    /**
     * Set by startInstallation once a deployment is found; while it is true, Back restarts the
     * activity instead of navigating. It is not cleared here; the fresh instance created by
     * restartApp starts with false.
     */
    private boolean installInProgress;

    /**
     * Open the firmware update activity.
     */
    private void openFirmwareActivity() {
        // The NB-IoT firmware screen is chosen when the current selection is NB-IoT, and the
        // standard one otherwise. Finishing removes this activity, so Back from the firmware
        // screen does not land here.
        startActivity(SelectionManager.getInstance().isNbiot() ? new Intent(this, NBIoTFirmwareActivity.class) : new Intent(this,
                ZSIFirmwareActivity.class));
        finish();
    }

    /**
     * Open NB-IoT logger maintenance.
     */
    private void openNbIoTLoggerMaintenance() {
        startActivity(new Intent(this, NBIoTLoggerMaintenanceActivity.class));
        finish();
    }

    /**
     * Open NB-IoT setup activity.
     */
    private void openNbIoTSetup() {
        startActivity(new Intent(this, NBIoTSetupActivity.class));
        finish();

    }

    /**
     * isLogger is passed to the install screen as its mode extra. For the Alpha case, a new ALPHA
     * DeviceItem built with null for its other two arguments also goes under the shared device
     * extra key, so the screen receives a device type but no particular device.
     */
    private void openDeviceInstall(boolean isLogger) {
        Intent intent = new Intent(this, DeviceInstallActivity.class);
        intent.putExtra(DeviceInstallActivity.EXTRA_INSTALL_LOGGER_MODE, isLogger);
        if (!isLogger) {
            intent.putExtra("intent.extra.device", new DeviceItem(DeviceType.ALPHA, null, null));
        }
        startActivity(intent);
        finish();
    }

    /**
     * Open the device list.
     *
     * @param firstStartup
     *            if true the list gets a navigation header
     */
    protected void openProjectList(boolean firstStartup) {
        // firstStartup decides whether the list gets the navigation header as its action bar
        // controller; the drawer's list entry passes false.
        DeviceListFragment fragment = new DeviceListFragment();
        fragment.setActionBarController(firstStartup ? new ActionBarNaviHeader() : null);
        showFragment(fragment, false, false);
    }

    /**
     * Open project management.
     */
    protected void openProjectManagement() {
        showFragment(new ProjectListFragment(), false, false);
    }

    protected void showMapView() {
        // onPrepareOptionsMenu passes hideMenu straight to setVisible, so true here makes the map,
        // KML and project option groups visible on the map screen.
        setHideMenu(true);

        // Both the summary counts and the project details are needed; if either is null, no screen
        // is shown below.
        ProjectManager mgr = new ProjectManager();
        ProjectCounts counts = mgr.getCurrentProjectSummary();
        ProjectItem project = mgr.getCurrentProjectDetails();

        // The map gets two context menus: the shared map one and the install-specific one whose
        // item ids onLayerClick handles.
        Integer[] contextMenu = new Integer[] { R.menu.map_context_menu, R.menu.menu_zsi_map_context };
        MapItemType[] types;
        // NB-IoT projects show only logger install items and text; other projects also show Alpha
        // and repeater install items.
        if (SelectionManager.getInstance().isNbiot()) {
            types = new MapItemType[] { MapItemType.LOGGER_INSTALL, MapItemType.TEXT };
        } else {
            types = new MapItemType[] { MapItemType.LOGGER_INSTALL, MapItemType.ALPHA_INSTALL,
                MapItemType.REPEATER_INSTALL, MapItemType.TEXT };
        }

        // Fresh fragments on every call; because the fields are replaced, the GPS and layer
        // callbacks act on this new map from now on.
        mapFragment = new DeviceLocationFragment();
        ((DeviceLocationFragment) mapFragment).setContextMenus(contextMenu);
        ((DeviceLocationFragment) mapFragment).setContextMenuEnabled(true);
        ((DeviceLocationFragment) mapFragment).setPauseResumeHandler(new ActionBarNaviHeader());
        ((DeviceLocationFragment) mapFragment).setShowLegend(false);
        mapFragment.setItemTypes(types);
        mapHandler = new GpsControlsFragment();
        mapHandler.setTrackingByDefault(false);

        // The overview gets the Alpha, repeater and logger counts of the current project; compact
        // mode is switched on for NB-IoT.
        InstallOverviewFragment infoFragment = null;
        if (project != null && counts != null) {
            infoFragment = new InstallOverviewFragment();
            infoFragment.setAlphaCount(counts.getAlphas());
            infoFragment.setRepeaterCount(counts.getRepeaters());
            infoFragment.setLoggerCount(counts.getLoggers());
            infoFragment.setCompact(SelectionManager.getInstance().isNbiot());
        }
        // Without a current project or counts, nothing is shown, but mapFragment and mapHandler
        // already point at the new, unshown fragments.
        if (infoFragment != null) {
            showFragments(mapFragment, false, false, mapHandler, infoFragment);
        }
    }

    @Override
    public void showMessage(String message) {
        // Messages that arrive before any status view exists are dropped.
        if (infoFragment != null) {
            infoFragment.setStatusText(message);
        }
    }

    protected void openSettings() {
        startActivity(new Intent(this, ZSIAppSettingsPreferenceActivity.class));
    }

    @Override
    public void onDeviceDeployed(DeviceType type, Integer number, Deployment deployment) {
        // The arguments are not used; the restart reloads the map and counts with the new
        // deployment.
        restartApp();
    }

    /**
     * Open the maintenance activity for the given device.
     */
    private void openDeviceMaintenance(DeviceItem logger) {
        Intent activityIntent;
        // Each device type maps to its own maintenance activity. For any other type activityIntent
        // stays null and nothing opens.
        switch (logger.getDeviceType()) {
        case LOGGER:
            activityIntent = new Intent(this, LoggerMaintenanceActivity.class);
            break;
        case REPEATER:
            activityIntent = new Intent(this, RepeaterMaintenanceActivity.class);
            break;
        case ALPHA:
            activityIntent = new Intent(this, AlphaMaintenanceActivity.class);
            break;
        default:
            activityIntent = null;
            break;
        }
        if (activityIntent != null) {
            // The device travels under the same extra key that the install and connection-test
            // intents use.
            activityIntent.putExtra("intent.extra.device", logger);
            startActivity(activityIntent);
        }
    }

    @Override
    public void onMenuItemSelected(MenuItem menuItem) {
        log.info("menu item '{} ' selected", menuItem.getTitle());
        // Default for every screen except the map: the map, KML and project option groups are
        // hidden, and showMapView turns them back on.
        setHideMenu(false);
        boolean isDialog = false;
        switch (menuItem.getItemId()) {
        case R.id.map:
            showMapView();
            break;
        case R.id.list:
            openProjectList(false);
            break;
        case R.id.project_management:
            openProjectManagement();
            break;
        case R.id.settings:
            openSettings();
            break;
        case R.id.area_management:
            // A dialog sits over the current screen, so the option groups and the checked drawer
            // entry are set back to match currentItem. For example, a dialog opened from the map
            // leaves the map checked with its menus shown.
            setHideMenu(isMapSelected());
            setCheckedItem(currentItem);
            AreaChooserDialog areaDialog = new AreaChooserDialog(this);
            areaDialog.setAreaListener(this);
            areaDialog.show();
            // Dialog entries keep currentItem on the screen underneath, so isMapSelected and Back
            // still refer to that screen.
            isDialog = true;
            break;
        case R.id.help:
            setHideMenu(isMapSelected());
            setCheckedItem(currentItem);
            new SupportDialog(this, this).show();
            isDialog = true;
            break;
        case R.id.mp_install:
            // The mp_install entry opens the installer in logger mode, and alpha_install opens it
            // in Alpha mode.
            openDeviceInstall(true);
            break;
        case R.id.alpha_install:
            openDeviceInstall(false);
            break;
        case R.id.firmware:
            openFirmwareActivity();
            break;
        case R.id.wakeup_device:
            startWakeupDevices();
            break;
        case R.id.nbiot_logger_maintenance:
            openNbIoTLoggerMaintenance();
            break;
        case R.id.nbiot_logger_sleep_mode:
            startSleepModeActivation();
            break;
        case R.id.nbiot_install:
            openNbIoTSetup();
        default:
            break;
        }
        if (!isDialog) {
            // currentItem is what isMapSelected compares with the default entry; Back handling and
            // the dialog menu state both depend on it.
            currentItem = menuItem.getItemId();
        }
        // The base class is called after the screen has been switched, with the item that was
        // selected.
        super.onMenuItemSelected(menuItem);
    }


    @Override
    public void onLayerClick(Layer item, int selectedId) {
        // The layer is turned into a device first. A layer that yields no device ignores every
        // action.
        DeviceItem logger = InstallHelper.deviceFromLayer(item);
        selectedDevice = logger;
        if (logger != null) {
            switch (selectedId) {
            case R.id.maintenance:
                openDeviceMaintenance(logger);
                break;
            case R.id.move_device:
                // The move/redeploy dialog's main button shows a tap hint on the map, and its
                // secondary button starts device setup for selectedDevice.
                showDialog("move_redeploy_device");
                break;
            case R.id.Select:
                showSelectionLayers(logger);
                break;
            case R.id.assign_to:
                handleDeviceAssignment(logger);
                break;
            case R.id.connection_test:
                startConnectionTest(logger);
                break;
            default:
                break;
            }
        }
    }

    private void startConnectionTest(DeviceItem logger) {
        // Loggers go to logger maintenance; every other type goes to repeater maintenance. Both
        // get the connection-test flag set to true.
        if (logger.getDeviceType() == DeviceType.LOGGER) {
            Intent loggerMaintenance = new Intent(this, LoggerMaintenanceActivity.class);
            loggerMaintenance.putExtra("intent.extra.device", logger);
            loggerMaintenance.putExtra("intent.extra.connection.test", true);
            startActivity(loggerMaintenance);
        } else {
            Intent repeaterMaintenance = new Intent(this, RepeaterMaintenanceActivity.class);
            repeaterMaintenance.putExtra("intent.extra.device", logger);
            repeaterMaintenance.putExtra("intent.extra.connection.test", true);
            startActivity(repeaterMaintenance);
        }
    }

    private void handleDeviceAssignment(DeviceItem logger) {
        // A logger gets a dialog: its main button assigns Alphas if any deployment exists, and its
        // secondary button assigns repeaters. A repeater goes straight to Alpha assignment. Other
        // types do nothing.
        switch (logger.getDeviceType()) {
        case LOGGER:
            showDialog("confirm_logger_assign");
            break;
        case REPEATER:
            startInstallation(logger, DeviceType.ALPHA);
            break;
        default:
            break;
        }
    }

    private void startInstallation(DeviceItem logger, DeviceType assignTo) {
        DeploymentHelper helper = new DeploymentHelper();
        // The deployment is looked up by device type and id. When none is found, nothing changes,
        // including installInProgress.
        Deployment deployment = helper.getDeployment(logger.getDeviceType(), logger.getId());
        if (deployment != null) {
            installInProgress = true;
            mapFragment = new DeviceLocationFragment();
            // Only install layers of the type being assigned, plus text, are drawn; for example,
            // assignTo ALPHA shows ALPHA_INSTALL and TEXT.
            mapFragment.setItemTypes(assignTo == DeviceType.ALPHA ? MapItemType.ALPHA_INSTALL : MapItemType.REPEATER_INSTALL,
                    MapItemType.TEXT);
            mapHandler = new GpsControlsFragment();
            mapHandler.setTrackingByDefault(false);
            AssignDeviceFragment assignFragment = new AssignDeviceFragment();
            assignFragment.setType(assignTo);
            // The assign fragment gets the deployment together with the serial number of its
            // device.
            assignFragment.setDeployment(deployment, deployment.getDevice().getSerialNo());
            showFragments(mapFragment, false, false, mapHandler, assignFragment);
        }
    }

    private void showSelectionLayers(DeviceItem logger) {
        // This runs only while the map is visible; from the list view, Select has no effect.
        if (mapFragment != null && mapFragment.isVisible()) {
            LayerFactory factory = LayerFactory.getInstance();
            DeploymentHelper helper = new DeploymentHelper();
            List<Deployment> deployments = helper.getDeploymentChildren(logger.getDeviceType(), logger.getId());
            // Symbol size follows the layer manager's overlay scale, so the circles match the
            // map's current scale.
            double range = mapFragment.getLayerManager().getOverlayScale();
            List<Layer> layers = new ArrayList<>();
            // One CIRCLE_3 selection symbol is placed at each child deployment's latitude and
            // longitude; a device without children gets an empty list.
            for (Deployment deployment : deployments) {
                SelectionSymbol symbol = new SelectionSymbol(this, range, new GeoCoord(deployment.getLat(), deployment.getLon()),
                        SelectionSymbol.SelectionSize.CIRCLE_3);
                layers.add(factory.createLayer(MapItemType.SELECTION, symbol));
            }
            ((DeviceLocationFragment) mapFragment).setSelectionLayers(layers);
        }
    }

    private void showInstallLayers() {
        if (mapFragment != null) {
            // Re-shows all three install layer types, so a newly deployed device of any type
            // appears.
            mapFragment.showLayers(MapItemType.LOGGER_INSTALL, MapItemType.ALPHA_INSTALL, MapItemType.REPEATER_INSTALL);
        }
    }

    @Override
    public void showCurrentCommand(ConnectionTestResult result) {
    }

    @Override
    public void requestCommand(NbiotCommand command) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The map is recentred only while tracking is active, so after onMapTouch stops tracking,
        // the map stays where the user moved it.
        if (mapHandler != null && mapHandler.getGpsManager() != null
                && mapHandler.getGpsManager().isTracking()) {
            if (mapFragment != null) {
                mapFragment.centerOn(GeoConverter.fromLocation(location));
            }
        }
    }

    @Override
    public void onTrackingStatusChanged(GpsStatus status) {
        if (mapHandler != null && mapHandler.getGpsManager() != null) {
            if (mapFragment != null) {
                // Turning tracking on jumps straight to the last known GPS position instead of
                // waiting for the next update.
                if (status == GpsStatus.TRACKING_ENABLED) {
                    mapFragment.centerOn(mapHandler.getGpsManager().getLastPosition());
                }
                updateGpsLayer(status);
            }
        }
        // The deploy fragment gets the status even when there is no map, so its GPS-dependent
        // state stays current.
        if (deployFragment != null) {
            deployFragment.setGpsListener(status);
        }
    }

    private void updateGpsLayer(GpsStatus status) {
        // Callers check mapFragment and mapHandler for null before calling, so only the layer
        // manager is checked here.
        if (mapFragment.getLayerManager() != null) {
            // A static position marker is drawn only when tracking is off, GPS is available and a
            // fix exists. Every other case removes GPSPOSITION layers; for example, enabling
            // tracking removes the marker because the map then follows the position.
            if (mapHandler.getGpsManager() != null && mapHandler.getGpsManager().getStatus() == GpsStatus.AVAILABLE
                    && mapHandler.getGpsManager().getLastPosition() != null
                    && status == GpsStatus.TRACKING_DISABLED) {
                Layer gpsposition = mapFragment.getLayerManager().createPlaceholderLayer(MapItemType.GPSPOSITION,
                        mapHandler.getGpsManager().getLastPosition(), -35, -5);
                mapFragment.getLayerManager().addLayer(gpsposition);
            } else {
                mapFragment.getLayerManager().removeLayersByType(MapItemType.GPSPOSITION);
            }
        }
    }

    @Override
    public void reloadProjects() {
        // Reloading projects is handled by opening the account settings screen.
        startActivity(new Intent(this, AccountSettingsActivity.class));
    }

    private void showInstallMessage(String message) {
        // Unlike showMessage, the text also requires the status view to be visible.
        if (infoFragment != null && infoFragment.isVisible()) {
            infoFragment.setStatusText(message);
        }
    }

    @Override
    public void setStatusText(String message) {
        showInstallMessage(message);
    }

    @Override
    public void onDeviceDiagnose() {
        // A device diagnose request starts the NB-IoT log data receive command.
        startLogDataReceive();
    }

    @Override
    public void onUploadError(String error) {
    }

    @Override
    public void onUploadSuccess() {
    }

    @Override
    public void onAreaSelected(Area2 area) {
        // After an area is chosen, the restart lets onCreate see the area and start the socket
        // service.
        restartApp();
    }

    @Override
    public void onAddRequested() {
    }

    @Override
    public void onInstallTypesChanged(MapItemType... itemTypes) {
        // Layers are cleared first so that only the chosen types remain. An empty argument
        // restores the map's own configured types; on showMapView's map that means all its types
        // again.
        if (mapFragment != null) {
            mapFragment.clearLayers();
            if (itemTypes.length != 0) {
                mapFragment.showLayers(itemTypes);
            } else {
                mapFragment.showLayers(mapFragment.getItemTypes());
            }
        }
    }

    public void onStatusCleared() {
    }

    @Override
    public void setupMenu(Menu menu) {
        // The drawer menu depends on the project kind; the NB-IoT menu carries the maintenance,
        // sleep-mode and NB-IoT install entries handled in onMenuItemSelected.
        getMenuInflater().inflate(SelectionManager.getInstance().isNbiot() ? R.menu.menu_zsi_nbiot_navigation
                : R.menu.menu_zsi_navigation, menu);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.menu_header;
    }

    /**
     * Show the NB-IoT communication to receive log data from loggers.
     */
    private void startLogDataReceive() {
        // Builds a single command with a fixed message and its progress, success and failure
        // texts. It differs from startSleepModeActivation only in the message value, the texts and
        // the second argument passed to showFragment.
        NbiotCommunicationFragment comFrag = new NbiotCommunicationFragment();
        NbiotCommand command = new NbiotCommand();
        command.setCommand(new Message2(108, null, 0));
        command.setProgressTextRes(R.string.Receive_LogData);
        command.setSuccessTextRes(R.string.Receive_LogData_Complete);
        command.setFailureTextRes(R.string.Receive_LogData_Failed);
        comFrag.addCommand(command);
        showFragment(comFrag, false, false);
    }

    private void startSleepModeActivation() {
        NbiotCommunicationFragment comFrag = new NbiotCommunicationFragment();
        NbiotCommand command = new NbiotCommand();
        command.setCommand(new Message2(122, null, 0));
        command.setProgressTextRes(R.string.Activating_Logger_Sleep_Mode);
        command.setSuccessTextRes(R.string.Activating_Logger_Sleep_Mode_Complete);
        command.setFailureTextRes(R.string.Activating_Logger_Sleep_Mode_Failed);
        comFrag.addCommand(command);
        showFragment(comFrag, true, false);
    }

    private void startWakeupDevices() {
        // A single connection test entry of type WAKE_UP_DEVICES drives the communication check
        // fragment.
        CommunicationCheckFragment ccFrag = new CommunicationCheckFragment();
        ConnectionTestResult testCase = new ConnectionTestResult();
        // The wake-up duration in seconds goes in the serial number; the three texts go in the
        // fields that CommunicationCheckFragment reads as progress, success and failure texts.
        testCase.setSerialNo(35);
        testCase.setType(ConnectionType.WAKE_UP_DEVICES);
        testCase.setRemoteSerialNo(R.string.Wakeup_devices);
        testCase.setRssi(R.string.Wakeup_devices_Complete);
        testCase.setAntennaIndex(R.string.Wakeup_devices_Failed);
        ccFrag.addCommand(testCase);
        // Stored in the field so that showMessage and setStatusText reach this status view.
        infoFragment = new StatusFragment();
        showFragments(ccFrag, true, false, infoFragment);
    }

    @Override
    public int getDefaultNavigationItemId() {
        // The map is the default entry; isMapSelected and Back handling compare currentItem with
        // it.
        return R.id.map;
    }

    @Override
    public void onDeviceLongClick(DeviceItem device) {
        // A long click opens maintenance, while a plain click in onDeviceClick restarts the
        // activity.
        openDeviceMaintenance(device);
    }

    /**
     * Reset activity to refresh the view.
     */
    @Override
    protected void restartApp() {
        // A fresh instance runs onCreate again, which reloads the selection, repeats the project
        // and area checks and resets all fields.
        startActivity(new Intent(this, ZSINavigationActivity.class));
        finish();
    }

    @Override
    public void onDeviceClick(DeviceItem device) {
        restartApp();
    }

    @Override
    public void onWarning(List<String> warnings) {
        // Warnings are shown through the framework fragment manager, with the class name as the
        // tag.
        WarningDialogFragment dialog = new WarningDialogFragment();
        dialog.setWarnings(warnings);
        dialog.show(getFragmentManager(), WarningDialogFragment.class.getName());
    }

    @Override
    public void onFilesUpdated(List<String> files) {
        // Updated file names from the KML import are shown in the same warning dialog.
        onWarning(files);
    }

    @Override
    public void onBackPressed() {
        // During an assignment, Back discards the install screen by restarting. Otherwise, a
        // non-map screen with an empty back stack goes to the map instead of leaving the app; all
        // remaining cases use the default Back handling.
        if (installInProgress) {
            restartApp();
        } else {
            if (!isMapSelected() && isBackStackEmpty()) {
                selectNavigationItem(getDefaultNavigationItemId());
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the one showProjectOnMap passes to startActivityForResult. Only an OK
        // result from project settings triggers the restart.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            restartApp();
        }
    }

    protected boolean isMapSelected() {
        // True while the current drawer entry is the default one, the map.
        return currentItem == getDefaultNavigationItemId();
    }

    @Override
    public void onMainButtonClick(String tag) {
        // The base class handles the button first; the tag then identifies which dialog was
        // answered.
        super.onMainButtonClick(tag);
        switch (tag) {
        case "confirm_logger_assign":

            // With no deployments found, a dialog is shown instead of an empty Alpha assignment.
            if (hasAlphasDeployed()) {
                startInstallation(selectedDevice, DeviceType.ALPHA);
            } else {
                showDialog("no_alphas_deployed");
            }
            break;
        case "nbiot_sleep_mode":
            // Confirming the NB-IoT sleep-mode dialog raised by submitCommands restarts the
            // activity.
            restartApp();
            break;
        case "move_redeploy_device":
            if (mapFragment != null) {
                ((DeviceLocationFragment) mapFragment).showTapLocationHint();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onSecondaryButtonClick(String tag) {
        super.onSecondaryButtonClick(tag);
        switch (tag) {
        case "confirm_logger_assign":
            // For a logger, the secondary button assigns repeaters.
            startInstallation(selectedDevice, DeviceType.REPEATER);
            break;
        case "move_redeploy_device":
            // For move/redeploy, the secondary button opens device setup for the stored device's
            // type and serial number.
            startDeviceSetup(selectedDevice.getDeviceType(), selectedDevice.getSerialNo());
            break;
        default:
            break;
        }
    }

    @Override
    public void onAssignmentComplete() {
        // Both completion paths restart, which also drops installInProgress in the new instance.
        restartApp();
    }

    @Override
    public void onAssignmentCompleteSwap() {
        restartApp();
    }

    /**
     * Check if AlphaSensors have been added to the system.
     *
     * @return true if at least one AlphaSensor was found, false if no AlphaSensors were deployed
     */
    private boolean hasAlphasDeployed() {
        // True when the current project has at least one deployment in the sample stats; this
        // method applies no device type filter.
        int projectId = SelectionManager.getInstance().getProjectId();
        return SelectionManager.getInstance().getSampleStats().findDeploymentsForProject(projectId).size() != 0;
    }

    void importKml(BaseActivity activity, String projectName) {
        // This activity is the listener: onImportFinished restarts, and onFilesUpdated shows the
        // returned files as warnings.
        CloudKmlImporter importer = new CloudKmlImporter(activity, projectName);
        importer.setListener(this);
        importer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHideMenu(true);
        // Marker icons are loaded before any map fragment can draw them.
        MarkerIconCache.getInstance().loadMarkerIcons(this);
        // Starts on the map entry, so isMapSelected is true until the drawer selection changes.
        currentItem = getDefaultNavigationItemId();
        // Without a project, one is created first; ZSIProjectActivity comes back here once saved.
        if (SelectionManager.getInstance().getProjectId() == null) {
            startActivity(new Intent(this, ZSIProjectActivity.class));
            finish();
        }
        // When no project exists, finish does not stop this method, but both branches here need a
        // project or an area, so in that case neither runs.
        if (SelectionManager.getInstance().getArea() == null && SelectionManager.getInstance().getProjectId() != null) {
            // A project without an area opens the area chooser through the drawer entry.
            selectNavigationItem(R.id.area_management);
        } else if (SelectionManager.getInstance().getArea() != null) {
            // The local correlation service serves the selected area's correlations on its socket.
            startService(new Intent(this, SocketCommunicationService.class).setAction("service.action.start"));
        }
    }


    @Override
    public void onMapTouch(MotionEvent motionEvent, MapView mapView) {
        // Touching the map stops tracking, so the map no longer snaps back to the GPS position
        // while the user pans.
        if (mapHandler.getGpsManager().isTracking()) {
            mapHandler.getGpsManager().stopTracking();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is also passed on to the base class after it is handled here.
        switch (item.getItemId()) {
        case R.id.import_kml:
            importKml(this, SelectionManager.getInstance().getProjectName());
            break;
        case R.id.map_selection:
            // Android 10 and later get the map type dialog; older versions get the map chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                new MapTypeDialog(this, this).show();
            } else {
                new MapChooserDialog(this, this).show();
            }
            break;
        case R.id.show_device_numbers_map:
            // Device numbers can be toggled only while the map is visible; onPrepareOptionsMenu
            // then updates the item's title.
            if (mapFragment != null && mapFragment.isVisible()) {
                mapFragment.setShowDeviceNumbers(!mapFragment.isShowDeviceNumbers());
            }
            break;
        case R.id.upload_project:
            uploadProject(SelectionManager.getInstance().getProjectId());
            break;
        case R.id.download_project:
            downloadProject(SelectionManager.getInstance().getProjectId());
            break;
        case R.id.download_map:
            downloadMaps();
            break;
        case R.id.project_settings:
            // Started without a request code, so unlike showProjectOnMap its result does not
            // restart the activity.
            Intent intent = new Intent(this, ProjectSettingsActivity.class);
            intent.putExtra(ProjectSettingsActivity.PROJECT_ID_EXTRA, SelectionManager.getInstance().getProjectId());
            startActivity(intent);
            break;
        case R.id.item_edit:
            // The project screen edits the current project and comes back here anew, as after a create.
            startActivity(new Intent(this, ZSIProjectActivity.class).putExtra(ZSIProjectActivity.PROJECT_EXTRA, new ProjectManager().getCurrentProjectDetails()));
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showProjectOnMap(Project2 project) {
        // Request code 1 makes onActivityResult restart the activity when project settings return
        // OK.
        Intent intent = new Intent(this, ProjectSettingsActivity.class);
        intent.putExtra(ProjectSettingsActivity.PROJECT_ID_EXTRA, project.getId());
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The base class prepares the menu first; the return value is true whatever it returns.
        super.onPrepareOptionsMenu(menu);
        MenuItem mapmenu = menu.findItem(R.id.map_menu);
        MenuItem kmlMenu = menu.findItem(R.id.menu_kml);
        MenuItem projectMenu = menu.findItem(R.id.menu_project);
        // Each option group is shown when hideMenu is true, for example on the map after
        // showMapView, and hidden after setHideMenu(false).
        if (mapmenu != null) {
            mapmenu.setVisible(hideMenu);
        }
        if (projectMenu != null) {
            projectMenu.setVisible(hideMenu);
        }
        if (kmlMenu != null) {
            kmlMenu.setVisible(hideMenu);
        }
        MenuItem deviceNumberMenu = menu.findItem(R.id.show_device_numbers_map);
        if (deviceNumberMenu != null && mapFragment != null && mapFragment.isVisible()) {
            // The title offers the opposite of the current state: Hide while numbers are shown,
            // Show otherwise.
            deviceNumberMenu.setTitle(mapFragment.isShowDeviceNumbers()
                    ? this.getResources().getString(R.string.Hide_device_numbers)
                    : this.getResources().getString(R.string.Show_device_numbers));
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The map, KML and project option groups are inflated after the base menu;
        // onPrepareOptionsMenu decides their visibility.
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.map_menu, menu);
        this.getMenuInflater().inflate(R.menu.menu_kml, menu);
        this.getMenuInflater().inflate(R.menu.menu_project, menu);
        return true;
    }

    protected void startDeviceSetup(DeviceType type, Integer number) {
        // Only the shared context menu is set here, so the install-specific map actions are not
        // offered during setup.
        mapFragment = new DeviceLocationFragment();
        ((DeviceLocationFragment) mapFragment).setContextMenus(R.menu.map_context_menu);
        ((DeviceLocationFragment) mapFragment).setContextMenuEnabled(true);
        mapFragment.setItemTypes(MapItemType.LOGGER_INSTALL, MapItemType.ALPHA_INSTALL, MapItemType.REPEATER_INSTALL,
                MapItemType.TEXT);
        mapHandler = new GpsControlsFragment();
        // Tracking is on by default so the map follows the installer's position while placing a
        // device.
        mapHandler.setTrackingByDefault(true);
        deployFragment = new DeployDeviceFragment();
        deployFragment.setDeploymentType(type);
        deployFragment.setDeviceNumber(number);
        infoFragment = new StatusFragment();
        // The deploy fragment and a new status view are shown together with the map; the status
        // view becomes the target of setStatusText.
        showFragments(mapFragment, true, false, mapHandler, deployFragment, infoFragment);
    }

    @Override
    public void onDeployRequested(int x, int y, DeviceType type, Integer protocolId,
                                  Area2 area) {
        // Tracking is toggled before the tap is converted, so with tracking on it stops and the
        // map no longer moves under the tap.
        mapHandler.toggleGpsTracking();
        // Screen pixel coordinates x and y are converted to a map position using the current map
        // view.
        LatLong point = mapFragment.getLatLong(x, y);
        // Layers are refreshed and the tip shown only when the deploy fragment reports success.
        if (deployFragment.deployAt(point, type, protocolId, area)) {
            showInstallLayers();
            if (hasSeenTutorial()) {
                ShowcaseHelper helper = new ShowcaseHelper(this);
                helper.showMenuTip(R.menu.fragment_map_controls_deploy_menu, R.id.ibFinished, R.string.Select_after_deploy);
            }
        }
    }

    @Override
    public void submitCommands(List<NbiotCommand> commands) {
        for (NbiotCommand command : commands) {
            // Only the low seven bits of the type are compared, so for example types 122 and 250
            // (122 plus 0x80) both match the sleep-mode code that startSleepModeActivation sends.
            int statusCode = command.getCommand().type & 0x7F;
            if (statusCode == 122) {
                log.info("received nbGotoFactoryDeepSleep command " + statusCode);
                // Each matching command shows the sleep-mode dialog; its main button restarts the
                // activity.
                showDialog("nbiot_sleep_mode");
            }
        }
    }

    @Override
    public void onImportFinished() {
        restartApp();
    }

    @Override
    public void onDownloadFailed() {
    }

    public void downloadProject(int projectId) {
        // The project is read from the measurement store; a missing project, a missing network
        // name or a server id of -1 stops the download.
        Project project = (Project) SelectionManager.getInstance().getMeasStore().getProject(projectId);
        if (project != null) {
            String projectName = project.getZsNetName();
            int serverId = project.getZsNetId();
            if (projectName != null && serverId != -1) {
                // The target file name comes from the project name converted by ChunkExporter,
                // plus the .zbz extension.
                String downloadProjectFileName = ChunkExporter.toFileName(projectName);
                String downloadTarget = downloadProjectFileName + ".zbz";
                ServerDownloadTask task = new ServerDownloadTask(this, String.format(getString(R.string.Downloading_project), projectName),
                        getString(R.string.Download_Failed));
                task.setListener(new ServerDownloadTask.ServerDownloadListener() {
                    @Override
                    public void onConnectionFailed() {
                    }

                    @Override
                    public void onDownloadComplete(File result) {
                        // A null or missing result file leads to no message and no import.
                        if (result != null && result.exists()) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Downloading_project_finished),
                                    Toast.LENGTH_LONG).show();
                            log.info("Downloaded project " + downloadTarget + " of size : " + AppUtils.formatFileSize(result.length(), true));
                            // The downloaded file is imported under its target name; the import
                            // callback then restarts the activity.
                            importProjectFile(downloadTarget, result, R.string.Import_Project);
                        }
                    }
                });
                // The server address preference is joined with no separator added, so it must end
                // with a slash for the path to form correctly. omitMeasurements=true asks the
                // export for project data without measurements.
                String uri = PrefsUtil.getPrefString(this, "server.address") + "ZonescanNet/ChunkFileExport?projectId=" + serverId
                        + "&omitMeasurements=true";
                task.execute(uri, downloadTarget);

            }
        }
    }

    private void importProjectFile(String fileName, File result, int title) {
        try {
            // FileInputStream throws FileNotFoundException, an IOException, so a missing file
            // reaches the log below instead of an import.
            StreamAttachmentSource source = new StreamAttachmentSource(this, new FileInputStream(result), fileName);
            ImportTask importDownload = new ImportTask(this, source, title);
            // Whatever the import reports in the bundle and dates is ignored; the activity just
            // restarts.
            importDownload.setCallback((bundle, dates) -> restartApp());
            importDownload.execute();
        } catch (IOException e) {
            log.error("Error importing project " + e.getMessage());
        }
    }

    public void uploadProject(int project) {
        // Runs in two stages: this task runs first in mode 1, and only its success starts the
        // project upload.
        UploadTask task = new UploadTask(this);
        task.setMode(1);
        task.setListener(new UploadTask.Listener() {

            @Override
            public void onError(String error) {
            }

            @Override
            public void onSuccess() {
                // The project upload gets the project id and the boolean preference stored under
                // upload.pipes.prefs; this activity's upload callbacks do nothing.
                ProjectUploadTask projectUploadTask = new ProjectUploadTask(ZSINavigationActivity.this, project, null,
                        PreferenceHelper.getBooleanPref(ZSINavigationActivity.this, "upload.pipes.prefs"));
                projectUploadTask.setListener(ZSINavigationActivity.this);
                // The same current time is passed as both dates.
                projectUploadTask.execute(new Date(), new Date());
            }
        });
        task.execute();
    }

    @Override
    public void updateCommandList(List<ConnectionTestResult> commands) {
        // Whatever the list holds, the activity restarts.
        restartApp();
    }

    public void refreshMapLayers() {
        // Does nothing when no map has been built yet.
        if (mapFragment != null) {
            mapFragment.refreshLayers();
        }
    }

}

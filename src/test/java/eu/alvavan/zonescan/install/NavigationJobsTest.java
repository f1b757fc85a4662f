/*
 * Runs the main navigation screen's drawer items and options-menu jobs against a local CloudServer
 * that the test starts in a temporary folder. Before each test, a cloud user anna with a hashed
 * password and a cloud project 7 are registered, the same credentials are put into the default
 * shared preferences, and a local project Harbour with the area North is created and selected.
 * Each test then builds ZSINavigationActivity, triggers a menu or drawer item, and waits through
 * Screens.waitFor until the background job's effect shows in the SelectionManager stores, the
 * cloud folder, a toast or a started activity. After each test the server is stopped and then
 * Screens.dropApplication runs.
 */
package eu.alvavan.zonescan.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.data.export.MeasurementConverter;
import app.data.export.ChunkExporter;
import app.geo.model.GeoCoord;
import app.map.MapItemType;
import app.map.MapUtils;
import app.map.ui.BaseMapFragment;
import app.operating.OperatingType;
import app.pipe.config.PrefsUtil;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.project.ProjectListFragment;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.ui.dialog.AreaChooserDialog;
import app.ui.dialog2.SupportDialog;
import app.sensor.deployment.device.logger.LoggerDeployment2;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.vendor.suite.app.core.config.PrefKeys;

import measurement.repeater.RepeaterDeployment2;

import eu.alvavan.common.android.io.bluetooth.GalnezoService;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.ui.upload.WarningDialogFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.device.DeviceListFragment;
import eu.alvavan.zonescan.install.device.DeviceLocationFragment;
import eu.alvavan.zonescan.install.device.communication.CommunicationCheckFragment;
import eu.alvavan.zonescan.install.firmware.ZSIFirmwareActivity;
import eu.alvavan.zonescan.install.install.DeviceInstallActivity;
import eu.alvavan.zonescan.install.nbiot.communication.UsbService;
import eu.alvavan.zonescan.install.nbiot.firmware.NBIoTFirmwareActivity;
import eu.alvavan.zonescan.install.nbiot.ui.NBIoTLoggerMaintenanceActivity;
import eu.alvavan.zonescan.install.nbiot.ui.NBIoTSetupActivity;
import eu.alvavan.zonescan.install.nbiot.ui.NbiotCommunicationFragment;
import eu.alvavan.zonescan.install.settings.ProjectSettingsActivity;
import eu.alvavan.zonescan.install.settings.ZSIAppSettingsPreferenceActivity;

import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The main screen's jobs, from its drawer and options menu, against the cloud stand-in. */
// native drawing, as on a device: the map's drawing thread may still draw after its view has gone
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private CloudServer cloud;
    private SelectionManager selection;
    /**
     * The local project made in setup, selected together with its area North.
     */
    private Project2<Date> harbour;

    @Before
    public void openProject() throws Exception {
        Screens.newProcess();
        app = RuntimeEnvironment.getApplication();
        // The server keeps its files under a fresh folder, so each test starts with an empty
        // cloud.
        cloud = Screens.startCloud(app, folder.newFolder("cloud"));
        // The cloud user and the local preferences get the same encoded value, so the app's
        // requests pass the server's login check.
        String hash = MeasurementConverter.encodeString(app, "secret");
        cloud.addUser("anna", hash);
        // Cloud project 7, Main Street, belongs to anna. Refreshing the project list brings it in
        // next to the local Harbour.
        cloud.addProject(7, "Main Street", "ALPHA", "main@example.org", "Europe/Berlin", "anna");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.user", "anna")
                .putString("server.password", hash).commit();
        selection = SelectionManager.getInstance();
        harbour = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        selection.getDayStats().createArea(harbour.getId(), "North");
        selection.setProject("Harbour");
        // Project and area are both selected, so screens that need a selected area open with
        // North.
        selection.setArea("North");
    }

    @After
    public void stop() throws Exception {
        // Stops the server before the application is dropped.
        cloud.stop();
        Screens.dropApplication();
    }

    private ZSINavigationActivity openDrawerItem(int itemId) {
        // Builds a fresh main screen and selects the item the way the drawer does.
        ZSINavigationActivity main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        main.selectNavigationItem(itemId);
        // Runs the fragment transactions and posted work the item started, so the caller sees the
        // finished screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Touches 5 px inside the view's top-left corner and sends both events to the parent
     * RecyclerView, whose touch handling sees the press. The looper is advanced 100 ms past the
     * long-press timeout before the up event, so the long-press callback has already fired when
     * the finger lifts.
     */
    private static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        RecyclerView parent = (RecyclerView) view.getParent();
        float x = view.getLeft() + 5, y = view.getTop() + 5;
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks the item of a shown action bar or action mode menu. */
    private static boolean clickActionItem(View view, int itemId) {
        // Depth-first over the view tree. It returns the first matching item's performClick
        // result, and false when no shown item has the id.
        if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData().getItemId() == itemId) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickActionItem(((ViewGroup) view).getChildAt(i), itemId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void projectListRefreshesFromTheCloudFiltersOpensAndDeletes() throws Exception {
        // Only the local Harbour is listed before the refresh.
        ZSINavigationActivity main = openDrawerItem(R.id.project_management);
        RecyclerView list = Screens.projectList(main);
        assertEquals(1, list.getAdapter().getItemCount());

        // Refresh fetches the cloud's projects. Main Street is added, so the count reaches 2.
        shadowOf(main).clickMenuItem(ViewIds.action_refresh);
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 2);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(ViewIds.action_search).getActionView();
        search.setQuery("main", false);
        // The filter "main" keeps only Main Street. The wait also requires a bound view holder at
        // position 0, which the click below needs.
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        // Clicking the card selects that project and opens its settings screen.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.lvProjectContainer).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(ProjectSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("Main Street", selection.getProjectName());

        // a long press selects the card; delete asks first
        longPress(list.findViewHolderForAdapterPosition(0).itemView);
        // Runs the work the long press posted, which selects the card and shows the action mode.
        shadowOf(Looper.getMainLooper()).idle();
        // The delete item lives in the action mode's menu inside the decor view, so it is found by
        // walking the views.
        assertTrue(clickActionItem(main.getWindow().getDecorView(), ViewIds.action_delete));
        // Delete first asks. The main button of that dialog confirms.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.tour_btn_main).performClick();
        // Main Street leaves the store and the list. The list ends empty because the filter still
        // hides Harbour.
        Screens.waitFor(() -> selection.getMeasStore().findProjectByName("Main Street") == null && list.getAdapter().getItemCount() == 0);
        // Harbour is untouched by the delete.
        assertEquals(harbour.getId(), selection.getMeasStore().findProjectByName("Harbour").getId());
    }

    @Test
    public void mapShowsTheAreasDevicesAndCountsFiltersByTypeShowsNumbersDownloadsAndTakesAnOfflineMap() throws Exception {
        int area = selection.getAreaId();
        Date deployed = new Date(System.currentTimeMillis() - 3600000L);
        // Three devices in North, each deployed an hour ago and a few metres apart.
        LoggerDeployment2<Date> alpha = selection.getSampleStats().deployAlpha(selection.getPointStats().getOrCreateAlpha(1001).getId(),
                area, new GeoCoord(52.1, 5.1), deployed);
        RepeaterDeployment2<Date, Date> repeater = selection.getTrendStats().deployRepeater(
                selection.getSeriesStats().getOrCreateRepeater(2001).getId(), area, new GeoCoord(52.1004, 5.1004), deployed);
        // the overview counts the repeaters that reach an alpha
        repeater.setAlphaDeployment(alpha);
        // The link to the alpha is only stored once the deployment is saved again.
        selection.getTrendStats().saveDeployment(repeater);
        selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(3001).getId(), area, new GeoCoord(52.0996, 5.0996), deployed);
        // Today's date decides which deployments are current on the map.
        selection.setDate(new Date());
        // the map at zoom 18 (the offline maps' highest) over the cloud's tiles
        selection.setMapPosition(new MapPosition(new LatLong(52.1, 5.1), (byte) 18));
        // Every tile served is a plain blue 256 × 256 PNG, so any drawn map pixel from these tiles
        // is blue.
        Bitmap blue = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // A 5 × 5 block of zoom-18 tiles around the map centre is written under the cloud's
        // tiles/18/x/y.png, where x and y are the centre's tile numbers plus -2 to 2.
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                File tile = new File(cloud.getRoot(), "tiles/18/" + (MercatorProjection.longitudeToTileX(5.1, (byte) 18) + x)
                        + "/" + (MercatorProjection.latitudeToTileY(52.1, (byte) 18) + y) + ".png");
                tile.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(tile)) {
                    blue.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        }

        ZSINavigationActivity main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        // Runs the transactions that add the map fragment, which is the first fragment afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        BaseMapFragment map = (BaseMapFragment) main.getSupportFragmentManager().getFragments().get(0);
        // Layers are added in the background, so the wait holds until each device type has exactly
        // one.
        Screens.waitFor(() -> map.getLayerManager().getLayersByType(MapItemType.ALPHA_INSTALL).size() == 1
                && map.getLayerManager().getLayersByType(MapItemType.REPEATER_INSTALL).size() == 1
                && map.getLayerManager().getLayersByType(MapItemType.LOGGER_INSTALL).size() == 1);
        assertEquals("Harbour", ((TextView) main.findViewById(R.id.tvProjectItem)).getText().toString());
        assertEquals("North", ((TextView) main.findViewById(R.id.tvAreaItem)).getText().toString());
        // Each count button shows 1 for its one device.
        for (int count : new int[] {R.id.count_alpha, R.id.count_repeater, R.id.count_logger}) {
            assertEquals("1", ((Button) main.findViewById(count)).getText().toString());
        }

        // The logger count button filters the map to loggers. The alpha's layer goes away and the
        // logger's stays.
        main.findViewById(R.id.count_logger).performClick();
        Screens.waitFor(() -> map.getLayerManager().getLayersByType(MapItemType.ALPHA_INSTALL).isEmpty()
                && map.getLayerManager().getLayersByType(MapItemType.LOGGER_INSTALL).size() == 1);

        // The menu item toggles device numbers, so the flag flips from whatever it was.
        boolean numbers = map.isShowDeviceNumbers();
        shadowOf(main).clickMenuItem(R.id.show_device_numbers_map);
        assertEquals(!numbers, map.isShowDeviceNumbers());

        // the visible area downloaded: from a tile server that does not answer nothing is left,
        // from the cloud's the map folder gets one .zip
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BaseMapFragment.TILE_SERVER_PREF, "http://127.0.0.1:9/").commit();
        // First pass: the tile server points at port 9 on the local host, nothing answers, the
        // download fails and no map file is left. The end of that pass points the server at the
        // cloud, so the second pass finishes with exactly one .zip. Setting the same server again
        // at the end of the second pass changes nothing.
        for (int download : new int[] {R.string.Download_Failed, R.string.Download_Finished}) {
            shadowOf(main).clickMenuItem(R.id.download_map);
            // Each download first asks for confirmation. The positive button starts it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.waitFor(() -> app.getString(download).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(download == R.string.Download_Finished ? 1 : 0, MapUtils.listAllMapFiles().size());
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BaseMapFragment.TILE_SERVER_PREF, cloud.getBaseUrl()).commit();
        }

        // The map-source dialog, with offline chosen, asks for a file through the document picker.
        shadowOf(main).clickMenuItem(R.id.map_selection);
        Dialog source = ShadowDialog.getLatestDialog();
        ((RadioButton) source.findViewById(ViewIds.rbOffline)).setChecked(true);
        source.findViewById(ViewIds.btMapSelect).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The zip the second download made is handed back as the picked document.
        Uri zip = Uri.fromFile(MapUtils.listAllMapFiles().get(0));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zip));
        // The picked map's URI is stored under LAST_MAP.
        assertEquals(zip.toString(), selection.getStoredValue(PrefKeys.LAST_MAP));
        // After choosing, the main screen starts itself again, and the test builds that new
        // instance from the restart intent.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(ZSINavigationActivity.class.getName(), restart.getComponent().getClassName());
        MapView offline = Screens.drawMap(Robolectric.buildActivity(ZSINavigationActivity.class, restart).setup().get());
        // An off-screen bitmap the map view draws into, so its pixels can be read.
        Bitmap shot = Bitmap.createBitmap(offline.getWidth(), offline.getHeight(), Bitmap.Config.ARGB_8888);
        // The offline map draws its tiles in the background, so drawing is repeated until the
        // corner pixel is the tiles' blue.
        Screens.waitFor(() -> {
            offline.draw(new Canvas(shot));
            return shot.getPixel(10, 10) == Color.BLUE;
        });
    }

    /**
     * One placemark named "Main" plus the first argument, with a two-point line. The second
     * argument is appended to 5.10, so 1 gives longitude 5.101 and 2 gives 5.102.
     */
    private static final String KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>Main %s</name><LineString>"
            + "<coordinates>5.1,52.1,0 5.10%s,52.1005,0</coordinates></LineString></Placemark></Document></kml>";

    private int pipes() {
        // The number of pipe segments stored for Harbour. Each import of the KML above adds one.
        return selection.getBucketStats().getPipeSegmentsForProject(harbour.getId()).size();
    }

    @Test
    public void kmlIsImportedFromTheCloudAndFromALocalFile() throws Exception {
        // Cloud project 9 has Harbour's name, so the import from the cloud reads
        // projects/9/pipes.kml.
        cloud.addProject(9, "Harbour", "ALPHA", "harbour@example.org", "Europe/Berlin", "anna");
        Files.write(new File(cloud.getRoot(), "projects/9/pipes.kml").toPath(), String.format(KML, "cloud", 1).getBytes(StandardCharsets.UTF_8));
        ZSINavigationActivity main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.import_kml);
        // The dialog's main button imports from the cloud. Its secondary button picks a local
        // file.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.tour_btn_main).performClick();
        // The import stores one segment and then restarts the main screen. The wait holds until
        // both have happened.
        Screens.waitFor(() -> pipes() == 1 && shadowOf(main).peekNextStartedActivity().getComponent() != null);
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The local file is placed in the public downloads folder, which the file chooser lists.
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "street.kml");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), String.format(KML, "local", 2).getBytes(StandardCharsets.UTF_8));
        shadowOf(main).clickMenuItem(R.id.import_kml);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.tour_btn_secondary).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's view is a list of file names.
        ListView files = (ListView) shadowOf(chooser).getView();
        int street = 0;
        // Finds the position of street.kml among the listed names.
        while (!"street.kml".equals(files.getAdapter().getItem(street))) {
            street++;
        }
        // Selects the file. The positive button then imports it.
        files.performItemClick(null, street, street);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second import adds a second segment and again starts an activity.
        Screens.waitFor(() -> pipes() == 2 && shadowOf(main).peekNextStartedActivity() != null);
    }

    @Test
    public void projectIsUploadedFromTheMenuAndItsWarningsAreShown() throws Exception {
        // The upload goes to the cloud project that bears Harbour's name.
        cloud.addProject(9, "Harbour", "ALPHA", "harbour@example.org", "Europe/Berlin", "anna");
        selection.getSampleStats().deployAlpha(selection.getPointStats().getOrCreateAlpha(1001).getId(), selection.getAreaId(),
                new GeoCoord(52.1, 5.1), new Date(System.currentTimeMillis() - 3600000L));
        // a logger deployed today
        selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(3001).getId(), selection.getAreaId(),
                new GeoCoord(52.2, 5.2), new Date(System.currentTimeMillis() - 1000L));
        // a stored password hash may hold characters that URLs reserve
        cloud.addUser("anna", "se+cr/et=");
        // The stored password now holds +, / and =, so the upload has to send them without the
        // server reading them as other characters.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.password", "se+cr/et=").commit();
        ZSINavigationActivity main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.upload_project);
        File uploads = new File(cloud.getRoot(), "projects/9/upload");
        // The upload is done once a file sits in project 9's upload folder and the success toast
        // shows.
        Screens.waitFor(() -> uploads.list() != null && uploads.list().length > 0
                && app.getString(StringResources.Alvavan_cloud_upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded file lists logger 3001 first.
        assertEquals(3001, Screens.uploadedLoggers(uploads.listFiles()[0]).get(0).intValue());

        // uploaded into another cloud project, the server warns and the screen lists why
        Project project = (Project) harbour;
        // The project's cloud name now points at Harbour West, so the next upload goes into a
        // cloud project with a different name.
        project.setZsNetName("Harbour West");
        // Stored through the DAO so the upload reads the new name from the database.
        SelectionManager.getDatabaseManager().getDb().getProjectDao().update(project);
        cloud.addProject(10, "Harbour West", "ALPHA", "west@example.org", "Europe/Berlin", "anna");
        shadowOf(main).clickMenuItem(R.id.upload_project);
        // The second upload first shows an alert titled with the upload text. The wait holds until
        // that alert is the latest one.
        Screens.waitFor(() -> app.getString(StringResources.Alvavan_cloud_upload).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming posts the upload's results, and the warning dialog is shown from that work.
        shadowOf(Looper.getMainLooper()).idle();
        // The warning dialog fragment is added under its class name as tag.
        WarningDialogFragment warnings = (WarningDialogFragment) main.getFragmentManager().findFragmentByTag(WarningDialogFragment.class.getName());
        ListView lines = warnings.getDialog().findViewById(ViewIds.lvWarning_List);
        // The first warning line names the local project and the cloud project it went into.
        assertTrue(String.valueOf(lines.getAdapter().getItem(0)).contains("'Harbour' imported into 'Harbour West'"));
    }

    @Test
    public void projectIsDownloadedFromTheMenuAndImported() throws Exception {
        // on the server: the chunk files a colleague uploaded for the cloud project 7
        Project street = (Project) selection.getMeasStore().createProject("Main Street", OperatingType.ALPHA);
        // The data to be uploaded: Main Street's area East with alpha 1001 and logger 3001.
        int east = selection.getDayStats().createArea(street.getId(), "East").getId();
        selection.getSampleStats().deployAlpha(selection.getPointStats().getOrCreateAlpha(1001).getId(), east,
                new GeoCoord(52.1, 5.1), new Date(System.currentTimeMillis() - 3600000L));
        selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(3001).getId(), east,
                new GeoCoord(52.2, 5.2), new Date(System.currentTimeMillis() - 1000L));
        // Exports that project over the given date range to a zip file of chunk files.
        ChunkExporter exporter = new ChunkExporter(app);
        exporter.setProjectId(street.getId());
        File uploads = new File(cloud.getRoot(), "projects/7/upload");
        uploads.mkdirs();
        // Each zip entry is copied under its own name into project 7's upload folder, where the
        // download reads it.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(exporter.exportFile(new Date(), new Date())))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Files.copy(zip, new File(uploads, entry.getName()).toPath());
            }
        }
        // Deleting the project removes it and its deployments, so only the download can bring them
        // back.
        selection.getMeasStore().deleteProject(street.getId());
        // here: the cloud project as the project list brings it, without its devices
        street = (Project) selection.getMeasStore().createProject("Main Street", OperatingType.ALPHA);
        // Cloud id 7 and the cloud name tie the new, empty local project to the uploaded files.
        street.setZsNetId(7);
        street.setZsNetName("Main Street");
        SelectionManager.getDatabaseManager().getDb().getProjectDao().update(street);
        // The download acts on the selected project.
        selection.setProject("Main Street");

        ZSINavigationActivity main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.download_project);
        // Copied into a local because street is reassigned above and so cannot be used inside the
        // lambda.
        int id = street.getId();
        // The import is done once the alpha has a current deployment in the project and the main
        // screen has started an activity.
        Screens.waitFor(() -> selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(id, 1001) != null
                && shadowOf(main).peekNextStartedActivity() != null);
        assertNotNull(selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(id, 3001));
        // The imported area keeps its name, East.
        assertEquals("East", selection.getDayStats().findAreasForProject(id).get(0).getName());
    }

    @Test
    public void settingsFromTheDrawerShowTheGeneralAndDeviceDisplayPreferences() {
        // The drawer's settings item starts the settings activity, which is then built from that
        // exact intent.
        Intent open = shadowOf(openDrawerItem(R.id.settings)).getNextStartedActivity();
        ZSIAppSettingsPreferenceActivity settings = Robolectric.buildActivity(ZSIAppSettingsPreferenceActivity.class, open).setup().get();
        // Three headers are listed. Header 1 holds the device display settings and header 0 the
        // general ones.
        assertEquals(3, settings.getListAdapter().getCount());

        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(1), 1);
        // Runs the transaction that shows the header's fragment.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment display = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        ListPreference marker = (ListPreference) display.findPreference("settings_device_display");
        // Choosing the second entry stores its value under the same key in the app's preferences
        // and shows its label as the summary.
        marker.setValue(marker.getEntryValues()[1].toString());
        assertEquals(marker.getEntryValues()[1], PrefsUtil.readPref(app, "settings_device_display"));
        assertEquals(marker.getEntries()[1], marker.getSummary());
        // Back returns from the fragment to the header list.
        settings.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(0), 0);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        // The general settings hold the tutorial switch as a checkbox.
        assertTrue(general.findPreference("pref.tutorial") instanceof CheckBoxPreference);
        settings.onBackPressed();
        // The first back leaves the fragment and the second leaves the settings, which then starts
        // the main screen.
        settings.onBackPressed();
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpSendsTheProblemReportAndTheDatabaseAndImportsOne() throws Exception {
        // Called before the report button, which shares files with ACTION_SEND_MULTIPLE.
        Screens.forgetSharedPaths();
        ZSINavigationActivity main = openDrawerItem(R.id.help);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bSendProblemReport).performClick();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(main).getNextStartedActivity().getAction());
        // The shared log already holds the line the app writes at start-up.
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "app.log").toPath())).contains("Client Model initialized."));
        // Help is opened again for the database button.
        main.selectNavigationItem(R.id.help);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bSendDb).performClick();
        Intent database = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, database.getAction());
        // The database is shared as one stream whose last path segment is the database's name.
        assertEquals(PrefsUtil.getDatabaseName(main), ((Uri) database.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // the special company may import a database file
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(ViewIds.bImportDb).getVisibility());
        // The import button is hidden until the company name preference holds this value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("company.name", ".emtec.").commit();
        main.selectNavigationItem(R.id.help);
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bImportDb).performClick();
        // Import asks for a file through the document picker.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File backup = folder.newFile("backup.db");
        // The file begins with the text that starts every SQLite database file.
        Files.write(backup.toPath(), "SQLite format 3".getBytes(StandardCharsets.US_ASCII));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // After the pick, the app's database file holds exactly the bytes of the chosen file.
        assertEquals("SQLite format 3", new String(Files.readAllBytes(main.getDatabasePath(PrefsUtil.getDatabaseName(main)).toPath()),
                StandardCharsets.US_ASCII));
    }

    private static TapTargetView findTip(View view) {
        // Depth-first search that returns the first tip view found, or null. Views that are not
        // ViewGroups end the loop at once.
        if (view instanceof TapTargetView) {
            return (TapTargetView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TapTargetView tip = findTip(((ViewGroup) view).getChildAt(i));
            if (tip != null) {
                return tip;
            }
        }
        return null;
    }

    @Test
    public void tipsShowOnlyWithTheTutorialOnAndANamedDialogAsksBeforeTheDatabaseIsCleared() throws Exception {
        // With the tutorial preference unset, the project list shows no tip.
        assertNull(findTip(openDrawerItem(R.id.project_management).getWindow().getDecorView()));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref.tutorial", true)
                .putBoolean("server.credentials.changed", true).commit();
        ZSINavigationActivity main = openDrawerItem(R.id.project_management);
        assertNotNull(findTip(main.getWindow().getDecorView()));
        // changed credentials: the list's named dialog shows its content and clears the database
        Dialog clear = ShadowDialog.getLatestDialog();
        // The latest dialog is the named clear-database dialog, with its own headline and button
        // label.
        assertEquals(app.getString(R.string.clear_database_headline),
                ((TextView) clear.findViewById(ViewIds.tutorial_headline)).getText().toString());
        assertEquals(app.getString(R.string.clear_database_btnlabel),
                ((Button) clear.findViewById(ViewIds.tour_btn_main)).getText().toString());
        // Its main button clears the database.
        clear.findViewById(ViewIds.tour_btn_main).performClick();
        RecyclerView list = main.findViewById(ViewIds.recycler_view);
        // Every project is deleted, so the list empties, Harbour included.
        Screens.waitFor(() -> selection.getMeasStore().getAllProjects().isEmpty() && list.getAdapter().getItemCount() == 0);
        // The flag is reset, so the dialog does not come back.
        assertFalse(PreferenceHelper.getBooleanPref(app, "server.credentials.changed"));
    }

    /** Opens the drawer item and names what it shows: a started activity, the latest dialog or the first fragment of its container. */
    private String screenOf(ZSINavigationActivity main, int item) {
        // Drains the activities started before, including permission requests, so the next read
        // belongs to this item alone.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // screens opened before, and the permission requests
        }
        main.selectNavigationItem(item);
        // Runs the item's transactions and posted work before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null) {
            return started.getComponent().getClassName();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only while showing. It is dismissed so that a later item does not find
        // it still open and return its name.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return dialog.getClass().getName();
        }
        // With no activity and no dialog, the item's screen is the first fragment of the support
        // manager.
        return main.getSupportFragmentManager().getFragments().get(0).getClass().getName();
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        // the services that the wake-up and NB-IoT screens bind
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, GalnezoService.class),
                new ComponentName(app, GalnezoService.class), Robolectric.buildService(GalnezoService.class).create().get().onBind(null));
        // Binding to either service in the app now returns the binder of a service that was really
        // created, so the screens that bind them can open.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UsbService.class),
                new ComponentName(app, UsbService.class), Robolectric.buildService(UsbService.class).create().get().onBind(null));
        ZSINavigationActivity main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        // Keeps insertion order, so the items are opened in the order they are listed.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.list, DeviceListFragment.class);
        screens.put(R.id.project_management, ProjectListFragment.class);
        screens.put(R.id.area_management, AreaChooserDialog.class);
        screens.put(R.id.help, SupportDialog.class);
        screens.put(R.id.settings, ZSIAppSettingsPreferenceActivity.class);
        screens.put(R.id.wakeup_device, CommunicationCheckFragment.class);
        screens.put(R.id.map, DeviceLocationFragment.class);
        // Both install items open the same install activity.
        screens.put(R.id.alpha_install, DeviceInstallActivity.class);
        screens.put(R.id.mp_install, DeviceInstallActivity.class);
        screens.put(R.id.firmware, ZSIFirmwareActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            assertEquals(screen.getValue().getName(), screenOf(main, screen.getKey()));
        }

        // An NBIoT project with its own area. Selecting it gives the drawer its NBIoT items.
        int meters = selection.getMeasStore().createProject("Meters", OperatingType.NBIOT).getId();
        selection.getDayStats().createArea(meters, "Zone 1");
        selection.setProject("Meters");
        selection.setArea("Zone 1");
        // A new main screen is built, so its drawer matches the NBIoT project now selected.
        main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        screens.clear();
        screens.put(R.id.nbiot_logger_sleep_mode, NbiotCommunicationFragment.class);
        screens.put(R.id.nbiot_install, NBIoTSetupActivity.class);
        screens.put(R.id.nbiot_logger_maintenance, NBIoTLoggerMaintenanceActivity.class);
        // Under an NBIoT project, the firmware item opens the NBIoT firmware screen instead of the
        // other one.
        screens.put(R.id.firmware, NBIoTFirmwareActivity.class);
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            assertEquals(screen.getValue().getName(), screenOf(main, screen.getKey()));
        }
    }
}

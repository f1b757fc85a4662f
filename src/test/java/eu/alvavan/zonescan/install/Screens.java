/*
 * Static helpers that Robolectric tests call to build app state, drive its screens and tear it all
 * down again. Setup helpers such as openProject, mailbox, startCloud and pairLink write
 * preferences and SelectionManager state before a screen is opened. Every activity opened through
 * open or next is recorded in OPENED, and the link service's controller is kept in linkService.
 * close then destroys both, clears the mail port property and drops the SelectionManager and
 * DatabaseManager singletons, so each test must end with close. idle and waitFor pump the main
 * looper so that work posted from other threads reaches the screens.
 */
package eu.alvavan.zonescan.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.google.android.material.navigation.NavigationView;

import app.db.repo.dao.PipeDao;
import app.geo.model.GeoCoord;
import app.map.ui.BaseMapFragment;
import app.operating.OperatingType;
import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.protocol.records.LoggerInfo;
import app.resources2.ViewIds;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.ui.base2.StatusFragment;
import eu.alvavan.common.android.io.bluetooth.GalnezoService;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.model.db.helper.DatabaseManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.joran.spi.InterpretationContext;

import chunk.ChunkRegistry;

import datetime.DateAdapter;

import host.cloud.CloudServer;
import host.link.LinkBox;

import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * What the screen and job tests share: a project to work in, the cloud stand-in behind the app's
 * settings, the app's start (the navigation activity and its drawer), the screens it starts, the
 * link service bound as the system binds it, waiting for work on other threads, and the app's
 * teardown. The screens run under the manifest's application, ZSIApplication.
 */
public final class Screens {

    /** What the mailbox's screens show for the test mail that {@link #mailbox} delivers. */
    public static final String TEST_MAIL_SHOWN = "Test email received on "
            + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(1748945700000L));

    /**
     * Every activity controller built by open, in opening order. next destroys a finished caller
     * from this list, and close destroys the rest and empties it. Being static, it carries over to
     * the next test unless close runs.
     */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();
    /**
     * Controller of the service created by the latest bindLinkService call, or null; close
     * destroys it and resets it to null.
     */
    private static ServiceController<GalnezoService> linkService;

    /**
     * Static helpers only; no instances.
     */
    private Screens() {
    }

    /**
     * Creates the project with an area "North" and selects both; the user has granted the app's
     * permissions; the map asks no real tile server.
     */
    public static Area2 openProject(String name, OperatingType type) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted through the shadow application, so the app's permission checks pass without any
        // request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes synchronously, so the preference is stored before any map screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BaseMapFragment.TILE_SERVER_PREF, "http://127.0.0.1:9/").commit();
        SelectionManager selection = SelectionManager.getInstance();
        // The project is created first because the area is created under the new project's id.
        Area2 area = selection.getDayStats().createArea(selection.getMeasStore().createProject(name, type).getId(), "North");
        // Both are selected by name, so the area name must match the "North" passed to createArea.
        selection.setProject(name);
        selection.setArea("North");
        return area;
    }

    /**
     * The project's mailbox on a POP3 server (GreenMail) that holds the test mail of the alpha, as
     * the mail server delivered it; the project's mail settings point at it. Stop it after the test.
     */
    public static GreenMail mailbox(int alphaSerialNo) {
        // A dynamic port lets the server bind any free port; the port actually used is read back
        // below.
        GreenMail mail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        mail.start();
        // setUser creates the account with its login and password, and deliver puts the raw MIME
        // message into its mailbox; the subject carries the alpha's serial number.
        mail.setUser("install@example.org", "install@example.org", "secret").deliver(GreenMailUtil.newMimeMessage(
                "Received: from alpha.example.org by mail.example.org; Tue, 3 Jun 2025 10:15:00 +0000\r\n"
                + "From: alpha@example.org\r\nTo: install@example.org\r\nSubject: Testmail ALPHA V2 Link " + alphaSerialNo + "\r\n\r\nOK\r\n"));
        // The chosen port is published as the system property mail.pop3.port; close clears it
        // again.
        System.setProperty("mail.pop3.port", String.valueOf(mail.getPop3().getPort()));
        SelectionManager selection = SelectionManager.getInstance();
        // These are stored through SelectionManager as project values, so a project should be
        // selected first, for example with openProject.
        selection.storeProjectValue("settings_pop3_server", "127.0.0.1");
        selection.storeProjectValue("project.email", "install@example.org");
        selection.storeProjectValue("project.email.password", "secret");
        return mail;
    }

    /** Starts the cloud stand-in and points the app's server, tile, firmware and log-descriptor settings at it. */
    public static CloudServer startCloud(Context context, File folder) throws IOException {
        // The settings below append their paths directly to this base URL.
        CloudServer server = new CloudServer(folder);
        String base = server.getBaseUrl();
        // commit rather than apply, so every setting is written before the test goes on.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("server.address", base)
                .putString("map.tile.server", base)
                .putString("firmware.desc.url", base + "firmware/firmware-desc.xml")
                .putString("log.descriptor.url", base + "debug_descriptor/AlphaSystemLogsDefinitions.json")
                .commit();
        return server;
    }

    /** The app's main screen, as the splash screen starts it. */
    public static ZSINavigationActivity startNavigation() {
        // With a null intent, Robolectric builds a default intent for the activity.
        return open(ZSINavigationActivity.class, null);
    }

    /** Taps the item of the navigation drawer. */
    public static void pick(ZSINavigationActivity navigation, int item) {
        NavigationView drawer = navigation.findViewById(R.id.navigation_view);
        // Triggers the item's action as a tap would (flags 0); idle then runs what the action
        // posted to the main looper.
        drawer.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * The device's maintenance screen as the app opens it: the drawer's device list, then a tap on
     * the device's card.
     */
    public static <T extends Activity> T maintain(int serialNo, Class<T> type) {
        ZSINavigationActivity navigation = startNavigation();
        pick(navigation, R.id.list);
        RecyclerView list = navigation.findViewById(R.id.recycler_view);
        // The adapter is set from work posted back to the main looper, so the loop pumps it until
        // the adapter exists.
        waitFor(() -> list.getAdapter() != null);
        // Robolectric does not lay views out by itself; measuring and laying out at a fixed 1080
        // by 4000 pixels makes the RecyclerView create card views. Only cards that fit in that
        // height become children and can be found.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Every card whose device text equals the serial number is clicked; there is no early
        // exit. If no card matches, nothing is started and next fails.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.tvDevice)).getText().toString().equals(String.valueOf(serialNo))) {
                card.performClick();
            }
        }
        return next(navigation, type);
    }

    /** Opens the sheet of the maintenance screen's bottom navigation and presses its action, which must show. */
    public static void sheetAction(Activity maintenance, int navigationItem, int action) {
        ((BottomNavigationView) maintenance.findViewById(R.id.bottom_navigation)).setSelectedItemId(navigationItem);
        // Selecting the item shows its sheet as a dialog; idle lets it appear so it is the latest
        // dialog below.
        idle();
        View button = ShadowDialog.getLatestDialog().findViewById(action);
        // performClick would run the listener even on a hidden button, so visibility is asserted
        // first.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
    }

    /**
     * Opens the screen that the activity started last, with the intent it started it with; a
     * screen that finished itself on the way is destroyed, as the system does.
     */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent out of the shadow's queue, so a second call sees
        // the next start or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        for (ActivityController<?> controller : OPENED) {
            // Only the calling screen is destroyed here, and only if it called finish and is not
            // yet destroyed; close handles the rest.
            if (controller.get() == from && from.isFinishing() && !from.isDestroyed()) {
                // Pause, stop, destroy is the order the system uses when tearing down a finishing
                // activity.
                controller.pause().stop().destroy();
            }
        }
        return open(type, intent);
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, post-create, resume and becoming
        // visible. The controller is recorded so that close can destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        idle();
        return controller.get();
    }

    /** GalnezoService bound to the screens' controllers as the system binds it. */
    public static GalnezoService bindLinkService() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create runs; the service is not started.
        linkService = Robolectric.buildService(GalnezoService.class).create();
        // Every bindService call for this component gets this one binder from onBind, so all
        // screens share the same service instance. A later call replaces linkService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalnezoService.class), linkService.get().onBind(new Intent()));
        return linkService.get();
    }

    /**
     * The link box paired as the user pairs it and chosen in the settings, with the devices in its
     * radio range; the link service bound. Needs {@code @Config(shadows = LinkBox.Socket.class)}.
     */
    public static LinkBox pairLink(int... serials) {
        Application app = RuntimeEnvironment.getApplication();
        LinkBox box = new LinkBox("00:11:22:33:44:55", "ZS-Link 1234567");
        // Pairs the box with the application's Bluetooth state; the preference below selects it by
        // the number in its name.
        box.pair(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Link_Pref_Key", "1234567").commit();
        for (int serial : serials) {
            // Each serial is added to the box's radio range before the service is bound.
            box.add(serial);
        }
        bindLinkService();
        return box;
    }

    /** A GPS fix at the position, on an enabled provider. */
    public static void gpsAt(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled first, and the fix is then stored as the provider's last known
        // location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix is stamped with the current time rather than with time zero.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The screen's fragment of the type, or null. */
    public static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // The activity must be a FragmentActivity, or the cast throws. Only the manager's
        // top-level fragments are searched, and the first instance of the type wins.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The project list of the screen, once its loader has shown the one project it holds. */
    public static RecyclerView projectList(Activity activity) {
        // idle runs the loader's posted work first. The condition then also needs a view holder at
        // position 0, meaning the single row is bound and laid out, not merely that the adapter
        // counts one item.
        idle();
        RecyclerView list = activity.findViewById(ViewIds.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    /** The text of the screen's status line. */
    public static String status(Activity activity) {
        // Throws NullPointerException if the screen has no StatusFragment or its view has not been
        // created yet.
        return ((TextView) fragment(activity, StatusFragment.class).getView().findViewById(ViewIds.statusTextView)).getText().toString();
    }

    /** Lets the screen's map draw once, as the display does, so that its pixels map to positions. */
    public static MapView drawMap(Activity activity) {
        // The search starts at the window's decor view, so any map in the screen's view tree is
        // found.
        MapView map = (MapView) find(activity.getWindow().getDecorView(), MapView.class);
        // The bitmap takes the map's current size; Bitmap.createBitmap throws if the map has not
        // been laid out to a non-zero width and height.
        Bitmap frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            // The map is drawn again on every pass, because the frame buffer only gets a map
            // position once rendering on other threads has finished.
            map.draw(new Canvas(frame));
            return map.getModel().frameBufferModel.getMapPosition() != null;
        });
        return map;
    }

    /** The first view of the type in the tree. */
    public static View find(View root, Class<?> type) {
        // Depth-first in child order; the root itself is checked first, so searching from a
        // matching view returns that view.
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The headline of the tutorial dialog shown last, or null. */
    public static String headline() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest dialog has no headline view.
        TextView headline = dialog == null ? null : dialog.findViewById(ViewIds.tutorial_headline);
        return headline == null ? null : headline.getText().toString();
    }

    /** Presses the main button of the tutorial dialog shown last. */
    public static void confirm() {
        // Throws NullPointerException if no dialog has been shown or the latest one lacks the main
        // button.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.tour_btn_main).performClick();
        idle();
    }

    public static void idle() {
        // Runs the tasks on the main looper that are due at the current looper time; delayed tasks
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    public static void waitFor(BooleanSupplier condition) {
        // Default timeout of 10000 ms.
        waitFor(condition, 10000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time, since the work being waited for runs on real threads.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The looper is pumped before each check, so results that other threads posted back
            // are applied before the condition is read. The condition is checked at least once
            // even with a zero timeout.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the deadline has passed; otherwise it sleeps 20
            // ms so the other threads can progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A new process for the next (lazily created) application: its own start configures the log. */
    public static void newProcess() {
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
        // Stopping the logback context first releases its appenders; resetting LoggerFactory by
        // reflection makes the next logger lookup initialize the logging system again.
        ReflectionHelpers.callStaticMethod(LoggerFactory.class, "reset");
        // Clearing this flag lets the Android context setup in logback's configuration run again
        // for the new application.
        ReflectionHelpers.setStaticField(InterpretationContext.class, "androidContextInitDone", false);
    }

    /** Pipes a-b, a-c and c-b (a-b first), a fork between a and b. */
    public static List<PipeSegment2<Date>> forkedPipes(Project2<Date> project) {
        // getBucketStats supplies the pipe DAO used to create and store the nodes and segments.
        PipeDao<Date> pipes = SelectionManager.getInstance().getBucketStats();
        // a and b share latitude 52.0000 and lie 0.0010 degrees of longitude apart. c, at 52.0005
        // and 5.0005, sits midway in longitude but 0.0005 north, off the a-b line, so a-c-b is a
        // second route between a and b.
        Node2 a = pipes.createPipeNode(project, new GeoCoord(52.0000, 5.0000), null);
        Node2 b = pipes.createPipeNode(project, new GeoCoord(52.0000, 5.0010), null);
        Node2 c = pipes.createPipeNode(project, new GeoCoord(52.0005, 5.0005), null);
        // The nodes are saved before any segment referring to them is built.
        pipes.savePipeNodes(Arrays.asList(a, b, c));
        List<PipeSegment2<Date>> segments = new ArrayList<>();
        // The order a-b, a-c, c-b fixes both the order of the returned list and the order in which
        // segments are saved.
        for (Node2[] ends : new Node2[][] {{a, b}, {a, c}, {c, b}}) {
            segments.add(pipes.buildPipeSegment(project, null, ends[0], ends[1], null));
        }
        pipes.savePipeSegments(segments);
        return segments;
    }

    /** A stored sound signal of the logger, with its measurement at the given time. */
    public static SoundSignal soundSignal(DatabaseHelper db, NodeDeployment<Date, Date> logger, Date at, Double leakScore) {
        Measurement measurement = new Measurement();
        measurement.setDeployment(logger);
        // Start, stop and read time all equal the given instant, so the measurement has zero
        // length. The leak score may be null.
        measurement.setMeasStartTime(at);
        measurement.setMeasStopTime(at);
        measurement.setReadTime(at);
        measurement.setLeakScore(leakScore);
        // The measurement is stored first so the signal refers to a stored measurement.
        db.getMeasurementDao().create(measurement);
        SoundSignal signal = new SoundSignal();
        signal.setMeasurement(measurement);
        signal.setMeasStartTime(at);
        db.getSoundSignalDao().create(signal);
        return signal;
    }

    /** The numbers of the loggers in an uploaded project file. */
    public static List<Integer> uploadedLoggers(File chunkFile) throws Exception {
        // try-with-resources closes the file even if reading fails.
        try (InputStream in = new FileInputStream(chunkFile)) {
            // readChunks is called with a null second argument; only LoggerInfo chunks are kept,
            // in file order with duplicates kept, and all other chunk types are ignored.
            return ChunkRegistry.newReader(DateAdapter.INSTANCE).readChunks(in, null).stream().filter(LoggerInfo.class::isInstance)
                    .map(chunk -> ((LoggerInfo<?, ?>) chunk).loggerNumber).collect(Collectors.toList());
        }
    }

    /** FileProvider keeps the paths of the first app that shared a file; this test's app has others. */
    public static void forgetSharedPaths() throws ReflectiveOperationException {
        // Reflection on FileProvider's private static cache, which is keyed across applications.
        // Clearing it makes the next lookup rebuild the paths from the current app.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Ends the opened screens and the service, then drops the application. */
    public static void close() {
        // Screens that next already destroyed are skipped; all others go through pause, stop,
        // destroy.
        for (ActivityController<?> controller : OPENED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Emptied so the next test starts with no recorded screens.
        OPENED.clear();
        if (linkService != null) {
            // Destroys the service created by bindLinkService, then forgets it.
            linkService.destroy();
            linkService = null;
        }
        // Undoes the property that mailbox set, so a later test does not reach a stopped server's
        // port.
        System.clearProperty("mail.pop3.port");
        // Runs last, after the screens and the service that may still use the database are gone.
        dropApplication();
    }

    /**
     * The crash handler ZSIApplication installs and the database the app opens outlive the test's
     * application, so they go with it: each test gets a fresh database.
     */
    public static void dropApplication() {
        // Removes the process-wide default handler so it does not outlive this test's application.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (DatabaseManager.getInstance() != null) {
            // The database is closed while the manager can still be reached; once the field below
            // is cleared, the open handle could no longer be closed.
            DatabaseManager.getInstance().getDb().close();
        }
        // Clearing both singleton fields makes the next getInstance build fresh managers for the
        // next application.
        ReflectionHelpers.setStaticField(SelectionManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
    }
}

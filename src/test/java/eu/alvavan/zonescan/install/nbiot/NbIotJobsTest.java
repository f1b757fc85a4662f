/*
 * Runs three NB-IoT jobs end to end under Robolectric: setup opened from the drawer, logger
 * maintenance followed by sleep mode, and a firmware transfer. plugInLogger builds a project with
 * gateway settings, plugs in the logger, starts UsbService and waits for its ready broadcast
 * before attaching the logger to the service's connection. Each test then reaches its screen
 * through the main screen's drawer and presses dialog buttons found by headline. It checks what
 * the logger answers and what the server stored. Every activity opened through open is kept in one
 * shared list, so unplugLogger can tear them all down before unplugging the logger and stopping
 * the server.
 */
package eu.alvavan.zonescan.install.nbiot;

import static eu.alvavan.zonescan.install.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.common.protocol.FrameCrc;
import app.device.ScanModel;
import app.map.ui.BaseMapFragment;
import app.model.store.Records;
import app.operating.OperatingType;
import app.protocol.CredentialsCommand;
import app.protocol.DeviceStatus;
import app.protocol.Message2;
import app.protocol.ServerConfig;
import app.protocol.SettingsCommand;
import app.resources2.ViewIds;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.node.NodeDeployment;
import app.util.AppUtils;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.Screens;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.device.maintenance.DeviceDetailsFragment;
import eu.alvavan.zonescan.install.device.maintenance.DeviceLogFragment;
import eu.alvavan.zonescan.install.device.status.DeviceDetails;
import eu.alvavan.zonescan.install.nbiot.communication.UsbService;
import eu.alvavan.zonescan.install.nbiot.firmware.NBIoTFirmwareActivity;
import eu.alvavan.zonescan.install.nbiot.ui.NBIoTLoggerMaintenanceActivity;
import eu.alvavan.zonescan.install.nbiot.ui.NBIoTSetupActivity;

import host.cloud.CloudServer;
import host.nbiot.NbIotLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The NB-IoT jobs from their screens, through the app's fragments and UsbService, against the
 * NB-IoT logger stand-in on Robolectric's USB port. The screens' timers run on real time, so the
 * tests wait for what the screens show while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NbIotJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The number 512345678 reappears in the setup test's deployment lookup and upload check, so
     * changing it here means changing those assertions too.
     */
    private final NbIotLogger logger = new NbIotLogger(512345678, 2, 3, 1);
    /**
     * A CopyOnWriteArrayList, because timer and USB threads add to it while the test thread reads
     * it in unplugLogger.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * Filled only by open, so every screen a test builds is paused, stopped and destroyed after
     * the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<UsbService> service;
    private CloudServer server;
    private Project2<Date> project;

    /**
     * An NB-IoT project with its gateway settings; the logger plugged in, the USB service started
     * as the system starts it, the user's permission granted.
     */
    @Before
    public void plugInLogger() throws Exception {
        // ZSIApplication's crash handler ends the process; here a crash on a timer or USB thread
        // fails the test. Mapsforge's drawing thread may race Robolectric's canvas while a map
        // view is set up (the map layer's, not these jobs).
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            // Crashes on the thread named LayerManager are printed but never recorded, so they
            // cannot fail a test.
            if (!thread.getName().equals("LayerManager")) {
                crashes.add(e);
            }
        });
        // The server serves files from a fresh temporary root; the tests write the log descriptor
        // there and read uploads back from it through getRoot.
        server = new CloudServer(Files.createTempDirectory("cloud").toFile());
        // Points the log descriptor, firmware description and map tiles at the local server, so no
        // screen fetches from outside the test.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("log.descriptor.url", server.getBaseUrl() + "debug_descriptor/AlphaSystemLogsDefinitions.json")
                .putString("firmware.desc.url", server.getBaseUrl() + "firmware/firmware-desc.xml")
                .putString(BaseMapFragment.TILE_SERVER_PREF, server.getBaseUrl())
                .apply();
        SelectionManager selection = SelectionManager.getInstance();
        // Created as an NBIOT project and then selected by name, together with its area, so the
        // screens work on it.
        project = selection.getMeasStore().createProject("Harbour", OperatingType.NBIOT);
        selection.getDayStats().createArea(project.getId(), "North");
        selection.setProject("Harbour");
        selection.setArea("North");
        Records settings = selection.getMeasStore().getProjectSettings(project.getId());
        // These values are what the setup test expects the logger to receive: address, port and
        // APN in the server config, user and password in the credentials, and the contact time
        // offset of 60 as the time-zone offset.
        settings.put("settings_gateway_address", "gw.example");
        settings.put("settings_gateway_port", "5683");
        settings.put("settings_gateway_apn", "iot.apn");
        settings.put("settings_nw_username", "nbuser");
        settings.put("settings_nw_password", "secret");
        settings.put("settings_nw_contact_time_offset", "60");
        settings.put("settings_nw_contact_time", "5");
        selection.getMeasStore().putRecords(project.getId(), settings);

        // The GPS provider must be enabled so that the location simulated in the setup test
        // reaches the setup screen.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        logger.plugIn(app);
        service = Robolectric.buildService(UsbService.class).create();
        // Binding to UsbService from any screen then yields this one service's binder, so the
        // screens share the connection the logger is attached to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class), service.get().onBind(null));
        AtomicBoolean portOpen = new AtomicBoolean();
        // Registered before the permission is granted, so the ready broadcast that follows cannot
        // be missed.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                portOpen.set(true);
            }
        }, new IntentFilter("com.felhr.connectivityservices.USB_READY"));
        logger.grantPermission(app);
        // The logger can only be attached to the service's connection once the port is open, which
        // is why this wait comes first.
        waitFor("USB port open", portOpen::get);
        logger.attach(NbIotLogger.connectionOf(service.get()));
    }

    @After
    public void unplugLogger() throws Exception {
        // Screens go first, so their timers and bindings end while the logger is still plugged in.
        screens.forEach(screen -> screen.pause().stop().destroy());
        logger.unplug(app);
        // Lets broadcasts and handler messages queued by the unplug run before the service is
        // destroyed.
        idle();
        service.destroy();
        server.stop();
        Screens.dropApplication();
        // Checked only after all cleanup, so a background crash still fails the test without
        // leaving the service or server running; the first crash becomes the cause.
        if (!crashes.isEmpty()) {
            throw new AssertionError("crash on a background thread", crashes.get(0));
        }
    }

    /** Runs the main looper until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds of real time.
        long end = System.currentTimeMillis() + 30000;
        // Running the looper once before the first check counts work already posted, so a
        // condition that is already met returns without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            // The short real sleep lets the screens' real-time timers and the USB threads move on
            // between looper runs.
            Thread.sleep(5);
            idle();
        }
    }

    /** Presses a button of the dialog of that name once a screen shows it. */
    private void press(String dialog, int button) throws InterruptedException {
        // The headline resource is the dialog name plus "_headline"; for example,
        // "nbiot_sleep_mode" looks up nbiot_sleep_mode_headline. A missing name gives identifier
        // 0, and getString then throws.
        String headline = app.getString(app.getResources().getIdentifier(dialog + "_headline", "string", app.getPackageName()));
        waitFor(dialog, () -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            // The dialog must be showing and its headline must match, so an earlier dialog that is
            // still the latest one is never pressed by mistake.
            return shown != null && shown.isShowing()
                    && headline.contentEquals(((TextView) shown.findViewById(ViewIds.tutorial_headline)).getText());
        });
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Runs the work posted by the click before the caller goes on.
        idle();
    }

    /** The main screen, as the app starts it. */
    private ZSINavigationActivity openMainScreen() {
        return open(ZSINavigationActivity.class, null);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and becoming visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The screen that the drawer item of the main screen opens. */
    private <T extends Activity> T openFromDrawer(int item, Class<T> screen) {
        ZSINavigationActivity navigation = openMainScreen();
        navigation.selectNavigationItem(item);
        // Checks that the drawer item started the expected class, then builds the screen from that
        // very intent so its extras carry over.
        Intent started = shadowOf(navigation).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return open(screen, started);
    }

    /** The values on the detail pages of the maintenance screen. */
    private static List<String> detailsShown(FragmentActivity screen) {
        List<String> values = new ArrayList<>();
        for (Fragment details : screen.getSupportFragmentManager().getFragments()) {
            if (details instanceof DeviceDetailsFragment) {
                for (Fragment page : details.getChildFragmentManager().getFragments()) {
                    // Pages whose view is not yet created give a null adapter and contribute
                    // nothing; each row is a map whose "data" entry is the value shown.
                    ListAdapter rows = page.getView() == null ? null : ((ListView) page.getView().findViewById(ViewIds.lvDeviceInfo)).getAdapter();
                    for (int n = 0; rows != null && n < rows.getCount(); n++) {
                        values.add(String.valueOf(((Map<?, ?>) rows.getItem(n)).get("data")));
                    }
                }
            }
        }
        return values;
    }

    /** The texts of the log entries the screen lists. */
    private static List<String> logShown(FragmentActivity screen) {
        List<String> texts = new ArrayList<>();
        for (Fragment log : screen.getSupportFragmentManager().getFragments()) {
            if (log instanceof DeviceLogFragment && log.getView() != null) {
                ListAdapter entries = ((ListView) log.getView().findViewById(R.id.lvDeviceLog)).getAdapter();
                for (int n = 0; n < entries.getCount(); n++) {
                    // Each entry's text is read through getAddress of DeviceDetails.
                    texts.add(((DeviceDetails) entries.getItem(n)).getAddress());
                }
            }
        }
        return texts;
    }

    @Test
    public void setupFromTheDrawerWritesTimeNetworkAndCredentialsThenTheLoggerIsDeployedAndUploaded() throws Exception {
        NBIoTSetupActivity setup = openFromDrawer(R.id.nbiot_install, NBIoTSetupActivity.class);

        // The first dialog offers the project's network settings; the main button accepts them,
        // and the second press acknowledges the end of setup.
        press("sync_nw_settings_found", ViewIds.tour_btn_main);
        press("nbiot_setup_finished", ViewIds.tour_btn_main);

        long now = System.currentTimeMillis();
        // The logger's local time is compared in seconds with UTC milliseconds plus the zone
        // offset; with an offset of 3600000 ms, 3600 seconds are added. Two seconds of drift are
        // allowed.
        assertTrue(Math.abs((now + TimeZone.getDefault().getOffset(now)) / 1000 - logger.localTime()) <= 2);
        // The logger's stored answers are parsed back through the same command classes the app
        // writes, so each value is checked as the logger holds it.
        ServerConfig config = new ServerConfig(new Message2(0xE8, logger.answer(0x68), 124));
        assertEquals("gw.example", config.serverAddress1);
        assertEquals("5683", config.serverPort1);
        assertEquals("iot.apn", config.pdpContext);
        CredentialsCommand credentials = new CredentialsCommand(new Message2(0xC8, logger.answer(0x48), 124));
        assertEquals("nbuser", credentials.user);
        assertEquals("secret", credentials.password);
        // The expected 60 comes from settings_nw_contact_time_offset in the project settings.
        assertEquals(60, new SettingsCommand(new Message2(0xFB, logger.answer(0x7b), 50)).tzOffset);

        // deployed where the phone is
        waitFor("deploy panel", () -> setup.findViewById(R.id.bDeployDevice) != null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.1);
        fix.setLongitude(5.1);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        // the map drawn at the phone's position, so that its pixels map to positions
        MapView map = setup.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BaseMapFragment).map(f -> ((BaseMapFragment) f).getMapView()).findFirst().get();
        Bitmap screen = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        // The loop draws on every poll and checks the frame buffer's position, so it ends only
        // once a frame has been produced at exactly 52.1, 5.1.
        waitFor("map drawn at the fix", () -> {
            map.draw(new Canvas(screen));
            MapPosition shown = map.getModel().frameBufferModel.getMapPosition();
            return shown != null && shown.latLong.equals(new LatLong(52.1, 5.1));
        });
        setup.findViewById(R.id.bDeployDevice).performClick();
        idle();
        // The deployment is looked up by project id and logger serial, and its coordinates must
        // match the fix to within 1e-6.
        NodeDeployment deployment = SelectionManager.getInstance().getTimelineStats()
                .findCurrentDeploymentForProjectAndSerialNo(project.getId(), 512345678);
        assertEquals(52.1, deployment.getCoord().getLat(), 1e-6);
        assertEquals(5.1, deployment.getCoord().getLon(), 1e-6);

        // the upload offered and taken: the project goes to the cloud, then the main screen opens
        server.addUser("anna", "pw-hash");
        server.addProject(7, "Harbour", "NBIOT", "harbour@example.org", "UTC", "anna");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.address", server.getBaseUrl())
                .putString("server.user", "anna").putString("server.password", "pw-hash").apply();
        // The finished item is what offers the upload dialog.
        shadowOf(setup).clickMenuItem(R.id.ibFinished);
        press("nbiot_device_upload", ViewIds.tour_btn_main);
        waitFor("main screen after the upload", () -> {
            // getNextStartedActivity removes each intent it returns, so every poll looks at the
            // next started screen until the main screen appears.
            Intent next = shadowOf(setup).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(ZSINavigationActivity.class.getName());
        });
        String[] uploaded = new File(server.getRoot(), "projects/7/upload").list();
        // Exactly one upload file is expected, named after the project.
        assertEquals(1, uploaded.length);
        assertTrue(uploaded[0], uploaded[0].startsWith("Harbour_"));
        // The first logger read from the uploaded file must be the plugged-in one.
        assertEquals(512345678, Screens.uploadedLoggers(new File(server.getRoot(), "projects/7/upload/" + uploaded[0])).get(0).intValue());
    }

    @Test
    public void maintenanceFromTheDrawerShowsStateConfigAndLogThenSleepModeIsSent() throws Exception {
        // a logger set up earlier; the log descriptor on the server
        ServerConfig config = new ServerConfig();
        config.serverAddress1 = "gw.example";
        config.serverPort1 = "5683";
        config.pdpContext = "iot.apn";
        CredentialsCommand credentials = new CredentialsCommand();
        credentials.user = "nbuser";
        credentials.password = "secret";
        SettingsCommand settings = new SettingsCommand();
        settings.tzOffset = 60;
        settings.minuteOfDay = 605;
        // Each write is fed to the logger as a received message, so it holds this configuration as
        // if an earlier setup had written it.
        for (Message2 write : new Message2[] {config.toMessage(), credentials.toMessage(), settings.toMessage()}) {
            logger.received(write.type, write.payload);
        }
        File descriptor = new File(server.getRoot(), "debug_descriptor/AlphaSystemLogsDefinitions.json");
        descriptor.getParentFile().mkdirs();
        // The descriptor maps logged numbers 103 and 124 to texts; the log tab shows those texts,
        // which the assertions below match.
        Files.write(descriptor.toPath(), ("{\"ModuleNames\":[{\"ModuleNo\":1,\"Name\":\"Main\"}],\"MessageDescriptions\":["
                + "{\"LogNum\":103,\"MsgTxt\":\"Gateway settings written\"},{\"LogNum\":124,\"MsgTxt\":\"Contact settings written\"}]}")
                .getBytes(StandardCharsets.UTF_8));

        NBIoTLoggerMaintenanceActivity maintenance = openFromDrawer(R.id.nbiot_logger_maintenance, NBIoTLoggerMaintenanceActivity.class);
        // The state page shows six values: the task, the status with its remaining time, and four
        // error fields.
        waitFor("state", () -> detailsShown(maintenance).size() == 6);
        List<String> state = detailsShown(maintenance);
        assertEquals("TASK_NONE", state.get(0));
        assertTrue(state.get(1), state.get(1).startsWith("STAT_WAITING_NEXT_TASK in "));
        assertEquals(Collections.nCopies(4, "ERR_NONE"), state.subList(2, 6));

        BottomNavigationView tabs = maintenance.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.action_nbiot_logger_config);
        // The config page shows seven values, in this order: address, port, APN, time offset,
        // minute of day, user, password.
        waitFor("config", () -> detailsShown(maintenance).size() == 7);
        assertEquals(Arrays.asList("gw.example", "5683", "iot.apn", "60", "605", "nbuser", "secret"), detailsShown(maintenance));

        tabs.setSelectedItemId(R.id.action_nbiot_logger_log);
        waitFor("log", () -> !logShown(maintenance).isEmpty());
        List<String> log = logShown(maintenance);
        assertTrue(log.toString(), log.get(0).startsWith("Gateway settings written"));
        // Only the first and third entries are checked; the second is left out.
        assertTrue(log.toString(), log.get(2).startsWith("Contact settings written"));

        // Sleep mode is reached from a fresh main screen's drawer, not from the maintenance
        // screen.
        ZSINavigationActivity navigation = openMainScreen();
        navigation.selectNavigationItem(R.id.nbiot_logger_sleep_mode);
        press("nbiot_sleep_mode", ViewIds.tour_btn_main);
        assertTrue(logger.isSleeping());
    }

    @Test
    public void firmwareFileMadeHereIsTransferredToTheEndAndTheLoggerReportsTheNewVersion() throws Exception {
        // an image of version 3.1.07 in the firmware folder of NB-IoT loggers
        byte[] image = new byte[1111];
        // A fixed seed makes the image the same on every run; the first two bytes carry the
        // version named above.
        new Random(7).nextBytes(image);
        image[0] = 31;
        image[1] = 7;
        // The last two bytes hold the FrameCrc of the first 1109 bytes, so the logger can check
        // the whole image.
        byte[] crc = FrameCrc.compute(Arrays.copyOf(image, image.length - 2));
        System.arraycopy(crc, 0, image, image.length - 2, 2);
        // The folder path is built from the logger label and the NB-IoT model code, the place the
        // firmware screen lists files from.
        File folder = new File(AppUtils.getDownloadDirectory(app), "examplecorp-offline-firmware/"
                + DeviceType.LOGGER.getLabel() + "/" + ScanModel.NBIOT.getCode());
        folder.mkdirs();
        Files.write(new File(folder, "nbiot_logger_v3.1.07.json").toPath(), image);

        NBIoTFirmwareActivity firmware = openFromDrawer(R.id.firmware, NBIoTFirmwareActivity.class);
        ListView files = firmware.findViewById(ViewIds.lvSelectData);
        // Exactly one file is expected in the list.
        waitFor("firmware list", () -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        files.getAdapter().getView(0, null, files).performClick();
        // The secondary button of the confirmation dialog starts the transfer.
        press("confirm_firmware_update", ViewIds.tour_btn_secondary);

        press("firmware_update_finished", ViewIds.tour_btn_main);
        // After the finished dialog, the logger's status reports the version from the image.
        assertEquals("3.1.07", new DeviceStatus(new Message2(0xAE, logger.answer(0x2e), 21)).getFirmwareVersion());
        List<String> rows = new ArrayList<>();
        for (int id : new int[] {R.id.tv_communication_1, R.id.tv_communication_2, R.id.tv_communication_3}) {
            rows.add(((TextView) firmware.findViewById(id)).getText().toString());
        }
        // The three rows show the version before the transfer, the file used and the version after
        // it.
        assertEquals(Arrays.asList(app.getString(R.string.Current_firmware) + " 2.3.01",
                app.getString(R.string.Update_file) + ": nbiot_logger_v3.1.07.json",
                app.getString(R.string.Updated_firmware) + " 3.1.07"), rows);
        // Once the transfer is done, the firmware screen starts the main screen.
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(firmware).getNextStartedActivity().getComponent().getClassName());

        // an empty image is refused by the logger, and the transfer row shows the failure
        Files.write(new File(folder, "nbiot_logger_v3.1.07.json").toPath(), new byte[0]);
        NBIoTFirmwareActivity again = openFromDrawer(R.id.firmware, NBIoTFirmwareActivity.class);
        ListView emptyFile = again.findViewById(ViewIds.lvSelectData);
        waitFor("firmware list", () -> emptyFile.getAdapter() != null && emptyFile.getAdapter().getCount() == 1);
        emptyFile.getAdapter().getView(0, null, emptyFile).performClick();
        press("confirm_firmware_update", ViewIds.tour_btn_secondary);
        // The check icon becomes visible when the transfer step ends; its progress bar must be
        // gone and its image must be the error drawable.
        waitFor("transfer failure shown", () -> again.findViewById(R.id.check_communication_2).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.pb_communication_2).getVisibility());
        assertEquals(R.drawable.status_error, shadowOf(((ImageView) again.findViewById(R.id.check_communication_2)).getDrawable()).getCreatedFromResId());
        // The version stays at the one from the first transfer, because the empty image never
        // replaced it.
        assertEquals("3.1.07", new DeviceStatus(new Message2(0xAE, logger.answer(0x2e), 21)).getFirmwareVersion());
    }
}

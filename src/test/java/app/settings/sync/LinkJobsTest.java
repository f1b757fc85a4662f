/*
 * Drives the screens' link jobs end to end under Robolectric. Each test pairs a simulated link
 * box, sets up its nodes, builds a controller around a recording proxy listener, starts a job and
 * then waits for matching callbacks. The proxy appends every callback to the shared events list.
 * await scans that list from the index seen and moves seen past each match, so within a test the
 * waits must follow the order in which the callbacks arrive. After a job, tests read the box's
 * node fields to check what the controller wrote to the device.
 */
package app.settings.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.device.AlphaModel;
import app.galnezo.CommSettings;
import app.galnezo.ConnState;
import app.galnezo.ConnectionStateEvent;
import app.galnezo.ConnectionTest;
import app.galnezo.ConnectionTestEvent;
import app.galnezo.LogItemList;
import app.galnezo.LogTimeTable;
import app.galnezo.LoggerInfo;
import app.galnezo.SatelliteStatus;
import app.geo.model.GeoCoord;
import app.operating.OperatingType;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sound2.AudioEncoding;
import eu.alvavan.common.android.io.bluetooth.GalnezoService;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;

import eu.alvavan.zonescan.install.Screens;
import host.link.LinkBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The link jobs through the controllers the screens use (ContactController, SyncController),
 * GalnezoService, the protocol classes and BluetoothConnection, against the link-box stand-in
 * paired in Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = LinkBox.Socket.class)
public class LinkJobsTest {
    /**
     * Node numbers the box answers for once a test adds them; 4719999, used at the end of
     * alphaOperations, is never added, so a job addressed to it goes unanswered.
     */
    private static final int LOGGER = 4711001;
    private static final int REPEATER = 4712001;
    private static final int ALPHA = 4713001;
    /**
     * Regex handed to every job to pick the link; it matches any name containing 1234567, the
     * value connectsToReadyAndReportsLinkOffOrUnpaired also writes back as the link preference.
     */
    private static final String PATTERN = ".*1234567.*";
    /**
     * One day in milliseconds: 24 × 3,600,000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private LinkBox box;
    /**
     * Each entry is {method name, arguments...}; the copy-on-write list lets await index into it
     * while callbacks are appended, without ConcurrentModificationException.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Index of the first event await has not yet consumed; it starts at zero for every test
     * because JUnit builds a new instance per test.
     */
    private int seen;

    /**
     * Pairs a fresh box before each test, so tests add and configure nodes on it before a
     * controller starts.
     */
    @Before
    public void pairLinkAndBindService() {
        box = Screens.pairLink();
    }

    @After
    public void destroyService() {
        Screens.close();
    }

    /**
     * Covers a connection that ends READY with the box clock set, a reconnect after another
     * device's ACL broadcast, a link preference the box does not match, and a box that is switched
     * off.
     */
    @Test
    public void connectsToReadyAndReportsLinkOffOrUnpaired() {
        ContactController controller = new ContactController(ConnectionType.CONNECT_GALNEZO, app, listener(ContactListener.class));
        controller.startDeviceService();
        awaitLink(ConnState.READY);
        assertTrue(box.clockSet);
        assertTrue(Math.abs(box.clockOffset) < 5);
        assertEquals("2.4", controller.getService().getVersionString());

        // the next screen reaches the link again after this one let it go, with a headset connected
        controller.disconnectGalnezo();
        // An ACL connection from a different device, as a headset would cause; idling the main
        // looper delivers it to receivers before the reconnect.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01")));
        shadowOf(Looper.getMainLooper()).idle();
        controller.connectGalnezo();
        awaitLink(ConnState.READY);

        controller.disconnectGalnezo();
        // A link number no paired box answers to, so the connection ends in GALNEZO_NOT_PAIRED
        // rather than READY.
        setLinkPref("7654321");
        controller.connectGalnezo();
        awaitLink(ConnState.GALNEZO_NOT_PAIRED);

        // The preference matches again, but with the box unpowered the search fails with
        // GALNEZO_NOT_FOUND.
        setLinkPref("1234567");
        box.powered = false;
        controller.connectGalnezo();
        awaitLink(ConnState.GALNEZO_NOT_FOUND);
    }

    @Test
    public void pollsLoggerAndRepeaterStateAndReadsAlphaState() {
        box.add(LOGGER).battery = 3.3;
        box.add(REPEATER).reachable = false;
        box.add(ALPHA).battery = 4.8;
        ContactController controller = new ContactController(ConnectionType.CONTACT_LOGGER, app, listener(ContactListener.class));
        controller.setLoggerNo(LOGGER);
        controller.startDeviceService();

        // Index 1 is the first callback argument; index 0 is the method name.
        LoggerInfo info = (LoggerInfo) await("onLoggerState", a -> true)[1];
        assertEquals(LOGGER, info.loggerNumber);
        assertEquals(3.3, info.ratio, 0.01);
        assertEquals(53, info.channelCount);
        // Waiting for a report carrying 3.1 proves the state is polled repeatedly, not read only
        // once.
        box.nodes.get(LOGGER).battery = 3.1;
        await("onLoggerState", a -> Math.abs(((LoggerInfo) a[1]).ratio - 3.1) < 0.01);
        controller.stopLoggerState();

        controller.startLoggerState(REPEATER, PATTERN);
        // An unreachable repeater reports status 8, whose text is checked.
        assertEquals("Logger not found", await("onLoggerState", a -> ((LoggerInfo) a[1]).status == 8)[1].toString());
        controller.stopLoggerState();

        controller.startAlphaState(ALPHA, AlphaModel.AL820_GSM, PATTERN);
        app.galnezo.AlphaState state = (app.galnezo.AlphaState) await("onAlphaState", a -> true)[1];
        assertEquals(ALPHA, state.getAlphaNumber());
        assertEquals(5301, state.getVersion());
        assertEquals(4.8, state.getBatteryVoltage(), 0.01);
    }

    /**
     * The job addresses REPEATER as its logger and LOGGER as the remote; the node's rssi and
     * antenna come back as the remote RSSI and quality, with up to 30 s allowed for RESULT.
     */
    @Test
    public void connectionTestReportsRssiAndAntenna() {
        box.add(REPEATER);
        LinkBox.Node logger = box.add(LOGGER);
        logger.rssi = -63;
        logger.antenna = 2;
        ContactController controller = new ContactController(ConnectionType.CONNECTION_TEST, app, listener(ContactListener.class));
        controller.setLoggerNo(REPEATER);
        controller.setRemoteSerial(LOGGER);
        controller.setMasterAntenna(1);
        controller.startDeviceService();

        await("onConnectionTest", a -> test(a).getState() == ConnectionTest.TestState.WAITING);
        ConnectionTest test = test(await("onConnectionTest", a -> test(a).getState() == ConnectionTest.TestState.RESULT, 30));
        assertEquals(-63, test.getRemoteRssi());
        assertEquals(2, test.getQuality());
        controller.stopConnectionTest();
        await("onConnectionTest", a -> test(a).getState() == ConnectionTest.TestState.STOP);
    }

    /**
     * Runs each alpha job on one connection in turn: settings round trip, mail, installation mode,
     * antenna search, log, modem table and GPS, then a job to an absent node.
     */
    @Test
    public void alphaOperations() {
        LinkBox.Node alpha = box.add(ALPHA);
        for (int i = 1; i <= 4; i++) {
            // Four log entries; the fourth (i = 4) has log number 104 and value 40, as checked at
            // item 3 below.
            alpha.log(3, 2, 100 + i, i * 10, 0);
        }
        alpha.modemTable[0] = 1;
        // 522 is split low byte first across bytes 2 and 3 (10, then 2); 522 minutes is 8 h 42,
        // which the table formats as 08:42 after entry number 01.
        alpha.modemTable[2] = 522 & 0xff;
        alpha.modemTable[3] = 522 >> 8;
        alpha.latitude = 52.37;
        alpha.longitude = 4.89;
        alpha.satelliteSnr = new int[] {38, 41};
        ContactController controller = connect();

        CommSettings written = new CommSettings(ALPHA, AlphaModel.AL820_GSM);
        written.setApn("1234", 8, "m2m.example", "user", "secret");
        written.setSmtp("smtp.example", 587, true, "mailer", "pw", "alpha@example", "ops@example");
        written.setPop3("pop.example", 110, "mailer", "pw");
        written.setTimezoneOffset(60);
        controller.startSettingsTransfer(written, PATTERN);
        await("onSettingsTransferred", a -> true);
        controller.startSettingsReception(ALPHA, AlphaModel.AL820_GSM, PATTERN);
        CommSettings read = (CommSettings) await("onSettingsReceived", a -> true)[1];
        assertEquals(Arrays.asList("m2m.example", "1234", 8, "smtp.example", 587, "pop.example", 60),
                Arrays.asList(read.getApn(), read.getPin(), read.getGsmBand(), read.getSmtpServer(), read.getSmtpPort(),
                        read.getPop3Server(), read.getTimezoneOffset()));

        controller.sendTestEmail(ALPHA, PATTERN);
        await("onTestEmailSent", a -> true);
        // 600 is checked below as installModeUntil lying more than 590,000 ms ahead, i.e. 600 s
        // less 10 s of slack.
        controller.startInstallationMode(ALPHA, 600, PATTERN);
        await("onAlphaInstallationMode", a -> true);
        controller.startAntennaSearch(ALPHA, PATTERN);
        await("onAntennaSearchStarted", a -> true);
        assertEquals(Arrays.asList(1, 1, true), Arrays.asList(alpha.testMails, alpha.antennaSearches,
                alpha.installModeUntil > System.currentTimeMillis() + 590000));

        controller.startLogFileTransfer(ALPHA, AlphaModel.AL820_GSM, PATTERN);
        LogItemList log = (LogItemList) await("onLogFileReceived", a -> true)[1];
        assertEquals(4, log.getCount());
        assertEquals(Arrays.asList(104, 40), Arrays.asList(log.getItem(3).getLogNum(), log.getItem(3).getValue0()));

        controller.readModemInit(ALPHA, PATTERN);
        assertEquals("01. 08:42 00 00 00 00", ((LogTimeTable) await("onModemInit", a -> true)[1]).formatEntry(0));

        controller.startGps(ALPHA, PATTERN);
        await("onGpsState", a -> gps(a).getState() == SatelliteStatus.PowerState.SWITCHING_ON);
        controller.sendGpsStateRequest(ALPHA, PATTERN);
        // A position report carries no power state, so a null state picks it out from the
        // switching reports.
        SatelliteStatus gps = gps(await("onGpsState", a -> gps(a).getState() == null));
        assertEquals(Arrays.asList(52.37, 4.89, 41), Arrays.asList(gps.getLatitude(), gps.getLongitude(), gps.getSnr(1)));
        controller.stopGps(ALPHA, PATTERN);
        await("onGpsState", a -> gps(a).getState() == SatelliteStatus.PowerState.OFF);
        assertFalse(alpha.gpsOn);

        // No node answers this number, so the controller reports the alpha as not reached.
        controller.sendTestEmail(4719999, PATTERN);
        await("onAlphaNotReached", a -> true);
    }

    /**
     * Syncs one logger deployed three days ago and checks that its two days of levels, histograms
     * and signal land in the database, and that project settings are written back to the node.
     */
    @Test
    public void syncStoresHistogramsAndSignalInDatabase() {
        SelectionManager.init2(app);
        SelectionManager selection = SelectionManager.getInstance();
        Project2<Date> project = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        Area2 area = selection.getDayStats().createArea(project.getId(), "North");
        selection.setProject("Harbour");
        selection.storeProjectValue("sync.wakeup.duration", 0);
        long now = System.currentTimeMillis();
        int loggerId = selection.getSpanStats().getOrCreateLogger(LOGGER).getId();
        selection.getTimelineStats().deployLogger(loggerId, area.getId(), new GeoCoord(52.1, 5.1), new Date(now - 3 * DAY));
        LinkBox.Node logger = box.add(LOGGER);
        logger.addDay(37, 12.5).distribution[20] = 9;
        logger.addDay(35, 11.0).distribution[18] = 4;
        logger.signal = new int[1024];
        for (int i = 0; i < logger.signal.length; i++) {
            // Values 0..250 repeat, so byte 250 holds 250 and byte 251 wraps back to 0.
            logger.signal[i] = i % 251;
        }
        logger.signalTime = now - 2 * 3600000L;
        logger.format = 4;
        logger.noise = new int[] {0, 0, 0, 0, 0, 0};
        logger.windowStart = 600;

        SyncController sync = new SyncController(ConnectionType.NONE, app, listener(StatusListener.class));
        sync.bindGalnezoService();
        // Lets the service binding complete on the main looper before the sync starts.
        shadowOf(Looper.getMainLooper()).idle();
        sync.startSync(project.getId(), ConnectionType.LIST, new int[] {LOGGER}, PATTERN, false, false);
        await("onDeviceSelected", a -> (int) a[1] == LOGGER, 30);
        assertTrue(((Set<?>) await("onDevicesFound", a -> true)[1]).isEmpty());

        DatabaseHelper db = SelectionManager.getDatabaseManager().getDb();
        List<Integer> levels = new ArrayList<>();
        for (Measurement measurement : db.getMeasurementDao().queryForAll()) {
            levels.add(measurement.getLeakValue());
        }
        // Sorted so the check does not depend on the order rows come back in.
        levels.sort(null);
        assertEquals(Arrays.asList(35, 37), levels);
        assertEquals(2, db.getMeasurementHistogramDao().queryForAll().size());
        byte[] block = db.getSignalMeasBlockDao().queryForAll().get(0).getData();
        assertEquals(Arrays.asList(1024, (byte) 250, (byte) 0), Arrays.asList(block.length, block[250], block[251]));
        // the header's format 4 is 16-bit PCM
        assertEquals(AudioEncoding.PCM_16BIT, db.getSoundSignalDao().queryForAll().get(0).getSoundSignalType());
        // the sync wrote the project's noise and radio window settings to the logger
        assertEquals(Arrays.asList(3000, 1139), Arrays.asList(logger.noise[0] + 256 * logger.noise[1], logger.windowStart));
    }

    /**
     * Connects a link-only controller and returns it once the link is READY, for tests that then
     * run jobs on it.
     */
    private ContactController connect() {
        ContactController controller = new ContactController(ConnectionType.CONNECT_GALNEZO, app, listener(ContactListener.class));
        controller.startDeviceService();
        awaitLink(ConnState.READY);
        return controller;
    }

    private void setLinkPref(String link) {
        // commit writes synchronously, so the next connect already reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Link_Pref_Key", link).commit();
    }

    /** A listener that records each call as {method, arguments...}. */
    private <T> T listener(Class<T> type) {
        // Calls declared by Object are answered locally (identity equals and hashCode, the
        // interface's simple name as toString), so the proxy behaves correctly in sets and maps
        // and is not recorded.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            // A method with no parameters is invoked with null args.
            call.addAll(Arrays.asList(args == null ? new Object[0] : args));
            events.add(call.toArray());
            // Every recorded callback returns null.
            return null;
        }));
    }

    private Object[] await(String method, Predicate<Object[]> condition) {
        // Default wait of 20 seconds.
        return await(method, condition, 20);
    }

    /** Waits for the next call of the method that meets the condition, running the main looper. */
    private Object[] await(String method, Predicate<Object[]> condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Runs anything posted to the main thread, where callbacks queued through it are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = seen; i < events.size(); i++) {
                Object[] call = events.get(i);
                if (call[0].equals(method) && condition.test(call)) {
                    // Later waits start after this event, so earlier ones are never matched twice.
                    seen = i + 1;
                    return call;
                }
            }
            try {
                // Gives worker threads time to progress between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and falls through to the failure below.
                break;
            }
        }
        List<Object> calls = new ArrayList<>();
        for (Object[] call : events) {
            // Each event is shown by name and its last argument, to show how far the job got.
            calls.add(call[0] + (call.length > 1 ? " " + call[call.length - 1] : ""));
        }
        fail("no " + method + " after " + seen + " of " + calls);
        // Not reached, because fail throws.
        return null;
    }

    private void awaitLink(ConnState state) {
        // The link event is the second callback argument; connecting may take up to 30 s.
        await("onLinkStatus", a -> ((ConnectionStateEvent) a[2]).getState() == state, 30);
    }

    private static ConnectionTest test(Object[] call) {
        return ((ConnectionTestEvent) call[1]).getTest();
    }

    private static SatelliteStatus gps(Object[] call) {
        return (SatelliteStatus) call[1];
    }
}

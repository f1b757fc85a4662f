package eu.alvavan.zonescan.install;

import static eu.alvavan.zonescan.install.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.export.ChunkExporter;
import app.db.repo.dao.PipeDao;
import app.download.ImportTask;
import app.galnezo.LogItemList;
import app.geo.model.GeoCoord;
import app.log.parse.LogLevel;
import app.mail.fetch.StreamAttachmentSource;
import app.map.ui.BaseMapFragment;
import app.operating.OperatingType;
import app.pipe.Node2;
import app.pipe.PipeMaterial;
import app.pipe.PipeSegment2;
import app.pipe.config.PrefsUtil;
import app.protocol.Message2;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.node.NodeDeployment;

import datetime.DateAdapter;

import eu.alvavan.common.android.io.socket.SocketCommunicationService;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.common.android.ui.upload.AccountSettingsActivity;
import eu.alvavan.zonescan.install.device.maintenance.DeviceLogFragment;
import eu.alvavan.zonescan.install.device.status.DeviceDetails;

import host.cloud.CloudServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The background jobs through the manifest's application class: the local correlation socket
 * service as the main screen starts it, the log descriptor download and the log decoding it
 * serves, the file import by ImportTask.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SelectionManager selection;

    @Before
    public void openApp() {
        app = RuntimeEnvironment.getApplication();
        selection = SelectionManager.getInstance();
    }

    @After
    public void dropApplication() {
        Screens.dropApplication();
    }

    /**
     * The main screen starts the correlation service for the selected area; a client on its
     * socket gets the area's correlation with the pipe path between the two loggers and the pipes
     * around it.
     */
    @Test
    public void correlationServiceAnswersItsClientFromTheDatabase() throws Exception {
        Project2<Date> project = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        Area2 area = selection.getDayStats().createArea(project.getId(), "North");
        selection.setProject("Harbour");
        selection.setArea("North");
        // pipes a-b, a-c, c-b; loggers at a and b: the direct pipe is the best path
        PipeDao<Date> pipes = selection.getBucketStats();
        List<PipeSegment2<Date>> segments = Screens.forkedPipes(project);
        Node2 a = segments.get(0).getNode1();
        Node2 b = segments.get(0).getNode2();
        Date measured = new Date(System.currentTimeMillis() - 3600000L);
        NodeDeployment<Date, Date> la = selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(11).getId(), area.getId(), new GeoCoord(52.0001, 5.0000), measured);
        NodeDeployment<Date, Date> lb = selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(12).getId(), area.getId(), new GeoCoord(52.0001, 5.0010), measured);
        pipes.assignPipeNode(a, la);
        pipes.assignPipeNode(b, lb);
        DatabaseHelper db = SelectionManager.getDatabaseManager().getDb();
        Correlation correlation = new Correlation();
        correlation.setLoggerDeployment1(la);
        correlation.setLoggerDeployment2(lb);
        correlation.setSoundSignal1(Screens.soundSignal(db, la, measured, 55.0));
        correlation.setSoundSignal2(Screens.soundSignal(db, lb, measured, 55.0));
        correlation.setMeasStartTime(measured);
        correlation.setCoord(new GeoCoord(52.0000, 5.0004));
        correlation.setQuality(80);
        correlation.setDistA(27);
        db.getCorrelationDao().create(correlation);
        selection.setDate(measured);
        // the main screen's online map asks this machine, where nothing answers
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(BaseMapFragment.TILE_SERVER_PREF, "http://127.0.0.1:9/").commit();

        Robolectric.buildActivity(ZSINavigationActivity.class).setup();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SocketCommunicationService.class.getName(), start.getComponent().getClassName());
        ServiceController<SocketCommunicationService> service = Robolectric.buildService(SocketCommunicationService.class, start).create().startCommand(0, 1);
        JSONObject answer;
        try (Socket client = connect(8688)) {
            answer = readJson(client.getInputStream());
        } finally {
            service.withIntent(new Intent(start).setAction("service.action.stop")).startCommand(0, 2).destroy();
        }

        JSONObject found = answer.getJSONArray("correlations").getJSONObject(0);
        assertEquals(1, answer.getJSONArray("correlations").length());
        assertEquals("52.0, 5.0004", found.getString("correlationPosition"));
        assertEquals("Red", found.getString("correlationColor"));
        assertEquals(27.0, found.getDouble("correlationDist1"), 1e-9);
        assertEquals(11, found.getJSONObject("loggerDeployment1").getInt("serialno"));
        // leak score 55 lies between the yellow (40) and red (70) thresholds
        assertEquals("Yellow", found.getJSONObject("loggerDeployment1").getString("loggerColor"));
        // a logger on a pipe stands at its pipe node
        assertEquals("52.0, 5.001", found.getJSONObject("loggerDeployment2").getString("position"));
        assertEquals("" + segments.get(0).getId(), found.getString("pipesegments_ref_ids"));
        JSONArray around = answer.getJSONArray("pipesegments");
        assertEquals(3, around.length());
        assertEquals("52.0005, 5.0005", around.getJSONObject(1).getString("node_2"));
    }

    /**
     * The account settings screen's listener reads the correlation socket: it ends when the
     * service stops, and a closed screen lets go of its connection, so the service sees its client
     * leave.
     */
    @Test
    public void accountScreenListenerEndsWithTheServiceAndLetsGoOfItsConnection() throws Exception {
        Project2<Date> project = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        selection.getDayStats().createArea(project.getId(), "North");
        selection.setProject("Harbour");
        selection.setArea("North");
        Intent start = new Intent(app, SocketCommunicationService.class).setAction("service.action.start");
        ServiceController<SocketCommunicationService> service = Robolectric.buildService(SocketCommunicationService.class, start).create().startCommand(0, 1);
        waitFor(() -> serviceShows(R.string.Waiting_For_Client));
        Robolectric.buildActivity(AccountSettingsActivity.class).setup();
        waitFor(() -> listenerThreads() == 1);
        service.withIntent(new Intent(start).setAction("service.action.stop")).startCommand(0, 2);
        waitFor(() -> listenerThreads() == 0);

        service.withIntent(start).startCommand(0, 3);
        waitFor(() -> serviceShows(R.string.Waiting_For_Client));
        ActivityController<AccountSettingsActivity> account = Robolectric.buildActivity(AccountSettingsActivity.class).setup();
        waitFor(() -> listenerThreads() == 1);
        account.destroy();
        waitFor(() -> serviceShows(R.string.Communication_Lost));
        service.destroy();
    }

    /** Whether the correlation service's notification shows this text. */
    private boolean serviceShows(int text) {
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return shown != null && app.getString(text).equals(shown.extras.getString(Notification.EXTRA_TEXT));
    }

    private static long listenerThreads() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("readSocketMessages"))).count();
    }

    /**
     * The descriptor is downloaded from its setting's host as the maintenance screens ask for
     * it and decodes an alpha's log and an NB-IoT logger's log records in the log screen; offline
     * the last copy serves.
     */
    @Test
    public void downloadedDescriptorDecodesDeviceLogs() throws Exception {
        CloudServer server = new CloudServer(folder.newFolder("cloud"));
        File served = new File(server.getRoot(), "debug_descriptor/AlphaSystemLogsDefinitions.json");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), ("{\"ModuleNames\":[{\"ModuleNo\":3,\"Name\":\"Modem\"}],\"MessageDescriptions\":"
                + "[{\"LogNum\":258,\"MsgTxt\":\"Network attach\",\"Msg0\":\"band %d\",\"Msg1\":\"operator %s\"}]}").getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("log.descriptor.url", server.getBaseUrl() + "debug_descriptor/AlphaSystemLogsDefinitions.json").commit();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // seconds, 1/32768 s, level 3 (error), module 3, message 258, band 20, operator "ABCD"
        int[] record = {0, 0, 0, 0x60, 0, 0, 3, 3, 2, 1, 20, 0, 0, 0, 'A', 'B', 'C', 'D'};

        List<File> ready = new ArrayList<>();
        LogDescriptorDownloader.downloadDescriptor(host, true, ready::add);
        waitFor(() -> !ready.isEmpty());
        // as AlphaMaintenanceActivity.showLogFile shows the log the alpha sent
        LogItemList alphaLog = new LogItemList();
        alphaLog.addBytes(record);
        DeviceLogFragment alphaScreen = new DeviceLogFragment();
        alphaScreen.setDevice(alphaLog);
        alphaScreen.setLogFile(ready.get(0));
        // as NBIoTLoggerMaintenanceActivity.showLogFiles shows the logger's log messages; a record
        // with an unknown level is dropped
        byte[] records = new byte[36];
        for (int i = 0; i < 18; i++) {
            records[i] = (byte) record[i];
            records[18 + i] = (byte) (i == 6 ? 9 : record[i]);
        }
        DeviceLogFragment nbiotScreen = new DeviceLogFragment();
        nbiotScreen.setSources(Collections.singletonList(new Message2(108, records, records.length)));
        nbiotScreen.setLogFile(ready.get(0));
        for (DeviceLogFragment screen : Arrays.asList(alphaScreen, nbiotScreen)) {
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commitNow();
            ListAdapter entries = ((ListView) screen.getView().findViewById(R.id.lvDeviceLog)).getAdapter();
            assertEquals(1, entries.getCount());
            DeviceDetails entry = (DeviceDetails) entries.getItem(0);
            assertEquals("Modem", entry.getName());
            assertEquals("Network attach\nband 20\noperator ABCD", entry.getAddress());
            assertEquals(LogLevel.LOG_ERROR, entry.getRecord());
        }

        server.stop();
        ready.clear();
        LogDescriptorDownloader.downloadDescriptor(host, true, ready::add);
        waitFor(() -> !ready.isEmpty());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(ready.get(0).toPath()));
    }

    /**
     * ImportTask imports each kind of file as its callers hand it over (a downloaded project
     * .zbz of .zbn chunk files, a device set .dst, the pipes of a .kml and a .kmz) and selects the
     * imported project and its area.
     */
    @Test
    public void importTaskImportsEachKindOfFile() throws Exception {
        Date deployed = new Date((System.currentTimeMillis() - 24 * 3600000L) / 1000 * 1000);
        Project2<Date> project = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        // of two areas, the one with the logger is chosen after the import
        selection.getDayStats().createArea(project.getId(), "South");
        Area2 area = selection.getDayStats().createArea(project.getId(), "North");
        selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(3001).getId(), area.getId(), new GeoCoord(52.0, 5.0), deployed);
        ChunkExporter exporter = new ChunkExporter(app);
        exporter.setProjectId(project.getId());
        byte[] zbz = Files.readAllBytes(exporter.exportFile(new Date()).toPath());
        dropApplication();
        app.deleteDatabase(PrefsUtil.getDatabaseName(app));
        SelectionManager.init2(app);
        selection = SelectionManager.getInstance();
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        runImport(host, "Harbour.zbz", zbz);
        assertEquals("Harbour", selection.getProjectName());
        assertEquals("North", selection.getAreaName());
        int projectId = selection.getProjectId();
        NodeDeployment<Date, Date> logger = selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(projectId, 3001);
        assertEquals(deployed, logger.getDeployTime());

        runImport(host, "night.dst", "{\"devicesets\":[{\"name\":\"Night\",\"loggers\":[3001]}]}".getBytes(StandardCharsets.UTF_8));
        DatabaseHelper db = SelectionManager.getDatabaseManager().getDb();
        assertNotNull(db.getLoggerSetEntryDao().findEntryForDeviceSetNameAndLoggerId("Night", logger.getDevice().getId()));

        // a pipe with its segment data and the logger at its first end; then a pipe on from its other end
        runImport(host, "pipes.kml", kml("<Placemark><ExtendedData><SchemaData schemaUrl=\"#ZONESCAN_PIPE_SEGMENT\">"
                + "<SimpleData name=\"UUID\">6f1c2a9e-0b1d-4c59-9b39-2f6a4c1d7e01</SimpleData><SimpleData name=\"Material\">UPVC</SimpleData></SchemaData></ExtendedData>"
                + "<LineString><coordinates>5.0,52.0,0 5.001,52.0,0</coordinates></LineString></Placemark>"
                + "<Placemark><ExtendedData><SchemaData schemaUrl=\"#ZONESCAN_LOGGER\"><SimpleData name=\"Serial No\">3001</SimpleData>"
                + "<SimpleData name=\"Deploy Time\">" + DateAdapter.INSTANCE.formatWithZone(deployed) + "</SimpleData>"
                + "<SimpleData name=\"Pipe UUID\">6f1c2a9e-0b1d-4c59-9b39-2f6a4c1d7e01</SimpleData><SimpleData name=\"Node No\">1</SimpleData></SchemaData></ExtendedData>"
                + "<Point><coordinates>5.0,52.0,0</coordinates></Point></Placemark>"));
        ByteArrayOutputStream kmz = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(kmz)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            // the document's line style, referenced by a placemark after its own inline style
            zip.write(kml("<Style id=\"main\"><LineStyle><width>6</width></LineStyle></Style><Placemark><Style><LineStyle><width>2</width></LineStyle></Style>"
                    + "<styleUrl>#main</styleUrl><LineString><coordinates>5.001,52.0,0 5.002,52.0,0</coordinates></LineString></Placemark>"));
        }
        runImport(host, "more.kmz", kmz.toByteArray());
        List<? extends PipeSegment2<Date>> pipes = selection.getBucketStats().getPipeSegmentsForProject(projectId);
        assertEquals(2, pipes.size());
        assertEquals(PipeMaterial.UPVC, pipes.get(0).getMaterial());
        assertEquals(pipes.get(0).getNode2().getId(), pipes.get(1).getNode1().getId());
        assertEquals(6.0, pipes.get(1).getLineWidth(), 0);
        logger = selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(projectId, 3001);
        assertEquals(pipes.get(0).getNode1().getId(), logger.getPipeNode().getId());
    }

    private static byte[] kml(String placemarks) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + placemarks + "</Document></kml>").getBytes(StandardCharsets.UTF_8);
    }

    /** Runs an ImportTask on the file as its callers do, through a stream source; fails on its error dialog. */
    private static void runImport(Host host, String name, byte[] content) {
        List<Date[]> finished = new ArrayList<>();
        new ImportTask(host, new StreamAttachmentSource(host, new ByteArrayInputStream(content), name), R.string.Import_Project)
                .setPipes()
                .setCallback((bundle, range) -> finished.add(range))
                .execute();
        waitFor(() -> !finished.isEmpty() || !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(name + ": " + shadowOf(shown).getMessage(), shown instanceof ProgressDialog);
    }

    /** A host for the log screen and the import. */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    /** Connects once the service's server socket is open (it opens on a worker thread). */
    private static Socket connect(int port) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                assertTrue("no server on " + port, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    /** Reads until the bytes form one JSON object; the service sends it without a delimiter. */
    private static JSONObject readJson(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            try {
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException incomplete) {
                // more to come
            }
        }
        throw new AssertionError("connection closed after " + out);
    }
}

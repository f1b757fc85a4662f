/*
 * Exercises the alpha, repeater and logger maintenance screens and the drawer's wake-up over a
 * LinkBox paired with the three devices. Its per-serial nodes hold what the device replies carry,
 * such as battery, RSSI, logs, settings and modem table, and count what the screens asked for.
 * @Config installs LinkBox.Socket as a Robolectric shadow. deployDevices links the deployments
 * into a chain from logger to repeater to alpha. Tests open a screen with Screens.maintain, pick
 * an action with Screens.sheetAction, then poll with Screens.waitFor and long timeouts. Actions
 * that end in a confirmation hand over to a new maintenance screen, returned by confirmDone or
 * back.
 */
package eu.alvavan.zonescan.install.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import app.device.AlphaModel;
import app.device.StorageSlot;
import app.geo.model.GeoCoord;
import app.map.ui.BaseMapFragment;
import app.operating.OperatingType;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.ui.base2.ContactDeviceFragment;
import device.link.BufferWriter;
import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.Screens;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.device.communication.CommunicationCheckFragment;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestDialog;
import eu.alvavan.zonescan.install.device.maintenance.DeviceDetailsFragment;
import eu.alvavan.zonescan.install.device.maintenance.LoggerMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.RepeaterMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.DeviceLogFragment;
import eu.alvavan.zonescan.install.device.maintenance.alpha.AlphaDeviceDetailsFragment;
import eu.alvavan.zonescan.install.device.maintenance.alpha.AlphaGpsStateFragment;
import eu.alvavan.zonescan.install.device.maintenance.alpha.AlphaMaintenanceActivity;
import eu.alvavan.zonescan.install.device.status.DeviceDetails;
import eu.alvavan.zonescan.install.settings.AlphaSettingsActivity;
import measurement.repeater.RepeaterDeployment2;

import host.cloud.CloudServer;
import host.link.LinkBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The maintenance screens as the app opens them from the device list, the connection test,
 * the alpha operations and the test-mail check and the wake-up of the devices,
 * each over the link-box stand-in that reaches the project's devices. The link jobs take real
 * seconds: the link polls every 400 ms, a connection test counts down 12 s, the wake-up lasts 35 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LinkBox.Socket.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceMaintenanceTest {

    /**
     * Only the alpha operations test uses it, for the server that hosts the log descriptor.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SelectionManager selection;
    /**
     * Tests set values on its nodes before a screen asks for them and read its counters
     * afterwards.
     */
    private LinkBox box;
    private LoggerDeployment2<Date> alpha;
    private RepeaterDeployment2<Date, Date> repeater;
    private NodeDeployment<Date, Date> logger;

    /** An ALPHA_V2 alpha 1001, its repeater 1200001 and behind it the logger 234567. */
    @Before
    public void deployDevices() {
        Area2 area = Screens.openProject("Harbour", OperatingType.ALPHA);
        selection = SelectionManager.getInstance();
        box = Screens.pairLink(1001, 1200001, 234567);
        Alpha device = (Alpha) selection.getPointStats().getOrCreateAlpha(1001);
        // The model is set and persisted before deployment, and the alpha screens choose their
        // actions from it.
        device.setType(AlphaModel.ALPHA_V2);
        selection.getPointStats().updateAlpha(device);
        GeoCoord at = new GeoCoord(52.1, 5.1);
        alpha = selection.getSampleStats().deployAlpha(device.getId(), area.getId(), at, new Date());
        repeater = selection.getTrendStats().deployRepeater(selection.getSeriesStats().getOrCreateRepeater(1200001).getId(), area.getId(), at, new Date());
        logger = selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(234567).getId(), area.getId(), at, new Date());
        // The links exist only in memory until saveDeployment stores them. Repeater and logger are
        // each saved once after all their links are set.
        repeater.setAlphaDeployment(alpha);
        selection.getTrendStats().saveDeployment(repeater);
        logger.setRepeaterDeployment(repeater);
        logger.setAlphaDeployment(alpha);
        selection.getTimelineStats().saveDeployment(logger);
    }

    @After
    public void close() throws Exception {
        Screens.close();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first row of the communication check that the screen shows. */
    private static String firstCheck(Activity activity) {
        // Reads the first row of the screen's CommunicationCheckFragment, where the link actions
        // report progress and success.
        return text(Screens.fragment(activity, CommunicationCheckFragment.class).getView(), R.id.tv_communication_1);
    }

    @Test
    public void eachDeviceTypeOpensItsMaintenanceWithItsDeviceTree() {
        AlphaMaintenanceActivity alphaScreen = Screens.maintain(1001, AlphaMaintenanceActivity.class);
        assertEquals("Alpha 1001", alphaScreen.getTitle().toString());
        RepeaterMaintenanceActivity repeaterScreen = Screens.maintain(1200001, RepeaterMaintenanceActivity.class);
        assertEquals("Repeater 1200001", repeaterScreen.getTitle().toString());
        LoggerMaintenanceActivity loggerScreen = Screens.maintain(234567, LoggerMaintenanceActivity.class);
        assertEquals("Logger 234567", loggerScreen.getTitle().toString());
        // Every maintenance screen has a map fragment and a bottom navigation with three items.
        for (Activity screen : new Activity[] {alphaScreen, repeaterScreen, loggerScreen}) {
            assertNotNull(Screens.fragment(screen, BaseMapFragment.class));
            assertEquals(3, ((com.google.android.material.bottomnavigation.BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).getMenu().size());
        }

        // the alpha's details: its photo and the settings stored for it
        Screens.sheetAction(alphaScreen, R.id.action_alpha, R.id.action_alpha_details);
        ViewPager alphaPages = Screens.fragment(alphaScreen, AlphaDeviceDetailsFragment.class).getView().findViewById(R.id.vpDeviceDetails);
        assertEquals("Device image", alphaPages.getAdapter().getPageTitle(0));

        // each device's state is read over the link into its table: battery and firmware
        box.nodes.get(234567).battery = 3.3;
        box.nodes.get(1200001).battery = 3.5;
        box.nodes.get(1001).battery = 4.8;
        assertEquals(List.of("3.3 V", "5.3.1"), state(loggerScreen, R.id.action_logger_radio, R.id.action_logger_state));
        assertEquals(List.of("3.5 V", "5.3.1"), state(repeaterScreen, R.id.action_repeater_radio, R.id.action_repeater_state));
        assertEquals(List.of("4.8 V", "53.1"), state(alphaScreen, R.id.action_alpha_radio, R.id.action_alpha_state));
    }

    /** Opens the screen's state action, contacts the device and returns the first two values of its table once they fill. */
    private static List<String> state(Activity screen, int sheet, int action) {
        Screens.sheetAction(screen, sheet, action);
        View state = Screens.fragment(screen, ContactDeviceFragment.class).getView();
        state.findViewById(app.resources2.ViewIds.bContactDevice).performClick();
        ListView table = state.findViewById(app.resources2.ViewIds.lvContactDevice);
        List<String> values = new ArrayList<>();
        // Each poll clears and rereads the first two rows, whose maps hold the value under "data".
        // A "-" means a row is not yet filled. The 20 s timeout covers the link's round trips.
        Screens.waitFor(() -> {
            values.clear();
            for (int i = 0; i < 2; i++) {
                values.add(((Map<?, ?>) table.getAdapter().getItem(i)).get("data").toString());
            }
            return !values.contains("-");
        }, 20000);
        return values;
    }

    @Test
    public void loggerPhotoIsCroppedAndStored() throws Exception {
        LoggerMaintenanceActivity screen = Screens.maintain(234567, LoggerMaintenanceActivity.class);
        Screens.sheetAction(screen, R.id.action_logger, R.id.action_logger_details);
        ViewPager pages = Screens.fragment(screen, DeviceDetailsFragment.class).getView().findViewById(R.id.vpDeviceDetails);
        assertEquals("Device image", pages.getAdapter().getPageTitle(0));
        // The button starts the crop screen for a result; that request's Intent is taken next.
        screen.findViewById(R.id.btUpdateImage).performClick();

        // the crop screen: a photo picked from the gallery, cropped as it is offered
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        CropImageActivity cropScreen = Screens.open(CropImageActivity.class, crop);
        // An 800 by 600 blue PNG written to the screen's cache directory serves as the picked
        // gallery photo.
        File photo = new File(screen.getCacheDir(), "photo.png");
        Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = shadowOf(cropScreen).getNextStartedActivityForResult().intent;
        // Answers the crop screen's picker request with the file's URI as the picked image.
        shadowOf(cropScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Walks the crop screen's view tree by index to the row of buttons and presses its second
        // child. These indices follow CropImageActivity's layout.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ((ViewGroup) cropScreen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        buttons.getChildAt(1).performClick();
        // The crop result and its Intent go back to the logger screen as the answer to its
        // request.
        shadowOf(screen).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        Screens.idle();

        // The picture stored on the logger's deployment, re-read from the store, holds image data.
        byte[] stored = selection.getTimelineStats().getDeployment(logger.getId()).getPicture().getImageData();
        assertTrue(stored.length > 0);
    }

    @Test
    public void connectionTestRunsFromTheRepeatersChildren() {
        // The repeater's antenna connector is saved before the test, since the logger is to take
        // it over.
        repeater.setAntennaConnectorType(StorageSlot.EXTERNAL_1);
        selection.getTrendStats().saveDeployment(repeater);
        box.nodes.get(234567).rssi = -81;
        RepeaterMaintenanceActivity screen = Screens.maintain(1200001, RepeaterMaintenanceActivity.class);
        Screens.sheetAction(screen, R.id.action_repeater_radio, R.id.action_repeater_connection_test);
        RecyclerView children = Screens.fragment(screen, DeviceListFragment.class).getView().findViewById(R.id.recycler_view);
        // The fragment lists the repeater's children. The wait ends when its adapter holds two
        // rows.
        Screens.waitFor(() -> children.getAdapter() != null && children.getAdapter().getItemCount() == 2);
        children.measure(0, 0);
        // The list is laid out so that child 1 exists as a view to click; the headline below shows
        // it opened the test with the logger.
        children.layout(0, 0, 1080, 4000);
        children.getChildAt(1).performClick();
        Screens.idle();

        // The dialog is a platform fragment, found in the activity's platform FragmentManager by
        // its class name as tag.
        ConnectionTestDialog test = (ConnectionTestDialog) screen.getFragmentManager().findFragmentByTag(ConnectionTestDialog.class.getName());
        assertEquals("Connection test between REPEATER 1200001 and LOGGER 234567", text(test.getView(), R.id.tvConnectionTestHeadline));
        // The antenna selection is hidden in this test.
        assertEquals(View.GONE, test.getView().findViewById(R.id.lvAntennaSelection).getVisibility());
        // 30 s covers the test's countdown plus the link's polling until the RSSI set on the
        // logger's node shows.
        Screens.waitFor(() -> text(test.getView(), R.id.tvRSSIVal).equals("-81 dBm"), 30000);
        test.getView().findViewById(R.id.bFinish).performClick();
        Screens.idle();
        // After Finish the dialog is either still being removed or already detached, depending on
        // timing, so both states pass.
        assertTrue(test.isRemoving() || !test.isAdded());
        // the logger keeps its RSSI and takes the antenna connector of its repeater
        NodeDeployment<Date, Date> tested = selection.getTimelineStats().getDeployment(logger.getId());
        // The logger's stored deployment holds the measured -81 and the repeater's EXTERNAL_1
        // connector.
        assertEquals(List.of(-81, StorageSlot.EXTERNAL_1), List.of(tested.getRssi(), tested.getAntennaConnectorType()));
    }

    /**
     * Waits for the row's success text, then confirms the dialog that follows it, which returns to
     * a new maintenance screen.
     */
    private static AlphaMaintenanceActivity confirmDone(AlphaMaintenanceActivity screen, String done, String dialog) {
        // The success text may take up to 20 s over the link. The dialog with the given headline
        // appears only after it.
        Screens.waitFor(() -> firstCheck(screen).equals(done), 20000);
        Screens.waitFor(() -> dialog.equals(Screens.headline()));
        Screens.confirm();
        // Confirming the dialog replaces the screen, so callers continue with the one Screens.next
        // returns.
        return Screens.next(screen, AlphaMaintenanceActivity.class);
    }

    /** Back from an action: a new maintenance screen of the device. */
    private static AlphaMaintenanceActivity back(AlphaMaintenanceActivity screen) {
        // Back from an action also replaces the screen; the old reference must not be used
        // afterwards.
        screen.onBackPressed();
        return Screens.next(screen, AlphaMaintenanceActivity.class);
    }

    /** The page of the alpha's details that the screen shows once the result arrives. */
    private static Fragment page(Activity screen, int index) {
        Screens.waitFor(() -> Screens.fragment(screen, AlphaDeviceDetailsFragment.class) != null, 20000);
        // The pages are child fragments of the details fragment, taken by their index.
        return Screens.fragment(screen, AlphaDeviceDetailsFragment.class).getChildFragmentManager().getFragments().get(index);
    }

    /** The first value of the list that the fragment shows once it fills. */
    private static String firstValue(Fragment list) {
        // Waits until the fragment's view exists and its list has a row, then returns that row's
        // "data" value.
        Screens.waitFor(() -> list.getView() != null && ((ListView) list.getView().findViewById(app.resources2.ViewIds.lvDeviceInfo)).getCount() > 0);
        return ((Map<?, ?>) ((ListView) list.getView().findViewById(app.resources2.ViewIds.lvDeviceInfo)).getItemAtPosition(0)).get("data").toString();
    }

    @Test
    public void alphaOperationsRunOverTheLink() throws Exception {
        LinkBox.Node node = box.nodes.get(1001);
        // The descriptor below maps LogNum 258 to "Network attach" with Msg0 "band %d". The entry
        // logged with 258 and 20 is therefore expected to read "Network attach\nband 20\n", and
        // the two entries give the log's count of 2.
        node.log(3, 3, 258, 20, 0);
        node.log(2, 3, 258, 8, 0);
        // The second satellite's 41 is the SNR that the GPS state wait looks for in row 1.
        node.satelliteSnr = new int[] {38, 41};
        int[] smtp = new int[108];
        BufferWriter.writeString(smtp, 0, 42, "smtp.example.org");
        // This settings entry holds "smtp.example.org", which the parameter read below shows as
        // its first value.
        node.settings.put(19, smtp);
        node.modemTable[0] = 1;
        // 522 is split into its low byte, 10, at index 2 and its high byte, 2, at index 3. The GSM
        // alpha's modem-init read at the end expects "01. 08:42 00 00 00 00" from this table.
        node.modemTable[2] = 522 & 0xff;
        node.modemTable[3] = 522 >> 8;
        CloudServer server = new CloudServer(folder.newFolder("cloud"));
        File descriptor = new File(server.getRoot(), "debug_descriptor/AlphaSystemLogsDefinitions.json");
        descriptor.getParentFile().mkdirs();
        Files.write(descriptor.toPath(), ("{\"ModuleNames\":[{\"ModuleNo\":3,\"Name\":\"Modem\"}],\"MessageDescriptions\":"
                + "[{\"LogNum\":258,\"MsgTxt\":\"Network attach\",\"Msg0\":\"band %d\",\"Msg1\":\"\"}]}").getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("log.descriptor.url", server.getBaseUrl() + "debug_descriptor/AlphaSystemLogsDefinitions.json").commit();
        try {
            // install mode for the longest choice, then the antenna search (message 17)
            AlphaMaintenanceActivity screen = Screens.maintain(1001, AlphaMaintenanceActivity.class);
            Screens.sheetAction(screen, R.id.action_alpha_radio, R.id.action_alpha_installation_mode);
            String[] hours = screen.getResources().getStringArray(R.array.intervalHourValues);
            // Picks the last entry of the interval list, the longest choice, then confirms.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(hours.length - 1);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.idle();
            assertEquals("Starting alpha installation mode…", firstCheck(screen));
            screen = confirmDone(screen, "Alpha installation mode started", "Alpha installation mode");
            // installModeUntil is in milliseconds and /1000.0 turns the remaining time into
            // seconds. It must equal the chosen hours times 3600 within 60 s.
            assertEquals(Integer.parseInt(hours[hours.length - 1]) * 3600, (node.installModeUntil - System.currentTimeMillis()) / 1000.0, 60);
            Screens.sheetAction(screen, R.id.action_alpha_radio, R.id.action_alpha_antenna_search);
            screen = confirmDone(screen, "Antenna search started", "Antenna search");
            // The node counts the searches; exactly one arrived.
            assertEquals(1, node.antennaSearches);

            // the log, decoded with the descriptor from its host
            Screens.sheetAction(screen, R.id.action_alpha_radio, R.id.action_alpha_logfile_read);
            // screen is reassigned later, so the lambda needs this effectively final copy.
            AlphaMaintenanceActivity logScreen = screen;
            Screens.waitFor(() -> Screens.fragment(logScreen, DeviceLogFragment.class) != null, 20000);
            ListView log = Screens.fragment(screen, DeviceLogFragment.class).getView().findViewById(R.id.lvDeviceLog);
            assertEquals(2, log.getCount());
            assertEquals("Network attach\nband 20\n", ((DeviceDetails) log.getItemAtPosition(0)).getAddress());

            // back to the screen's start: the settings read from the alpha
            screen = back(screen);
            Screens.sheetAction(screen, R.id.action_alpha_radio, R.id.action_alpha_parameters_read);
            // Page 1 of the alpha's details holds the settings read from it.
            assertEquals("smtp.example.org", firstValue(page(screen, 1)));

            // the GPS switched on, with a row per satellite
            screen = back(screen);
            Screens.sheetAction(screen, R.id.action_alpha_radio, R.id.action_alpha_gps_state);
            ListView satellites = Screens.fragment(screen, AlphaGpsStateFragment.class).getView().findViewById(R.id.lvAlphaGpsInfo);
            Screens.waitFor(() -> satellites.getAdapter() != null && "41".equals(((Map<?, ?>) satellites.getItemAtPosition(1)).get("SNR")), 20000);
            // Asking for the GPS state switched the node's GPS on.
            assertTrue(node.gpsOn);

            // leaving the screen while a GPS state reply waits on the main looper: it is dropped,
            // the GPS goes off; the test mail needs the alpha's APN first
            for (long end = System.currentTimeMillis() + 20000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
                Thread.sleep(5);
            }
            screen = back(screen);
            // Leaving the screen switches the node's GPS off again.
            Screens.waitFor(() -> !node.gpsOn, 20000);
            Screens.sheetAction(screen, R.id.action_alpha, R.id.action_send_test_email_request);
            // The test mail request opens the alpha's settings first, because it needs the alpha's
            // APN.
            assertEquals(AlphaSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // The descriptor server is stopped in finally, before the GSM part, which needs no
            // server.
            server.stop();
        }

        // a GSM alpha reads its modem's init result
        Alpha device = (Alpha) selection.getPointStats().findAlpha(1001);
        // Switching the model to AL820_GSM and persisting it gives the screen the modem-init
        // action.
        device.setType(AlphaModel.AL820_GSM);
        selection.getPointStats().updateAlpha(device);
        AlphaMaintenanceActivity gsmScreen = Screens.maintain(1001, AlphaMaintenanceActivity.class);
        Screens.sheetAction(gsmScreen, R.id.action_alpha_radio, R.id.action_alpha_modem_init);
        assertEquals("Reading modem init result…", firstCheck(gsmScreen));
        // Page 0 shows the modem table's first row, built from the values written into modemTable
        // above.
        assertEquals("01. 08:42 00 00 00 00", firstValue(page(gsmScreen, 0)));
    }

    @Test
    public void alphaTestMailIsCheckedOnTheProjectsMailbox() {
        // Screens.mailbox is set up for the alpha 1001; its test mail is checked in this mailbox.
        GreenMail mail = Screens.mailbox(1001);
        try {
            // a mail without a subject lies in the mailbox too
            mail.getUserManager().getUser("install@example.org").deliver(GreenMailUtil.newMimeMessage(
                    "From: office@example.org\r\nTo: install@example.org\r\n\r\nHello\r\n"));
            AlphaMaintenanceActivity screen = Screens.maintain(1001, AlphaMaintenanceActivity.class);
            Screens.sheetAction(screen, R.id.action_alpha, R.id.action_check_test_email);
            // The check reports through a toast; the wait ends when it shows TEST_MAIL_SHOWN.
            Screens.waitFor(() -> Screens.TEST_MAIL_SHOWN.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void devicesAreWokenUpFromTheDrawer() {
        ZSINavigationActivity navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.wakeup_device);
        assertEquals("Waking up devices", firstCheck(navigation));
        // The regex needs a percentage that does not start with 0, so "Waking up devices 0%" does
        // not end the wait.
        Screens.waitFor(() -> Screens.status(navigation).matches("Waking up devices [1-9]\\d*%"), 15000);
        // the devices stay awake for the 35 s that the screen asks the link box for
        Screens.waitFor(() -> firstCheck(navigation).equals("Devices woken up"), 45000);
        // The link box saw exactly one wake-up request.
        assertEquals(1, box.wakeups);
        Screens.waitFor(() -> "Wake up device".equals(Screens.headline()));
        Screens.confirm();
        // Confirming the dialog hands over to a new navigation screen.
        Screens.next(navigation, ZSINavigationActivity.class);
    }
}

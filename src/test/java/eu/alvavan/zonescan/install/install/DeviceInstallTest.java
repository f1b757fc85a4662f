/*
 * Exercises device installation and maintenance under Robolectric against a LinkBox paired in
 * setup with alphas 12345 and 1001, repeater 1200001 and logger 234567, with the GPS set to 52.1,
 * 5.1. Each test starts from the navigation drawer, the map or a maintenance screen, drives the
 * screens through the Screens helpers and the local helpers enter, deployAndFinish and tapTwice.
 * The results are checked in SelectionManager's stats: sample stats for alpha deployments,
 * timeline stats for loggers, trend stats for repeaters, and point and span stats for the devices
 * themselves. deployAlpha and deployLogger write deployments straight into these stats without any
 * screen, so the replace, edit, merge and move tests start with devices already placed.
 */
package eu.alvavan.zonescan.install.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.device.AlphaModel;
import app.device.StorageSlot;
import app.model.store.Records;
import app.geo.model.GeoCoord;
import app.operating.OperatingType;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import measurement.repeater.RepeaterDeployment2;
import device.link.BufferWriter;
import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.Screens;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.device.DeviceLocationFragment;
import eu.alvavan.zonescan.install.device.DeviceModifyActivity;
import eu.alvavan.zonescan.install.device.communication.CommunicationCheckFragment;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestDialog;
import eu.alvavan.zonescan.install.device.maintenance.LoggerMaintenanceActivity;
import eu.alvavan.zonescan.install.device.maintenance.alpha.AlphaMaintenanceActivity;
import eu.alvavan.zonescan.install.settings.AlphaSettingsActivity;

import host.link.LinkBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The install flows from the app's start: the navigation drawer opens DeviceInstallActivity, the
 * device is chosen, deployed on the map at the GPS position and set up or assigned to its parent
 * over the link-box stand-in; a device is modified from its maintenance screen through
 * DeviceModifyActivity, or moved on the map. The alpha's set-up waits for the screen's own
 * timers (java.util.Timer, real time: 2 s between the steps, 30 s before the test mail).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LinkBox.Socket.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInstallTest {

    /**
     * The SelectionManager singleton, taken after the project is opened; every assertion queries
     * its stats.
     */
    private SelectionManager selection;
    /**
     * The project's area, which the helpers deploy devices into directly.
     */
    private Area2 area;
    /**
     * The paired link box; tests set a node's settings, signal strength and antenna on it and read
     * back what the app sent.
     */
    private LinkBox box;

    @Before
    public void openProject() {
        area = Screens.openProject("Harbour", OperatingType.ALPHA);
        selection = SelectionManager.getInstance();
        // The serials paired here are the only devices the box knows; the alpha test relies on
        // 234567 being a logger to get its rejection.
        box = Screens.pairLink(12345, 1001, 1200001, 234567);
        // Deployments made through the screens take this position unless a test moves the GPS
        // first.
        Screens.gpsAt(52.1, 5.1);
    }

    @After
    public void close() throws Exception {
        Screens.close();
    }

    /** Types the serial into the select screen and presses Next. */
    private static void enter(Activity install, String serial) {
        ((EditText) install.findViewById(R.id.etDeviceName)).setText(serial);
        // The press looks the serial up, and idling lets its result, a toast, a dialog or the next
        // fragment, appear.
        install.findViewById(R.id.btNext).performClick();
        Screens.idle();
    }

    /** Presses deploy with GPS tracking on, then finish in the deploy screen's menu. */
    private static void deployAndFinish(Activity install) {
        // The deploy button exists only once the deploy screen has replaced the select screen, so
        // the helper waits for it and draws the map before pressing.
        Screens.waitFor(() -> install.findViewById(R.id.bDeployDevice) != null);
        Screens.drawMap(install);
        install.findViewById(R.id.bDeployDevice).performClick();
        Screens.idle();
        // The finish item is clicked through the activity's shadow menu, since no action bar is
        // shown.
        shadowOf(install).clickMenuItem(R.id.ibFinished);
        Screens.idle();
    }

    @Test
    public void alphaIsChosenDeployedSetUpAndChecked() {
        ZSINavigationActivity navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.alpha_install);
        DeviceInstallActivity install = Screens.next(navigation, DeviceInstallActivity.class);

        ((Spinner) install.findViewById(R.id.spDeviceType)).setSelection(0);
        // 234567 belongs to a logger, so with the first device type selected it is rejected; 12345
        // is then accepted.
        enter(install, "234567");
        assertEquals("Invalid device number", ShadowToast.getTextOfLatestToast());
        enter(install, "12345");
        deployAndFinish(install);

        // Alpha deployments live in the sample stats; the latitude comes from the GPS set in
        // openProject, within 1e-3.
        LoggerDeployment2<Date> deployed = selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 12345);
        assertNotNull(deployed);
        assertEquals(52.1, deployed.getCoord().getLat(), 1e-3);

        // the settings of this alpha (its APN, as the settings screen stores it), then its settings
        // received from it (a time zone offset of 120), sent to it and its test mail requested
        Screens.confirm();
        // The settings screen is only started for a result and never run; the test stores the APN
        // record the way that screen does and returns RESULT_OK itself.
        Intent settings = shadowOf(install).getNextStartedActivityForResult().intent;
        assertEquals(AlphaSettingsActivity.class.getName(), settings.getComponent().getClassName());
        Records apn = new Records();
        apn.put("settings_apn", "m2m.example");
        int alphaId = selection.getPointStats().findAlpha(12345).getId();
        selection.getPointStats().putRecords(alphaId, apn);
        // Settings block 3 reported by the node: 84 entries with the 16-bit value 120 written at
        // offset 80, which the app stores as settings_time_offset "120".
        int[] timing = new int[84];
        BufferWriter.writeInt16(timing, 80, 120);
        box.nodes.get(12345).settings.put(3, timing);
        shadowOf(install).receiveResult(settings, Activity.RESULT_OK, null);
        Screens.idle();
        View check = Screens.fragment(install, CommunicationCheckFragment.class).getView();
        // the fragment's own timers (java.util.Timer, real time) hold the test mail back 30 s
        Screens.waitFor(() -> row(check, R.id.tv_communication_3).equals("Email request sent"), 60000);
        assertEquals(List.of("Alpha settings received", "Alpha settings transferred"),
                List.of(row(check, R.id.tv_communication_1), row(check, R.id.tv_communication_2)));
        assertEquals("120", selection.getPointStats().getRecords(alphaId).getTypedValue("settings_time_offset"));
        StringBuilder sent = new StringBuilder();
        // Settings block 15 that the app wrote to the node, read as characters; it must begin with
        // the APN command built from m2m.example.
        Arrays.stream(box.nodes.get(12345).settings.get(15)).forEach(c -> sent.append((char) c));
        assertTrue(sent.toString().startsWith("+CGDCONT=1,\"IP\",\"m2m.example\""));
        // Exactly one test mail reached the node.
        assertEquals(1, box.nodes.get(12345).testMails);
        Screens.waitFor(() -> "Alpha test email".equals(Screens.headline()));
        Screens.confirm();
        // After the mail dialog is confirmed, the install screen starts the navigation activity.
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());

        // an alpha deployed in the project is not installed twice
        navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.alpha_install);
        install = Screens.next(navigation, DeviceInstallActivity.class);
        enter(install, "12345");
        // A second install of 12345 in the same project stops at the headline, and no deploy
        // fragment is added.
        assertEquals("Device already deployed", Screens.headline());
        assertNull(Screens.fragment(install, DeployDeviceFragment.class));
    }

    @Test
    public void loggerIsScannedDeployedAssignedOnTheMapAndTested() {
        // Alpha 1001 is placed directly at 52.1005, 5.1005, away from the GPS position where the
        // logger will land, so the later double tap there hits the alpha.
        LoggerDeployment2<Date> alpha = selection.getSampleStats().deployAlpha(
                selection.getPointStats().getOrCreateAlpha(1001).getId(), area.getId(), new GeoCoord(52.1005, 5.1005), new Date());
        ZSINavigationActivity navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.mp_install);
        DeviceInstallActivity install = Screens.next(navigation, DeviceInstallActivity.class);

        // the scanner app reads the logger's label
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity for the scan intent so the package manager resolves it when the
        // scan button is pressed.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(install.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        install.findViewById(R.id.btScanDevice).performClick();
        Intent scanning = shadowOf(install).getNextStartedActivityForResult().intent;
        // The scan result is handed back under SCAN_RESULT and fills the serial field.
        shadowOf(install).receiveResult(scanning, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "234567"));
        assertEquals("234567", ((EditText) install.findViewById(R.id.etDeviceName)).getText().toString());
        // No idle is needed here, because deployAndFinish waits for the deploy button itself.
        install.findViewById(R.id.btNext).performClick();
        deployAndFinish(install);
        NodeDeployment<Date, Date> logger = selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 234567);
        assertNotNull(logger);

        // assigned to the alpha tapped twice on the map
        Screens.confirm();
        // The map is drawn first, so its projection can turn the alpha's position into pixels for
        // the taps.
        tapTwice(Screens.drawMap(install), new LatLong(52.1005, 5.1005));
        assertEquals("Assigned to 1001", ShadowToast.getTextOfLatestToast());
        // The deployment is read again from the timeline stats to see the assignment stored by the
        // tap.
        logger = selection.getTimelineStats().getDeployment(logger.getId());
        assertEquals(alpha.getId(), logger.getAlphaDeployment().getId());

        shadowOf(install).clickMenuItem(R.id.ibConnectionTest);
        Screens.idle();
        // The dialog is found by the tag made from its class name.
        ConnectionTestDialog test = (ConnectionTestDialog) install.getFragmentManager().findFragmentByTag(ConnectionTestDialog.class.getName());
        assertEquals("Connection test between ALPHA 1001 and LOGGER 234567",
                ((TextView) test.getView().findViewById(R.id.tvConnectionTestHeadline)).getText().toString());
        test.getView().findViewById(R.id.bFinish).performClick();
        shadowOf(install).clickMenuItem(R.id.ibFinished);
        // The finish item, after the dialog is closed, starts the navigation activity.
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repeaterIsAssignedToItsAlphaThenTheNextLoggerToTheRepeater() {
        // The alpha stands at the same position the GPS gives, so the repeater is deployed on top
        // of it and a double tap there assigns it to the alpha.
        LoggerDeployment2<Date> alpha = deployAlpha(1001, AlphaModel.AL820_GSM);
        ZSINavigationActivity navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.mp_install);
        DeviceInstallActivity install = Screens.next(navigation, DeviceInstallActivity.class);
        enter(install, "1200001");
        deployAndFinish(install);

        tapTwice(Screens.drawMap(install), new LatLong(52.1, 5.1));
        RepeaterDeployment2<Date, Date> repeater = selection.getTrendStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 1200001);
        assertEquals(alpha.getId(), repeater.getAlphaDeployment().getId());

        // the repeater's connection test: the alpha heard at -63 dBm on the second external antenna
        box.nodes.get(1001).rssi = -63;
        box.nodes.get(1001).antenna = 2;
        shadowOf(install).clickMenuItem(R.id.ibConnectionTest);
        Screens.idle();
        ConnectionTestDialog alphaTest = (ConnectionTestDialog) install.getFragmentManager().findFragmentByTag(ConnectionTestDialog.class.getName());
        // The test's result may take up to 30 s to appear in the dialog.
        Screens.waitFor(() -> ((TextView) alphaTest.getView().findViewById(R.id.tvRSSIVal)).getText().toString().equals("-63 dBm"), 30000);
        alphaTest.getView().findViewById(R.id.bFinish).performClick();
        // Read again so that the values stored when the dialog was finished are seen.
        repeater = selection.getTrendStats().getDeployment(repeater.getId());
        assertEquals(List.of(-63, StorageSlot.EXTERNAL_2), List.of(repeater.getRssi(), repeater.getAntennaConnectorType()));
        shadowOf(install).clickMenuItem(R.id.ibFinished);
        Screens.idle();

        // the next screen takes the repeater's logger, which is assigned to it on deployment
        Screens.gpsAt(52.1003, 5.1003);
        enter(install, "234567");
        deployAndFinish(install);
        NodeDeployment<Date, Date> logger = selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 234567);
        // The logger is assigned to the repeater and, through it, to the repeater's alpha.
        assertEquals(repeater.getId(), logger.getRepeaterDeployment().getId());
        assertEquals(alpha.getId(), logger.getAlphaDeployment().getId());
        assertEquals("Logger 234567 was assigned to repeater 1200001. Run a connection test now?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(app.resources2.ViewIds.tutorial_content_text)).getText().toString());
        // Confirming the prompt opens the connection test between the repeater and the logger.
        Screens.confirm();
        ConnectionTestDialog test = (ConnectionTestDialog) install.getFragmentManager().findFragmentByTag(ConnectionTestDialog.class.getName());
        assertEquals("Connection test between REPEATER 1200001 and LOGGER 234567",
                ((TextView) test.getView().findViewById(R.id.tvConnectionTestHeadline)).getText().toString());
    }

    private static String row(View check, int id) {
        return ((TextView) check.findViewById(id)).getText().toString();
    }

    /** A double tap on the map at the position, as the user selects a device. */
    private static void tapTwice(MapView map, LatLong position) {
        // The projection needs a drawn map; the pixel point is where both taps land.
        Point at = new MapViewProjection(map).toPixels(position);
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs start 150 ms apart, each up 50 ms after its down; the time base is the
        // current uptime.
        for (long down : new long[] {t, t + 150}) {
            map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
        }
        Screens.idle();
    }

    /**
     * Sets and saves the model before placing the alpha at 52.1, 5.1 directly in the sample stats,
     * without any screen.
     */
    private LoggerDeployment2<Date> deployAlpha(int serialNo, AlphaModel model) {
        Alpha alpha = (Alpha) selection.getPointStats().getOrCreateAlpha(serialNo);
        alpha.setType(model);
        selection.getPointStats().updateAlpha(alpha);
        return selection.getSampleStats().deployAlpha(alpha.getId(), area.getId(), new GeoCoord(52.1, 5.1), new Date());
    }

    private NodeDeployment<Date, Date> deployLogger(int serialNo, LoggerDeployment2<Date> alpha) {
        // The logger is deployed in the timeline stats at 52.1, 5.1 and then assigned to the given
        // alpha through DeploymentHelper.
        NodeDeployment<Date, Date> logger = selection.getTimelineStats().deployLogger(
                selection.getSpanStats().getOrCreateLogger(serialNo).getId(), area.getId(), new GeoCoord(52.1, 5.1), new Date());
        new DeploymentHelper().assignLoggerToAlpha(alpha, logger);
        return logger;
    }

    @Test
    public void alphaIsReplacedAndTheNewOneTakesItsLoggers() {
        NodeDeployment<Date, Date> logger = deployLogger(234567, deployAlpha(1001, AlphaModel.AL820_GSM));
        AlphaMaintenanceActivity maintenance = Screens.maintain(1001, AlphaMaintenanceActivity.class);
        // Opens the modify sheet, then its replace action.
        Screens.sheetAction(maintenance, R.id.action_alpha_modify, R.id.action_alpha_replace);
        DeviceModifyActivity modify = Screens.next(maintenance, DeviceModifyActivity.class);

        // Entering 1002 replaces the alpha at once: 1001 has no current deployment, and the logger
        // now hangs under the new alpha's deployment.
        enter(modify, "1002");
        assertNull(selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 1001));
        LoggerDeployment2<Date> replacement = selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 1002);
        assertEquals(replacement.getId(), selection.getTimelineStats().getDeployment(logger.getId()).getAlphaDeployment().getId());
        // the snackbar's OK, then "later" instead of the upload: back to the maintenance of the new alpha
        TextView message = modify.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Replace alpha 1001 --> 1002 Successful", message.getText().toString());
        // The snackbar's action opens a dialog whose tour_btn_secondary button is the later
        // choice, leading to the maintenance screen of alpha 1002.
        modify.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(app.resources2.ViewIds.tour_btn_secondary).performClick();
        assertEquals(1002, (int) Screens.next(modify, AlphaMaintenanceActivity.class).device.getSerialNo());
    }

    @Test
    public void loggerIsEditedToANewPlaceThenDeleted() {
        deployLogger(234567, deployAlpha(1001, AlphaModel.AL820_GSM));
        LoggerMaintenanceActivity maintenance = Screens.maintain(234567, LoggerMaintenanceActivity.class);
        Screens.sheetAction(maintenance, R.id.action_logger_modify, R.id.action_logger_edit);
        DeviceModifyActivity modify = Screens.next(maintenance, DeviceModifyActivity.class);

        // The GPS is moved before Next, so the logger is redeployed at 52.2, 5.2.
        Screens.gpsAt(52.2, 5.2);
        modify.findViewById(R.id.btNext).performClick();
        deployAndFinish(modify);
        assertEquals(52.2, selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 234567)
                .getCoord().getLat(), 1e-3);

        maintenance = Screens.maintain(234567, LoggerMaintenanceActivity.class);
        Screens.sheetAction(maintenance, R.id.action_logger_modify, R.id.action_logger_delete);
        // Confirming the delete removes the logger record itself from the span stats and returns
        // to the navigation screen.
        Screens.confirm();
        assertNull(selection.getSpanStats().findLogger(234567));
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(maintenance).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alphaIsMergedWithAnother() {
        // Alpha 1001 has no loggers, while alpha 1002 carries logger 234567.
        LoggerDeployment2<Date> master = deployAlpha(1001, AlphaModel.ALPHA_V2);
        NodeDeployment<Date, Date> logger = deployLogger(234567, deployAlpha(1002, AlphaModel.ALPHA_V2));
        AlphaMaintenanceActivity maintenance = Screens.maintain(1001, AlphaMaintenanceActivity.class);
        Screens.sheetAction(maintenance, R.id.action_alpha_modify, R.id.action_alpha_merge);
        DeviceModifyActivity modify = Screens.next(maintenance, DeviceModifyActivity.class);

        // Row 0 of the list of other alphas is clicked after a manual layout, as no window lays
        // the list out.
        ListView others = modify.findViewById(R.id.lvSelectData);
        others.measure(0, 0);
        others.layout(0, 0, 1080, 2000);
        others.performItemClick(others.getChildAt(0), 0, 0);
        modify.findViewById(R.id.bNext).performClick();
        // The merge first shows a progress dialog, so the test waits for the next alert and
        // presses its positive button.
        Screens.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        // After the merge, the logger hangs under alpha 1001, and 1002 has no current deployment.
        assertEquals(master.getId(), selection.getTimelineStats().getDeployment(logger.getId()).getAlphaDeployment().getId());
        assertNull(selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 1002));
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(modify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceIsMovedThroughTheMapsContextMenu() {
        LoggerDeployment2<Date> alpha = deployAlpha(1001, AlphaModel.AL820_GSM);
        // The selection date is set to now, no earlier than the deployment date given to the alpha
        // just above.
        selection.setDate(new Date());
        ZSINavigationActivity navigation = Screens.startNavigation();
        MapView map = Screens.drawMap(navigation);
        Point at = new MapViewProjection(map).toPixels(new LatLong(52.1, 5.1));

        // a long press on the alpha, "move" in its context menu, "move" in the dialog, then a tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
        // Holding the press for 1 s makes it a long press, which opens the alpha's context menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
        // The menu choice is delivered straight to the fragment, instead of being picked from the
        // menu on screen.
        Screens.fragment(navigation, DeviceLocationFragment.class).onContextItemSelected(new RoboMenuItem(R.id.move_device));
        Screens.confirm();
        // The target is computed from the same projection before the tap: 100 px right of and
        // below the alpha.
        LatLong target = new MapViewProjection(map).fromPixels(at.x + 100, at.y + 100);
        t = SystemClock.uptimeMillis();
        // Only a down event is sent at the target, and the test expects the move to be stored by
        // it.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.x + 100, (float) at.y + 100, 0));
        Screens.idle();

        GeoCoord moved = selection.getSampleStats().getDeployment(alpha.getId()).getCoord();
        // The stored position must match the target within 1e-6 degrees on both axes.
        assertEquals(target.latitude, moved.getLat(), 1e-6);
        assertEquals(target.longitude, moved.getLon(), 1e-6);
    }
}

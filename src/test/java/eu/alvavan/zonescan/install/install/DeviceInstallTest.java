package eu.alvavan.zonescan.install.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.device.AlphaModel;
import app.geo.model.GeoCoord;
import app.operating.OperatingType;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.Screens;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.device.communication.CommunicationCheckFragment;
import eu.alvavan.zonescan.install.device.communication.ConnectionTestDialog;
import eu.alvavan.zonescan.install.settings.AlphaSettingsActivity;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/**
 * The install flows from the app's start: the navigation drawer opens DeviceInstallActivity, the
 * device is chosen, deployed on the map at the GPS position and set up (J10, J11).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DeviceInstallTest {

    private SelectionManager selection;
    private Area2 area;

    @Before
    public void openProject() {
        area = Screens.openProject("Harbour", OperatingType.ALPHA);
        selection = SelectionManager.getInstance();
        Screens.bindLinkService();
        Screens.gpsAt(52.1, 5.1);
    }

    @After
    public void close() throws Exception {
        Screens.close();
    }

    /** Types the serial into the select screen and presses Next. */
    private static void enter(Activity install, String serial) {
        ((EditText) install.findViewById(R.id.etDeviceName)).setText(serial);
        install.findViewById(R.id.btNext).performClick();
        Screens.idle();
    }

    /** Presses deploy with GPS tracking on, then finish in the deploy screen's menu. */
    private static void deployAndFinish(Activity install) {
        Screens.waitFor(() -> install.findViewById(R.id.bDeployDevice) != null);
        Screens.drawMap(install);
        install.findViewById(R.id.bDeployDevice).performClick();
        Screens.idle();
        shadowOf(install).clickMenuItem(R.id.ibFinished);
        Screens.idle();
    }

    @Test
    public void alphaIsChosenDeployedSetUpAndChecked() {
        ZSINavigationActivity navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.alpha_install);
        DeviceInstallActivity install = Screens.next(navigation, DeviceInstallActivity.class);

        ((Spinner) install.findViewById(R.id.spDeviceType)).setSelection(0);
        enter(install, "12345");
        deployAndFinish(install);

        LoggerDeployment2<Date> deployed = selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 12345);
        assertNotNull(deployed);
        assertEquals(52.1, deployed.getCoord().getLat(), 1e-3);

        // the settings of this alpha, then its settings received, sent and its test mail requested
        Screens.confirm();
        Intent settings = shadowOf(install).getNextStartedActivityForResult().intent;
        assertEquals(AlphaSettingsActivity.class.getName(), settings.getComponent().getClassName());
        shadowOf(install).receiveResult(settings, Activity.RESULT_OK, null);
        Screens.idle();
        CommunicationCheckFragment check = Screens.fragment(install, CommunicationCheckFragment.class);
        assertEquals("Receiving alpha settings…", ((TextView) check.getView().findViewById(R.id.tv_communication_1)).getText().toString());
        assertEquals("Link box not paired", Screens.status(install));
    }

    @Test
    public void loggerIsScannedDeployedAssignedOnTheMapAndTested() {
        LoggerDeployment2<Date> alpha = selection.getSampleStats().deployAlpha(
                selection.getPointStats().getOrCreateAlpha(1001).getId(), area.getId(), new GeoCoord(52.1005, 5.1005), new Date());
        ZSINavigationActivity navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.mp_install);
        DeviceInstallActivity install = Screens.next(navigation, DeviceInstallActivity.class);

        // the scanner app reads the logger's label
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(install.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        install.findViewById(R.id.btScanDevice).performClick();
        Intent scanning = shadowOf(install).getNextStartedActivityForResult().intent;
        shadowOf(install).receiveResult(scanning, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "234567"));
        assertEquals("234567", ((EditText) install.findViewById(R.id.etDeviceName)).getText().toString());
        install.findViewById(R.id.btNext).performClick();
        deployAndFinish(install);
        NodeDeployment<Date, Date> logger = selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(selection.getProjectId(), 234567);
        assertNotNull(logger);

        // assigned to the alpha tapped twice on the map
        Screens.confirm();
        MapView map = Screens.drawMap(install);
        Point at = new MapViewProjection(map).toPixels(new LatLong(52.1005, 5.1005));
        long t = SystemClock.uptimeMillis();
        for (long down : new long[] {t, t + 150}) {
            map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
        }
        Screens.idle();
        assertEquals("Assigned to 1001", ShadowToast.getTextOfLatestToast());
        logger = selection.getTimelineStats().getDeployment(logger.getId());
        assertEquals(alpha.getId(), logger.getAlphaDeployment().getId());

        shadowOf(install).clickMenuItem(R.id.ibConnectionTest);
        Screens.idle();
        ConnectionTestDialog test = (ConnectionTestDialog) install.getFragmentManager().findFragmentByTag(ConnectionTestDialog.class.getName());
        assertEquals("Connection test between ALPHA 1001 and LOGGER 234567",
                ((TextView) test.getView().findViewById(R.id.tvConnectionTestHeadline)).getText().toString());
        test.getView().findViewById(R.id.bFinish).performClick();
        shadowOf(install).clickMenuItem(R.id.ibFinished);
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
    }
}

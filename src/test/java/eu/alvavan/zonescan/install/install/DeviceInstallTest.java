package eu.alvavan.zonescan.install.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.geo.model.GeoCoord;
import app.operating.OperatingType;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.node.NodeDeployment;
import eu.alvavan.common.android.model.db.helper.DatabaseManager;
import eu.alvavan.zonescan.install.InstallSummary;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.DeviceAction;
import measurement.repeater.RepeaterDeployment2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The install flow of DeviceInstallActivity at the level that builds while the map's
 * BaseMapFragment is missing: the device is chosen in SelectDeviceFragment (or EditDeviceFragment
 * for a replacement), placed with DeploymentHelper as DeployDeviceFragment does, and assigned to
 * its parent as AssignDeviceFragment and the connection test do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInstallTest {

    /** Stands where DeviceInstallActivity / DeviceModifyActivity host the selection fragments. */
    public static class Host extends AppCompatActivity implements EditDeviceFragment.EditListener {
        final List<Object[]> selected = new ArrayList<>();
        InstallSummary replaced;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onScanRequested() {
        }

        @Override
        public void onDeviceSelected(DeviceType type, Integer serialNo) {
            selected.add(new Object[] {type, serialNo});
        }

        @Override
        public void onDeviceReplaced(DeviceType type, InstallSummary summary) {
            replaced = summary;
        }

        @Override
        public void onDeviceEdited(DeviceType type, Integer serialNo) {
        }
    }

    private SelectionManager selection;
    private Project2<Date> project;
    private Area2 area;
    private Host host;

    @Before
    public void openProject() {
        SelectionManager.init2(RuntimeEnvironment.getApplication());
        selection = SelectionManager.getInstance();
        project = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        area = selection.getDayStats().createArea(project.getId(), "North");
        selection.setProject("Harbour");
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void closeDatabase() throws Exception {
        DatabaseManager.getInstance().getDb().close();
        for (Class<?> c : new Class<?>[] {SelectionManager.class, DatabaseManager.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Types the serial into the fragment's field and presses Next. */
    private void enter(SelectDeviceFragment fragment, String serial) {
        if (fragment.getView() == null) {
            host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        }
        ((EditText) fragment.getView().findViewById(R.id.etDeviceName)).setText(serial);
        fragment.getView().findViewById(R.id.btNext).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alphaIsSelectedDeployedAndNotSelectedTwice() {
        SelectDeviceFragment select = new SelectDeviceFragment().setDeviceType(DeviceType.ALPHA);
        enter(select, "234567");
        assertEquals(0, host.selected.size());

        enter(select, "12345");
        assertEquals(DeviceType.ALPHA, host.selected.get(0)[0]);
        assertEquals(12345, host.selected.get(0)[1]);
        LoggerDevice<?> alpha = (LoggerDevice<?>) selection.getPointStats().findAlpha(12345);
        assertNotNull(alpha.getType());

        Deployment deployment = new DeploymentHelper().createDeployment(new LatLong(52.1, 5.1), DeviceType.ALPHA, 12345, area);
        assertEquals(deployment.getId(), selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(project.getId(), 12345).getId());
        assertEquals(52.1, deployment.getCoord().getLat(), 1e-6);

        // A second install of a deployed alpha only warns.
        enter(select, "12345");
        assertEquals(1, host.selected.size());
    }

    @Test
    public void loggerIsDeployedAssignedAndGetsTheConnectionTestResult() {
        DeploymentHelper helper = new DeploymentHelper();
        LoggerDeployment2 alpha = deployAlpha(1001);
        RepeaterDeployment2 repeater = selection.getTrendStats().deployRepeater(
                selection.getSeriesStats().getOrCreateRepeater(1200001).getId(), area.getId(), new GeoCoord(52.2, 5.2), new Date());

        enter(new SelectDeviceFragment().setDeviceType(DeviceType.LOGGER), "234567");
        assertEquals(234567, host.selected.get(0)[1]);
        NodeDeployment logger = (NodeDeployment) helper.createDeployment(new LatLong(52.3, 5.3), DeviceType.LOGGER, 234567, area);

        helper.assignLoggerToAlpha(alpha, logger);
        assertEquals(logger.getId(), ((NodeDeployment) selection.getTimelineStats().findDeploymentsForAlpha(alpha.getId()).get(0)).getId());

        // Behind a repeater the logger takes the repeater's alpha and antenna connector.
        helper.assignRepeaterToAlpha(alpha, repeater);
        helper.assignLoggerToRepeater(repeater, logger);
        helper.updateRepeaterAntennaConnector(project.getId(), 1200001, app.device.StorageSlot.values()[1]);
        helper.updateLoggerRssi(project.getId(), 234567, -71);
        NodeDeployment stored = (NodeDeployment) selection.getTimelineStats().getDeployment(logger.getId());
        assertEquals(repeater.getId(), stored.getRepeaterDeployment().getId());
        assertEquals(alpha.getId(), stored.getAlphaDeployment().getId());
        assertEquals(app.device.StorageSlot.values()[1], stored.getAntennaConnectorType());
        assertEquals(-71, stored.getRssi());
    }

    @Test
    public void replacedAlphaTakesOverTheDeploymentAndItsLoggers() {
        LoggerDeployment2 old = deployAlpha(1001);
        NodeDeployment logger = selection.getTimelineStats().deployLogger(
                selection.getSpanStats().getOrCreateLogger(234567).getId(), area.getId(), new GeoCoord(52.3, 5.3), new Date());
        new DeploymentHelper().assignLoggerToAlpha(old, logger);

        EditDeviceFragment edit = new EditDeviceFragment().setMode(DeviceAction.DEVICE_REPLACE).setDeviceNumber(1001);
        edit.setDeviceType(DeviceType.ALPHA);
        enter(edit, "1002");

        InstallSummary summary = host.replaced;
        assertEquals(Integer.valueOf(1001), summary.getLoggerId());
        assertEquals(Integer.valueOf(1002), summary.getAlphaId());
        assertNull(selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(project.getId(), 1001));
        LoggerDeployment2 current = selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(project.getId(), 1002);
        assertEquals(current.getId(), summary.getRepeaterId());
        assertEquals(current.getId(), ((NodeDeployment) selection.getTimelineStats().getDeployment(logger.getId())).getAlphaDeployment().getId());
    }

    private LoggerDeployment2 deployAlpha(int serialNo) {
        return selection.getSampleStats().deployAlpha(
                selection.getPointStats().getOrCreateAlpha(serialNo).getId(), area.getId(), new GeoCoord(52.1, 5.1), new Date());
    }
}

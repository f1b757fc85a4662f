/*
 * Drives the app's main screens under Robolectric: the process-wide crash handler and its crash
 * screen, the area chooser, the alpha, logger and repeater settings screens, and the support
 * dialog. Most tests set up data through the SelectionManager singleton's stores, open a screen,
 * act on its views, then read the stores back to see what the screen saved. Work that dialogs and
 * fragments post to the main looper is run with an idle call before its results are checked.
 * Screens.dropApplication runs after every test, whatever its outcome.
 */
package eu.alvavan.zonescan.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.device.AlphaModel;
import app.device.StorageSlot;
import app.geo.model.GeoCoord;
import app.operating.OperatingType;
import app.pipe.config.PrefsUtil;
import app.resources2.ViewIds;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.DeviceType;
import app.ui.dialog.AreaChooserDialog;
import app.ui.dialog2.SupportDialog;
import app.util.AppUtils;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.ui.exception.ExceptionHandlerActivity;
import eu.alvavan.zonescan.install.device.status.DeviceItem;
import eu.alvavan.zonescan.install.settings.AlphaSettingsActivity;
import eu.alvavan.zonescan.install.settings.LoggerSettingsActivity;
import eu.alvavan.zonescan.install.settings.RepeaterSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The main screens through the manifest's application class, ZSIApplication, which opens the
 * database and installs the crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    @After
    public void dropApplication() throws Exception {
        // Runs after every test, whether it passed or failed.
        Screens.dropApplication();
    }

    @Test
    @SuppressWarnings("removal")
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void uncaughtExceptionOpensTheCrashScreen() throws Exception {
        // With lazy loading on, the test calls this before RuntimeEnvironment.getApplication
        // below, which returns the application class the manifest names.
        Screens.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        // The default uncaught-exception handler checked below must come from this class for the
        // crash path to be tested at all.
        assertTrue(app instanceof ZSIApplication);
        // The handler ends the process after starting the crash screen; here the exit is refused.
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so the test can later put the previous manager back.
        // checkExit turns System.exit into a SecurityException that carries the status, so the JVM
        // keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the handler directly on the test thread with a known exception, instead of
            // letting a real thread die.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            // If the handler returns normally, it did not try to end the process, and the test
            // fails here.
            fail("the handler should end the process");
        } catch (SecurityException expected) {
            // The handler asked to exit with status 1.
            assertEquals("exit 1", expected.getMessage());
        } finally {
            // Restored in finally, so later tests never run under the manager that refuses exit.
            System.setSecurityManager(previous);
        }

        // The handler starts the crash screen from the application context. It needs
        // FLAG_ACTIVITY_NEW_TASK to do that, which the next lines check.
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(ExceptionHandlerActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Builds the crash screen from the exact intent the handler sent, so the screen sees the
        // same extras.
        Activity screen = Robolectric.buildActivity(ExceptionHandlerActivity.class, crash).setup().get();
        Screens.forgetSharedPaths();
        // The report button shares several files at once, hence ACTION_SEND_MULTIPLE.
        screen.findViewById(R.id.bSendProblemReport).performClick();
        Intent report = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, report.getAction());
        File log = new File(app.getFilesDir(), "app.log");
        // The log in the files folder holds the exception's class and message, so the handler
        // wrote the throwable before it asked to exit.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("java.lang.IllegalStateException: boom"));
        screen.findViewById(R.id.bCloseCrashScreen).performClick();
        // The close button finishes the crash screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void areasAreCreatedRenamedChosenAndDeleted() {
        SelectionManager selection = SelectionManager.getInstance();
        // The chooser works on the selected project, so the project is created and selected first.
        int projectId = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA).getId();
        selection.setProject("Harbour");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Area2> chosen = new ArrayList<>();

        AreaChooserDialog chooser = new AreaChooserDialog(host);
        // The listener collects each area the chooser hands back when its OK is pressed.
        chooser.setAreaListener(chosen::add).show();
        chooser.findViewById(ViewIds.newAreaBtn).performClick();
        // The new-area button opens its own dialog, which is the latest dialog shown.
        Dialog newArea = ShadowDialog.getLatestDialog();
        ((EditText) newArea.findViewById(ViewIds.nameText)).setText("North");
        // After OK the list holds the new area, at position 0, already checked.
        newArea.findViewById(ViewIds.okBtn).performClick();
        ListView list = chooser.findViewById(ViewIds.areaList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, list.getCheckedItemPosition());

        // Rename applies to the checked area, which is the one just made.
        chooser.findViewById(ViewIds.editAreaBtn).performClick();
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) rename.findViewById(ViewIds.editAreaName)).setText("South");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rename is applied through work posted to the main looper. That work has to run
        // before OK reads the area's name.
        ShadowLooper.idleMainLooper();
        // OK hands the checked area to the listener and makes it the selection's area. Both now
        // carry the new name.
        chooser.findViewById(ViewIds.okBtn).performClick();
        assertEquals("South", chosen.get(0).getName());
        assertEquals("South", selection.getAreaName());

        // A fresh chooser for the same project has South checked, so delete acts on it.
        AreaChooserDialog again = new AreaChooserDialog(host);
        again.show();
        again.findViewById(ViewIds.deleteAreaBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete runs after the confirmation posts to the main looper.
        ShadowLooper.idleMainLooper();
        // The project's last area is gone, while the project itself stays.
        assertTrue(selection.getDayStats().findAreasForProject(projectId).isEmpty());
        assertNull(selection.getDayStats().findAreaForProjectAndName(projectId, "South"));
        assertNotNull(selection.getMeasStore().getProject(projectId));
    }

    @Test
    public void alphaSettingsSaveTheApnAndEnableNext() {
        // Serial 4711 is created in the store if missing. Giving it the GSM model and saving it
        // decides which communication settings the screen shows.
        Alpha alpha = (Alpha) SelectionManager.getInstance().getPointStats().getOrCreateAlpha(4711);
        alpha.setType(AlphaModel.AL820_GSM);
        SelectionManager.getInstance().getPointStats().updateAlpha(alpha);
        // The serial picks the alpha, and the flag asks for the finish row that holds the next
        // button.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AlphaSettingsActivity.class)
                .putExtra("alpha.serial.no", 4711).putExtra("show.finish.button", true);
        ActivityController<AlphaSettingsActivity> headers = Robolectric.buildActivity(AlphaSettingsActivity.class, start).setup();
        Button next = headers.get().findViewById(R.id.bNext);
        // Two headers are listed. Next stays disabled while the alpha has no APN.
        assertEquals(2, headers.get().getListAdapter().getCount());
        assertFalse(next.isEnabled());

        // the communication header shows the GSM settings of this alpha
        headers.get().onHeaderClick((PreferenceActivity.Header) headers.get().getListAdapter().getItem(0), 0);
        // The header's fragment is added by a transaction that runs only when the main looper
        // idles.
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) headers.get().getFragmentManager().getFragments().get(0);
        assertNotNull(fragment.findPreference("settings_apn"));
        // A GSM alpha gets the APN field and no Ethernet address field.
        assertNull(fragment.findPreference("settings_ethernet_ip"));
        ((EditTextPreference) fragment.findPreference("settings_apn")).setText("internet.example");
        // Changing the preference writes straight into the alpha's records in the store, under the
        // same key.
        assertEquals("internet.example", SelectionManager.getInstance().getPointStats().getRecords(alpha.getId()).getTypedValue("settings_apn"));

        // The next button turns on once the APN holds a value.
        assertTrue(next.isEnabled());
    }

    @Test
    public void deviceSettingsStoreTheAntennaConnectorsAndTheDailyMailTime() {
        SelectionManager selection = SelectionManager.getInstance();
        int projectId = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA).getId();
        int area = selection.getDayStats().createArea(projectId, "North").getId();
        selection.setProject("Harbour");
        // Deployed an hour in the past, so each deployment is the device's current one in the
        // project.
        Date deployed = new Date(System.currentTimeMillis() - 3600000L);
        selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(3001).getId(), area, new GeoCoord(52.1, 5.1), deployed);
        selection.getTrendStats().deployRepeater(selection.getSeriesStats().getOrCreateRepeater(2001).getId(), area, new GeoCoord(52.1, 5.1), deployed);

        // The screen finds the device by type and serial. Both devices were deployed in the
        // selected project above.
        Activity logger = Robolectric.buildActivity(LoggerSettingsActivity.class, new Intent().putExtra("intent.extra.device",
                new DeviceItem(DeviceType.LOGGER, null, 3001))).setup().get();
        ((ListPreference) ((PreferenceFragment) logger.getFragmentManager().findFragmentById(R.id.settings_fragment_container))
                .findPreference("settings_l_ant_con_type")).setValue("2");
        // The list value 2 is stored as EXTERNAL_2 on the logger's current deployment.
        assertEquals(StorageSlot.EXTERNAL_2, selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(projectId, 3001).getAntennaConnectorType());
        Activity repeater = Robolectric.buildActivity(RepeaterSettingsActivity.class, new Intent().putExtra("intent.extra.device",
                new DeviceItem(DeviceType.REPEATER, null, 2001))).setup().get();
        ((ListPreference) ((PreferenceFragment) repeater.getFragmentManager().findFragmentById(R.id.settings_fragment_container))
                .findPreference("settings_r_ant_con_type")).setValue("1");
        // For the repeater, the list value 1 becomes EXTERNAL_1 on its current deployment.
        assertEquals(StorageSlot.EXTERNAL_1, selection.getTrendStats().findCurrentDeploymentForProjectAndSerialNo(projectId, 2001).getAntennaConnectorType());
        // a logger with no deployment in the project opens with the connector type locked
        selection.getSpanStats().getOrCreateLogger(3002);
        Activity undeployed = Robolectric.buildActivity(LoggerSettingsActivity.class, new Intent().putExtra("intent.extra.device",
                new DeviceItem(DeviceType.LOGGER, null, 3002))).setup().get();
        // With no deployment to store it on, the connector type list opens disabled.
        assertFalse(((PreferenceFragment) undeployed.getFragmentManager().findFragmentById(R.id.settings_fragment_container))
                .findPreference("settings_l_ant_con_type").isEnabled());

        // the alpha's time header: the daily mail time (as its TimePreference stores it) in minutes of the day
        Alpha alpha = (Alpha) selection.getPointStats().getOrCreateAlpha(4711);
        alpha.setType(AlphaModel.AL820_GSM);
        selection.getPointStats().updateAlpha(alpha);
        AlphaSettingsActivity headers = Robolectric.buildActivity(AlphaSettingsActivity.class,
                new Intent().putExtra("alpha.serial.no", 4711)).setup().get();
        // Header 1 is the time header. Clicking it adds its fragment, and the idle below runs that
        // transaction.
        headers.onHeaderClick((PreferenceActivity.Header) headers.getListAdapter().getItem(1), 1);
        ShadowLooper.idleMainLooper();
        // The daily mail time goes through the default shared preferences as hours:minutes. The
        // screen copies it into the alpha's records, where 6:30 becomes 6 × 60 + 30 = 390.
        PreferenceManager.getDefaultSharedPreferences(headers).edit().putString("settings_read_daily_mail", "6:30").commit();
        assertEquals("390", selection.getPointStats().getRecords(alpha.getId()).getTypedValue("settings_read_daily_mail"));
        // an alpha serial that the store does not hold opens the headers alone
        Robolectric.buildActivity(AlphaSettingsActivity.class, new Intent().putExtra("alpha.serial.no", 4712)).setup();
    }

    @Test
    public void supportSavesTheDatabaseAndShowsAboutWithLicences() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is shown over a plain host activity, with null as its second argument.
        new SupportDialog(host, null).show();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bSaveDb).performClick();
        String db = PrefsUtil.getDatabaseName(host);
        // The backup file sits in the public downloads folder under vendor-backup-db and is named
        // from the database name plus an underscore and the database version.
        File backup = new File(AppUtils.getPublicDownloadsPath(), "vendor-backup-db/" + db + "_" + PrefsUtil.getDatabaseVersion());
        // A length above zero shows the database bytes were copied. A missing file has length 0.
        assertTrue(backup.length() > 0);

        // A second dialog is shown because saving the database left the first one unusable for the
        // next button.
        new SupportDialog(host, null).show();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bAbout).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        // The headline is the app name and the version name with two spaces between them.
        assertEquals(AppUtils.getAppName(host) + "  " + AppUtils.getVersionName(host),
                ((TextView) about.findViewById(ViewIds.about_headline)).getText().toString());
        about.findViewById(ViewIds.about_third_party).performClick();
        // The third-party link opens an alert dialog listing the licences.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}

/*
 * Drives the app's start screens under Robolectric against a CloudServer that each test gets fresh
 * in a temporary folder. Each test builds the real activities with Robolectric.buildActivity and
 * acts on their views, menus and preferences. It follows the Intents they start by reading them
 * back from the shadow activity and building the next screen from them. State is shared through
 * the default SharedPreferences and the SelectionManager singleton's store, so tests seed
 * preferences, users or projects before a screen starts and assert on those stores afterwards.
 */
package eu.alvavan.zonescan.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import app.data.export.MeasurementConverter;
import app.model.store.Records;
import app.operating.OperatingType;
import app.pipe.config.PrefsUtil;
import app.project.ProjectManager;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.selection.SelectionManager;

import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.ui.upload.AccountSettingsActivity;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.device.DeviceLocationFragment;
import eu.alvavan.zonescan.install.settings.ProjectSettingsActivity;
import eu.alvavan.zonescan.install.setup.ZSIInitializeEquipmentActivity;
import eu.alvavan.zonescan.install.setup.ZSIProjectActivity;
import eu.alvavan.zonescan.install.setup.ZSISplashActivity;

import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** The app's start: splash routing, first-run setup, account, projects and their settings. */
// native drawing, as on a device: the map's drawing thread may still draw after its view has gone
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class StartSetupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Seeded by the tests with users and projects before any screen that syncs with it opens.
     */
    private CloudServer cloud;

    @Before
    public void startCloud() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Screens.startCloud gets the application and a new "cloud" subfolder, so no test sees
        // another test's server data.
        cloud = Screens.startCloud(app, folder.newFolder("cloud"));
    }

    @After
    public void stop() throws Exception {
        // Runs even when a test fails, so the server is stopped before Screens.dropApplication and
        // the next test starts with none running.
        cloud.stop();
        Screens.dropApplication();
    }

    /**
     * Builds and resumes the splash and advances the main looper by one second so its delayed
     * routing runs. It then returns the Intent the splash started. The assertion fails if the
     * splash has not finished within that second.
     */
    private Intent splashNext() {
        ZSISplashActivity splash = Robolectric.buildActivity(ZSISplashActivity.class).setup().get();
        // Robolectric's paused main looper only runs posted and delayed tasks when told to;
        // idleFor runs those that fall due within the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void setupSavesTheEquipmentListsTheCloudProjectsAndContinuesAfterTheirSettings() throws Exception {
        // The same hash goes to the server as the user's password and into the preferences, so the
        // app's stored credentials already match what the server expects.
        String hash = MeasurementConverter.encodeString(app, "secret");
        cloud.addUser("anna", hash);
        // The store's project must take this 7 as its zsNetId once the list has synced. The ALPHA
        // type is what later leaves the list read-only.
        cloud.addProject(7, "Main Street", "ALPHA", "main@example.org", "Europe/Berlin", "anna");
        // commit writes synchronously, so the setup activity built next reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server.user", "anna")
                .putString("server.password", hash).commit();

        ZSIInitializeEquipmentActivity setup = Robolectric.buildActivity(ZSIInitializeEquipmentActivity.class).setup().get();
        ((EditText) setup.findViewById(ViewIds.etCompanyName)).setText("Waterworks ");
        ((EditText) setup.findViewById(ViewIds.etComLinkSerial)).setText("1234567");
        // The company field holds "Waterworks " with a trailing space; the stored name below has
        // none, so saving trims it.
        setup.findViewById(ViewIds.bSaveComLinkData).performClick();
        assertEquals("Waterworks", MeasurementConverter.getCompanyName(app));
        assertEquals("1234567", MeasurementConverter.getLinkPref(app));
        assertEquals(View.GONE, setup.findViewById(ViewIds.linkSetupLayout).getVisibility());

        // the list syncs with the cloud as it opens
        RecyclerView list = Screens.projectList(setup);
        // The project exists locally only because opening the list pulled it from the cloud.
        Project project = (Project) SelectionManager.getInstance().getMeasStore().findProjectByName("Main Street");
        assertEquals(7, project.getZsNetId());
        // Clicking the row opens the project's settings rather than just selecting it; the started
        // Intent is checked next.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(ViewIds.lvProjectContainer).performClick();
        Intent settings = shadowOf(setup).getNextStartedActivity();
        assertEquals(ProjectSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Credentials are marked valid after the sync's login with the seeded user and hash
        // succeeded.
        assertTrue(MeasurementConverter.hasValidCredentials(app));

        // Built from the captured Intent so the settings screen receives the same extras the list
        // put on it.
        ProjectSettingsActivity projectSettings = Robolectric.buildActivity(ProjectSettingsActivity.class, settings).setup().get();
        shadowOf(projectSettings).clickMenuItem(R.id.next);
        assertTrue(projectSettings.isFinishing());
        // Delivers the settings screen's result code back to the setup screen as onActivityResult
        // would, matched to the captured request Intent, with no data Intent.
        shadowOf(setup).receiveResult(settings, shadowOf(projectSettings).getResultCode(), null);
        // an alpha project leaves the list read-only; back from it continues to the main screen
        Screens.projectList(setup);
        // Two back presses with an idle between them. Only after the second is the navigation
        // screen started and the setup finishing. The idle lets whatever the first press posted
        // run before the second.
        setup.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        setup.onBackPressed();
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void accountSettingsStoreThePasswordHashedAndFlagALaterChange() throws Exception {
        // The server knows the user and project, but the preferences hold no account, so the
        // setup's sync cannot log in.
        cloud.addUser("anna", MeasurementConverter.encodeString(app, "secret"));
        cloud.addProject(7, "Main Street", "ALPHA", "main@example.org", "Europe/Berlin", "anna");
        // without an account the setup's list offers the account settings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("company.name", "Waterworks")
                .putString("Link_Pref_Key", "1234567").commit();
        // Company and link serial are preset, so the setup screen goes straight to its project
        // list instead of the equipment form.
        ZSIInitializeEquipmentActivity setup = Robolectric.buildActivity(ZSIInitializeEquipmentActivity.class).setup().get();
        // ProgressDialog is a subclass of AlertDialog, so the wait skips the sync's progress
        // dialog and stops at the first dialog that asks something.
        Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dialog is confirmed, the snackbar's action is what leads to the account
        // settings.
        setup.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent open;
        // getNextStartedActivity pops the queue, so Intents without an explicit component are
        // skipped until the account settings' one turns up.
        do {
            open = shadowOf(setup).getNextStartedActivity();
        } while (open.getComponent() == null);
        assertEquals(AccountSettingsActivity.class.getName(), open.getComponent().getClassName());

        // The ActivityController is kept so the screen can be paused, stopped and destroyed before
        // the list refreshes.
        ActivityController<AccountSettingsActivity> account = Robolectric.buildActivity(AccountSettingsActivity.class, open).setup();
        PreferenceFragment fragment = (PreferenceFragment) account.get().getFragmentManager().findFragmentById(ViewIds.settings_fragment_container);
        ((EditTextPreference) fragment.findPreference("server.user")).setText(" anna ");
        // a mistyped password is corrected on the same screen, and the corrected one logs in
        ((EditTextPreference) fragment.findPreference("server.password")).setText("wrong");
        ((EditTextPreference) fragment.findPreference("server.password")).setText(" secret");
        // The user typed as " anna " is stored trimmed.
        assertEquals("anna", PrefsUtil.readPref(app, "server.user"));
        // The second setText replaces "wrong", and " secret" is stored as the encodeString hash of
        // "secret", the same value the server was given.
        assertEquals(MeasurementConverter.encodeString(app, "secret"), PrefsUtil.readPref(app, "server.password"));
        // Filling in an account that was incomplete does not count as a change, so the flag stays
        // false here.
        assertFalse(PreferenceHelper.getBooleanPref(app, "server.credentials.changed"));
        // The account screen is closed before the refresh so the list runs with the stored
        // credentials.
        account.pause().stop().destroy();
        shadowOf(setup).clickMenuItem(ViewIds.action_refresh);
        Screens.projectList(setup);

        // once the account is complete, a change asks the project list to start anew
        account = Robolectric.buildActivity(AccountSettingsActivity.class).setup();
        fragment = (PreferenceFragment) account.get().getFragmentManager().findFragmentById(ViewIds.settings_fragment_container);
        ((EditTextPreference) fragment.findPreference("server.user")).setText("bert");
        // With user and password already stored, changing the user sets the flag that asks the
        // project list to start anew.
        assertTrue(PreferenceHelper.getBooleanPref(app, "server.credentials.changed"));
    }

    @Test
    public void projectIsCreatedWhenNoneIsChosenThenEditedAndDeleted() throws Exception {
        // Nothing is selected, so the navigation screen immediately starts the project screen in
        // create mode.
        ZSINavigationActivity main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(ZSIProjectActivity.class.getName(), create.getComponent().getClassName());
        ZSIProjectActivity screen = Robolectric.buildActivity(ZSIProjectActivity.class, create).setup().get();
        // the mail settings of a project without a name open nothing: the screen stays
        shadowOf(screen).clickMenuItem(R.id.project_mail_settings);
        // The toast text is the Project_Name_Empty string and the screen stays open, so the mail
        // settings need a name first.
        assertEquals(app.getString(StringResources.Project_Name_Empty), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        ((EditText) screen.findViewById(ViewIds.etProjectName)).setText("Harbour");
        ((EditText) screen.findViewById(ViewIds.etCloudProjectName)).setText("Harbour cloud");
        ((Spinner) screen.findViewById(ViewIds.spProjectType)).setSelection(OperatingType.NBIOT.ordinal());
        screen.findViewById(ViewIds.bSaveProjectData).performClick();
        Project project = (Project) SelectionManager.getInstance().getMeasStore().findProjectByName("Harbour");
        assertEquals("Harbour cloud", project.getZsNetName());
        assertEquals(OperatingType.NBIOT, project.getOperatingType());
        // Saving a new project also makes it the current selection, which the project menu below
        // relies on to edit it.
        assertEquals("Harbour", SelectionManager.getInstance().getProjectName());
        assertEquals(ZSINavigationActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the project menu edits the current project: a rename, then the delete
        main = Robolectric.buildActivity(ZSINavigationActivity.class).setup().get();
        // item_edit starts the project screen for the current project; its Intent is reused below
        // for both the rename and the delete.
        shadowOf(main).clickMenuItem(R.id.item_edit);
        Intent edit = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(ZSIProjectActivity.class, edit).setup().get();
        EditText name = screen.findViewById(ViewIds.etProjectName);
        assertEquals("Harbour", name.getText().toString());
        name.setText("Harbour West");
        screen.findViewById(ViewIds.bSaveProjectData).performClick();
        // The rename keeps the project's id, so it is looked up by the id taken before the rename.
        assertEquals("Harbour West", SelectionManager.getInstance().getMeasStore().getProject(project.getId()).getName());

        screen = Robolectric.buildActivity(ZSIProjectActivity.class, edit).setup().get();
        // Idling lets the toolbar menu be inflated and its items' visibility set before the delete
        // item is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(ViewIds.action_delete).isVisible());
        shadowOf(screen).clickMenuItem(ViewIds.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity deleting = shadowOf(screen);
        // peekNextStartedActivity does not pop the queue, so the same Intent can still be taken
        // below to build the main screen.
        Screens.waitFor(() -> deleting.peekNextStartedActivity().getComponent() != null);
        assertNull(SelectionManager.getInstance().getMeasStore().getProject(project.getId()));
        // nothing stays selected: the main screen asks for one
        main = Robolectric.buildActivity(ZSINavigationActivity.class, deleting.getNextStartedActivity()).setup().get();
        assertEquals(ZSIProjectActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void projectSettingsProvisionTheMailServerOrGateTheGatewayNext() {
        SelectionManager selection = SelectionManager.getInstance();
        Project harbour = (Project) selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        // The project gets a mail address before its settings open, and the mail preferences are
        // set up from it when the screen starts.
        new ProjectManager().saveEmail(harbour, "harbour@example.org");
        // The settings screen takes the mail.host system property as the POP3 server, as the
        // assertion below shows. The finally block clears it so no later test sees it.
        System.setProperty("mail.host", "127.0.0.1");
        try {
            ActivityController<ProjectSettingsActivity> mail = Robolectric.buildActivity(ProjectSettingsActivity.class,
                    new Intent(app, ProjectSettingsActivity.class).putExtra(ProjectSettingsActivity.PROJECT_ID_EXTRA, harbour.getId())).setup();
            assertEquals("127.0.0.1", PrefsUtil.readPref(app, "settings_pop3_server"));
            PreferenceFragment fragment = (PreferenceFragment) mail.get().getFragmentManager().findFragmentById(R.id.settings_fragment_container);
            ((EditTextPreference) fragment.findPreference("settings_pop3_port")).setText("1110");
            // Pausing the screen is what copies the preference values into the project's stored
            // settings.
            mail.pause();
            Records stored = selection.getMeasStore().getProjectSettings(harbour.getId());
            assertEquals("1110", stored.getTypedValue("settings_pop3_port"));
            // The stored SMTP user id equals the POP3 user id held in the preferences.
            assertEquals(PrefsUtil.readPref(app, "settings_pop3_userid"), stored.getTypedValue("settings_smtp_userid"));
        } finally {
            System.clearProperty("mail.host");
        }

        int nbiot = selection.getMeasStore().createProject("Meters", OperatingType.NBIOT).getId();
        // The NB-IoT project is made current before its settings open.
        selection.setProject("Meters");
        ActivityController<ProjectSettingsActivity> gateway = Robolectric.buildActivity(ProjectSettingsActivity.class,
                new Intent(app, ProjectSettingsActivity.class).putExtra(ProjectSettingsActivity.PROJECT_ID_EXTRA, nbiot)).setup();
        PreferenceFragment fragment = (PreferenceFragment) gateway.get().getFragmentManager().findFragmentById(R.id.settings_fragment_container);
        ((EditTextPreference) fragment.findPreference("settings_gateway_apn")).setText("iot.example");
        // Idling lets the options menu be refreshed after the preference change. With only the APN
        // set, Next stays disabled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(gateway.get()).getOptionsMenu().findItem(R.id.next).isEnabled());
        ((MultiSelectListPreference) fragment.findPreference("settings_nw_bands")).setValues(new HashSet<>(Arrays.asList("8", "20")));
        shadowOf(Looper.getMainLooper()).idle();
        // Once network bands 8 and 20 are chosen as well, Next is enabled, and pressing it
        // finishes with RESULT_OK.
        assertTrue(shadowOf(gateway.get()).getOptionsMenu().findItem(R.id.next).isEnabled());
        shadowOf(gateway.get()).clickMenuItem(R.id.next);
        assertEquals(Activity.RESULT_OK, shadowOf(gateway.get()).getResultCode());
    }

    @Test
    public void splashOpensSetupUntilCompanyAndCredentialsThenTheMap() {
        // With no company name and no valid credentials stored, the splash routes to the equipment
        // setup.
        assertEquals(ZSIInitializeEquipmentActivity.class.getName(), splashNext().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("company.name", "Waterworks")
                .putBoolean("isValidCredentials", true).commit();
        SelectionManager selection = SelectionManager.getInstance();
        int projectId = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA).getId();
        // A project and an area inside it are created and both selected; the next splash goes to
        // the navigation screen.
        selection.getDayStats().createArea(projectId, "North");
        selection.setProject("Harbour");
        selection.setArea("North");
        Intent main = splashNext();
        assertEquals(ZSINavigationActivity.class.getName(), main.getComponent().getClassName());

        ZSINavigationActivity navigation = Robolectric.buildActivity(ZSINavigationActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The navigation screen's first fragment is the device location map.
        assertTrue(navigation.getSupportFragmentManager().getFragments().get(0) instanceof DeviceLocationFragment);
    }
}

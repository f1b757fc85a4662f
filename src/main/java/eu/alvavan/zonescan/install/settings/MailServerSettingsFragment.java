/*
 * Edits the SMTP and POP3 mail settings of one project. setProject must come before onCreate,
 * because onCreate loads that project's settings record from the measurement store. Each change in
 * the shared preference screen is copied into that in-memory record under the same key. onPause
 * writes the whole record back with putRecords. When the flag keyed "settings_alvavan_mail" is
 * turned on, the record is also passed to InstallHelper.provisionMailSettings.
 */
package eu.alvavan.zonescan.install.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.model.store.Records;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.InstallHelper;
import eu.alvavan.zonescan.install.R;

public class MailServerSettingsFragment extends BasePreferenceFragment {

    /**
     * In-memory copy of the project's settings. It stays null when no project was set before
     * onCreate, and it is only written back in onPause.
     */
    private Records preferences;
    // Project containing this mail server settings.
    private Project2 project;

    /**
     * Mirrors a single changed key from the default shared preferences into the record. Ports are
     * stored as strings and auth is stored as a boolean. Keys not listed here are ignored, so a
     * new preference needs its own case before it is persisted.
     */
    private void saveChangedPreference(String key) {
        switch(key) {
            case "settings_smtp_server":
                preferences.put("settings_smtp_server", PreferenceHelper.getStringPref(getActivity(), "settings_smtp_server"));
                break;
            case "settings_smtp_port":
                preferences.put("settings_smtp_port", PreferenceHelper.getStringPref(getActivity(), "settings_smtp_port"));
                break;
            case "settings_smtp_userid":
                preferences.put("settings_smtp_userid", PreferenceHelper.getStringPref(getActivity(), "settings_smtp_userid"));
                break;
            case "settings_smtp_password":
                preferences.put("settings_smtp_password", PreferenceHelper.getStringPref(getActivity(), "settings_smtp_password"));
                break;
            case "settings_smtp_auth":
                preferences.put("settings_smtp_auth", PreferenceHelper.getBooleanPref(getActivity(), "settings_smtp_auth"));
                break;
            case "settings_smtp_sender_address":
                preferences.put("settings_smtp_sender_address", PreferenceHelper.getStringPref(getActivity(), "settings_smtp_sender_address"));
                break;
            case "settings_pop3_server":
                preferences.put("settings_pop3_server", PreferenceHelper.getStringPref(getActivity(), "settings_pop3_server"));
                break;
            case "settings_pop3_port":
                preferences.put("settings_pop3_port", PreferenceHelper.getStringPref(getActivity(), "settings_pop3_port"));
                break;
            case "settings_pop3_userid":
                preferences.put("settings_pop3_userid", PreferenceHelper.getStringPref(getActivity(), "settings_pop3_userid"));
                break;
            case "settings_pop3_password":
                preferences.put("settings_pop3_password", PreferenceHelper.getStringPref(getActivity(), "settings_pop3_password"));
                break;
        }
    }

    /**
     * Returns this so the call can be chained right after construction, before the fragment is
     * attached.
     */
    public MailServerSettingsFragment setProject(Project2 project) {
        this.project = project;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.Mail_Server_Settings);
        if(project != null) {
            preferences = SelectionManager.getInstance().getMeasStore().getProjectSettings(project.getId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike the other settings screens, this one writes its changes back as a batch, and only
        // when the fragment pauses.
        SelectionManager.getInstance().getMeasStore().putRecords(project.getId(), preferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // The flag is stored first, so provisioning receives a record that already holds the new
        // value. Turning the flag off only stores false and leaves the other mail fields as they
        // are.
        if ("settings_alvavan_mail".equalsIgnoreCase(key)) {
            boolean prefValue = PreferenceHelper.getBooleanPref(getActivity(), "settings_alvavan_mail");
            preferences.put("settings_alvavan_mail", prefValue);

            if (prefValue) {
                InstallHelper.provisionMailSettings(project, preferences);
            }
        } else {
            saveChangedPreference(key);
        }
    }

    @Override
    protected int getPreferencesRes() {
        return R.xml.mail_server_pref;
    }

    @Override
    protected int getTitleRes() {
        return R.string.Mail_Server_Settings;
    }
}

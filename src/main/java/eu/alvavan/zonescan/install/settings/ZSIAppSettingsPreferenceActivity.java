/*
 * Shows the app-wide settings headers, seeds the general preference defaults on creation, and
 * routes Back either through the header screens or out to the navigation activity.
 */
package eu.alvavan.zonescan.install.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.alvavan.common.android.ui.preferences.LoggedPreferenceActivity;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;

import java.util.List;

public class ZSIAppSettingsPreferenceActivity extends LoggedPreferenceActivity {

    /**
     * Starting navigation and then finishing removes this activity from the back stack.
     */
    public void openNavigation() {
        Intent intent = new Intent(this, ZSINavigationActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.app_settings_header, target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.Settings);
        PreferenceManager.setDefaultValues(this, R.xml.general_pref, true);
    }

    @Override
    public void onBackPressed() {
        // With a header recorded that isn't the one with this id, Back goes to the framework and
        // the record is cleared; with no header recorded, or with that header, the navigation
        // activity opens instead.
        if(getLastHeaderId() != null && !getLastHeaderId().equals(Long.valueOf(2131296319))) {
            super.onBackPressed();
            this.setLastHeaderId(null);
        } else {
            this.openNavigation();
        }

    }
}

/*
 * Shows the general display preferences from a fixed XML resource; the title is both set in
 * onCreate, after the base class has run, and returned by getTitleRes.
 */
package eu.alvavan.zonescan.install.settings;

import android.os.Bundle;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.zonescan.install.R;

public class DeviceDisplayPreferenceFragment extends BasePreferenceFragment {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleRes(R.string.General_Display_Settings);
    }

    protected int getPreferencesRes() {
        return R.xml.device_display_pref;
    }

    protected int getTitleRes() {
        return R.string.General_Display_Settings;
    }

}

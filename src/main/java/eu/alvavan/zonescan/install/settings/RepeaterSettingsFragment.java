package eu.alvavan.zonescan.install.settings;

import android.content.SharedPreferences;

import app.selection.SelectionManager;
import app.device.StorageSlot;
import measurement.repeater.RepeaterDeployment2;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.install.DeploymentHelper;

public class RepeaterSettingsFragment extends BasePreferenceFragment {

    private RepeaterDeployment2 device;

    /**
     * Uses the same ordinal encoding as the logger settings; fromId reads it back on change.
     */
    private void updateAntennaConnectorPreference() {
        if(device != null && device.getAntennaConnectorType() != null) {
            setListValue("settings_r_ant_con_type", Integer.toString(device.getAntennaConnectorType().ordinal()));
        }
    }

    public void setDevice(RepeaterDeployment2 device) {
        this.device = device;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so a device set after creation is still shown.
        updateAntennaConnectorPreference();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        switch (key) {
            case "settings_r_ant_con_type":
                String repeaterAntennaConnectorValue = PreferenceHelper.getStringPref(getActivity(), "settings_r_ant_con_type");
                // A missing or empty value, or no device, stores nothing.
                if (repeaterAntennaConnectorValue != null && !repeaterAntennaConnectorValue.isEmpty() && device != null) {
                    StorageSlot connectorType = StorageSlot.fromId(Integer.parseInt(repeaterAntennaConnectorValue));
                    new DeploymentHelper().updateRepeaterAntennaConnector(SelectionManager.getInstance().getProjectId(), device.getDevice().getSerialNo(),  connectorType);
                }
                break;
        }
    }

    @Override
    public int getPreferencesRes() {
        return R.xml.repeater_settings_pref;
    }

    @Override
    public int getTitleRes() {
        return R.string.Repeater_Settings;
    }
}

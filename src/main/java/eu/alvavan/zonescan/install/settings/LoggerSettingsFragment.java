/*
 * Shows and edits the antenna connector type of one logger node deployment. The caller hands the
 * deployment in through setDevice, and onResume copies its connector type into the list
 * preference. When the user picks a new entry, onSharedPreferenceChanged turns the stored string
 * back into a StorageSlot and sends it to DeploymentHelper for the current project and the
 * device's serial number.
 */
package eu.alvavan.zonescan.install.settings;

import android.content.SharedPreferences;
import android.preference.ListPreference;

import app.selection.SelectionManager;
import app.device.StorageSlot;
import app.sensor.deployment.device.node.NodeDeployment;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.install.DeploymentHelper;

public class LoggerSettingsFragment extends BasePreferenceFragment {

    /**
     * Null until setDevice is called; every method here checks for null before using it.
     */
    private NodeDeployment device;

    /**
     * Writes the enum ordinal as a string, for example ordinal 2 becomes "2". Nothing is written
     * when there is no device or no connector type, so the list keeps its previous value.
     */
    private void updateAntennaConnectorPreference() {
        if(device != null && device.getAntennaConnectorType() != null) {
            setListValue("settings_l_ant_con_type", Integer.toString(device.getAntennaConnectorType().ordinal()));
        }
    }

    /**
     * Should be called before onResume, which leaves the connector type disabled when no device
     * is set.
     */
    public void setDevice(NodeDeployment device) {
        this.device = device;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAntennaConnectorPreference();
        ListPreference antennaConnectorPref = (ListPreference) getPreferenceScreen().findPreference("settings_l_ant_con_type");
        // Editable only when a device is set and it has no repeater deployment; a logger behind a
        // repeater keeps the list read-only.
        antennaConnectorPref.setEnabled(device != null && device.getRepeaterDeployment() == null);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        switch (key) {
            case "settings_l_ant_con_type":
                String loggerAntennaConnectorValue = PreferenceHelper.getStringPref(getActivity(), "settings_l_ant_con_type");
                // An empty or missing value, or no device, means there is nothing to send. A value
                // that is not a number would make Integer.parseInt throw.
                if (loggerAntennaConnectorValue != null && !loggerAntennaConnectorValue.isEmpty() && device != null) {
                    // The stored string is the ordinal text written above, read back as an int and
                    // resolved through StorageSlot.fromId.
                    StorageSlot connectorType = StorageSlot.fromId(Integer.parseInt(loggerAntennaConnectorValue));
                    new DeploymentHelper().updateLoggerAntennaConnector(SelectionManager.getInstance().getProjectId(), device.getDevice().getSerialNo(), connectorType);
                }
                break;
        }
    }

    @Override
    public int getPreferencesRes() {
        return R.xml.logger_settings_pref;
    }

    @Override
    public int getTitleRes() {
        return R.string.Logger_Settings;
    }
}

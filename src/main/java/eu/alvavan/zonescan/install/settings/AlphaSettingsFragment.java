/*
 * Edits one logger device's APN and Ethernet settings as a preference screen backed by that
 * device's stored records. onCreate finds the device from the serial number argument and loads its
 * records; onResume copies the record values into the preference widgets; each later preference
 * change is copied back into the records, stored through SelectionManager, and reported to the
 * host activity, which must implement SettingsChangeListener. The records object is the shared
 * state: edits go into it first, then the whole set is stored. The preference layout is chosen by
 * device model.
 */
package eu.alvavan.zonescan.install.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import app.selection.SelectionManager;
import app.data.export.MeasurementConverter;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.model.store.Records;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.R;

public class AlphaSettingsFragment extends BasePreferenceFragment {
    /**
     * Null when no device was found, in which case loadPreferences does nothing.
     */
    private Records records;
    /**
     * Set in onAttach to the host activity.
     */
    private SettingsChangeListener listener;
    private LoggerDevice device;

    /**
     * Both savers change only the in-memory records; onSharedPreferenceChanged stores them
     * afterwards.
     */
    private void saveBoolean(String key, boolean value) {
        this.records.put(key, value);
    }

    private void saveString(String key, String value) {
        this.records.put(key, value);
    }

    private void loadPreferences() {
        // Runs on each resume so the widgets show the values stored for this device, not just what
        // the shared preferences held.
        if(this.records != null) {
            this.setEditTextValue("settings_apn", (String)this.records.getTypedValue("settings_apn"));
            this.setEditTextValue("settings_apn_user_id", (String)this.records.getTypedValue("settings_apn_user_id"));
            this.setEditTextValue("settings_apn_password", (String)this.records.getTypedValue("settings_apn_password"));
            this.setEditTextValue("settings_apn_pin", (String)this.records.getTypedValue("settings_apn_pin"));
            // The band is read as a String, matching the string form applyDefaultSettings seeds.
            this.setListValue("settings_apn_band", (String)this.records.getTypedValue("settings_apn_band"));
            // DHCP is the only Boolean here; every other field is a String.
            this.setCheckBoxValue("settings_ethernet_dhcp", (Boolean)this.records.getTypedValue("settings_ethernet_dhcp"));
            this.setEditTextValue("settings_ethernet_ip", (String)this.records.getTypedValue("settings_ethernet_ip"));
            this.setEditTextValue("settings_ethernet_net_mask", (String)this.records.getTypedValue("settings_ethernet_net_mask"));
            this.setEditTextValue("settings_ethernet_router", (String)this.records.getTypedValue("settings_ethernet_router"));
            this.setEditTextValue("settings_ethernet_dns", (String)this.records.getTypedValue("settings_ethernet_dns"));
        }

    }

    private boolean validateIpAddress(String ipAddr) {
        // On failure the user sees a long toast and the caller leaves the record unchanged.
        if(!MeasurementConverter.isIpAddress(ipAddr)) {
            Toast.makeText(this.getActivity(), R.string.Invalid_IP, Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public int getPreferencesRes() {
        // AL820_GSM and any type not listed use the GSM layout; the host activity seeds defaults
        // from the same three files. device is dereferenced, so it must be set first, which
        // onCreate does.
        switch(this.device.getType()) {
            case ALPHA_V2:
                return R.xml.alpha_v2_settings;
            case AL820_ETH:
                return R.xml.alpha_ethernet_settings;
            default:
                return R.xml.alpha_gms_settings;
        }
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast makes the listener interface a hard requirement: any other host activity
            // fails at attach time.
            this.listener = (SettingsChangeListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // The argument holds the serial number the activity put under this key; device and records
        // are resolved before super.onCreate so getPreferencesRes can already read device.
        if(this.getArguments() != null) {
            int deviceId = this.getArguments().getInt("alpha.serial.no");
            this.device = (LoggerDevice) SelectionManager.getInstance().getPointStats().findAlpha(deviceId);
        }

        if(this.device != null) {
            this.records = SelectionManager.getInstance().getPointStats().getRecords(this.device.getId());
        }

        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        this.loadPreferences();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Mapping keys to indexes first leaves unknown keys at -1, which matches no save case.
        byte keyIndex = -1;
        switch (key) {
            case "settings_apn":
                keyIndex = 0;
                break;
            case "settings_apn_user_id":
                keyIndex = 1;
                break;
            case "settings_apn_password":
                keyIndex = 2;
                break;
            case "settings_apn_pin":
                keyIndex = 3;
                break;
            case "settings_apn_band":
                keyIndex = 4;
                break;
            case "settings_ethernet_dhcp":
                keyIndex = 5;
                break;
            case "settings_ethernet_ip":
                keyIndex = 6;
                break;
            case "settings_ethernet_net_mask":
                keyIndex = 7;
                break;
            case "settings_ethernet_router":
                keyIndex = 8;
                break;
            case "settings_ethernet_dns":
                keyIndex = 9;
        }

        String apnName;
        switch (keyIndex) {
            case 0:
                apnName = PreferenceHelper.getStringPref(this.getActivity(), "settings_apn");
                this.saveString("settings_apn", apnName);
                break;
            case 1:
                apnName = PreferenceHelper.getStringPref(this.getActivity(), "settings_apn_user_id");
                this.saveString("settings_apn_user_id", apnName);
                break;
            case 2:
                apnName = PreferenceHelper.getStringPref(this.getActivity(), "settings_apn_password");
                this.saveString("settings_apn_password", apnName);
                break;
            case 3:
                apnName = PreferenceHelper.getStringPref(this.getActivity(), "settings_apn_pin");
                this.saveString("settings_apn_pin", apnName);
                break;
            case 4:
                apnName = PreferenceHelper.getStringPref(this.getActivity(), "settings_apn_band");
                this.saveString("settings_apn_band", apnName);
                break;
            case 5:
                boolean dhcpEnabled = PreferenceHelper.getBooleanPref(this.getActivity(), "settings_ethernet_dhcp");
                this.saveBoolean("settings_ethernet_dhcp", dhcpEnabled);
                break;
            case 6:
                String ipAddr = PreferenceHelper.getStringPref(this.getActivity(), "settings_ethernet_ip");
                // Example: if the IP text fails the check, a toast appears and the records keep
                // the previous IP, yet the records are still stored and the listener still called
                // below.
                if(this.validateIpAddress(ipAddr)) {
                    this.saveString("settings_ethernet_ip", ipAddr);
                }
                break;
            case 7:
                ipAddr = PreferenceHelper.getStringPref(this.getActivity(), "settings_ethernet_net_mask");
                if(this.validateIpAddress(ipAddr)) {
                    this.saveString("settings_ethernet_net_mask", ipAddr);
                }
                break;
            case 8:
                ipAddr = PreferenceHelper.getStringPref(this.getActivity(), "settings_ethernet_router");
                if(this.validateIpAddress(ipAddr)) {
                    this.saveString("settings_ethernet_router", ipAddr);
                }
                break;
            case 9:
                ipAddr = PreferenceHelper.getStringPref(this.getActivity(), "settings_ethernet_dns");
                if(this.validateIpAddress(ipAddr)) {
                    this.saveString("settings_ethernet_dns", ipAddr);
                }
        }

        // Reached for every key, including unknown ones and rejected addresses, so each change
        // ends with a store and a callback.
        SelectionManager.getInstance().getPointStats().putRecords(this.device.getId(), this.records);
        if(this.listener != null) {
            // The host activity recomputes its Next button from these records.
            this.listener.onSettingsChanged(this.records);
        }

    }

    public int getTitleRes() {
        return R.string.Alpha_Settings;
    }

    /**
     * Implemented by the host activity; onAttach enforces it.
     */
    public interface SettingsChangeListener {
        void onSettingsChanged(Records records);
    }
}

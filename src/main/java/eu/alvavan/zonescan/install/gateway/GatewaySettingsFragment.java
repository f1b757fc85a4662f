/*
 * Preference screen that edits one project's gateway and network settings. setDevice must be
 * called before onCreate so the project's settings Records can be loaded. On each resume, missing
 * defaults are written, stored values are pushed into the preference widgets, and the current UTC
 * offset of the project's time zone is recomputed. Every preference change is copied back into the
 * Records, the whole Records is saved through putRecords, and the new value is passed to the
 * hosting activity's listener.
 */
package eu.alvavan.zonescan.install.gateway;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.model.store.Records;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

import eu.alvavan.zonescan.install.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class GatewaySettingsFragment extends BasePreferenceFragment {
    /**
     * Stays null when no device was set before onCreate; initDefaults and loadSettings then do
     * nothing, but onSharedPreferenceChanged still dereferences it.
     */
    private Records settings;

    public interface OnSettingChangedListener {
        void onSettingChanged(String key, String value);
    }

    private OnSettingChangedListener listener;

    private Project2 device;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The hosting activity must implement OnSettingChangedListener; otherwise attaching
            // fails with ClassCastException.
            listener = (OnSettingChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitleRes(R.string.Gateway_Settings);
        // The settings are loaded only here, so a device set after onCreate is never read.
        if (device != null) {
            this.settings = SelectionManager.getInstance().getMeasStore().getProjectSettings(device.getId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults are written first so that loadSettings shows them in the widgets.
        this.initDefaults();
        this.loadSettings();
    }

    private void setPreferenceSummary(String key, String summary) {
        findPreference(key).setSummary(summary);
    }

    private void updateBands(String key, String values) {
        // The selection always comes from the stored band setting, not from the values argument,
        // which is only used as the summary text.
        String bands = (String)this.settings.getTypedValue("settings_nw_bands");
        if(bands == null || bands.isEmpty()) {
            setMultiSelectValues(key, Collections.emptySet());
        }

        // For example " 20, 8" becomes the set {"20","8"}, which is both selected in the widget
        // and written to shared preferences.
        if(bands != null && !bands.isEmpty()) {
            Set<String> newValues = new HashSet<>();
            for(String b : bands.split(",")) {
                newValues.add(b.trim());
            }

            this.setMultiSelectValues(key, newValues);
            PreferenceHelper.putStringSetPref(getActivity(), key, newValues);
            this.setPreferenceSummary(key, values);
        }
    }

    /**
     * Each default is written to both shared preferences and the Records, and only when the key is
     * null; an empty string stays as it is.
     */
    private void initDefaults() {
        if(this.settings == null) {
            return;
        }
        String gwAddress = this.settings.getTypedValue("settings_gateway_address");
        if(gwAddress == null) {
            PreferenceHelper.putStringPref(getActivity(), "settings_gateway_address", "203.0.113.10");
            this.settings.put("settings_gateway_address", "203.0.113.10");
        }


        String gwPort = this.settings.getTypedValue("settings_gateway_port");
        if(gwPort == null) {
            PreferenceHelper.putStringPref(getActivity(), "settings_gateway_port", "45709");
            this.settings.put("settings_gateway_port", "45709");
        }

        String operator = this.settings.getTypedValue("settings_nw_contact_time");
        if(operator == null) {
            // A default of "5" means GatewayConfig schedules contact five minutes after the moment
            // the parameters are built.
            PreferenceHelper.putStringPref(getActivity(), "settings_nw_contact_time", "5");
            this.settings.put("settings_nw_contact_time", "5");
        }

        String nw_bands = this.settings.getTypedValue("settings_nw_bands");
        // With no bands stored, this clears the multi-select widget.
        if(nw_bands == null || nw_bands.isEmpty()) {
            this.updateBands("settings_nw_bands", this.settings.getTypedValue("settings_nw_bands"));
        }
    }

    private void loadSettings() {
        if(this.settings != null) {
            setEditTextValue("settings_gateway_address", this.settings.getTypedValue("settings_gateway_address"));
            setEditTextValue("settings_gateway_port", this.settings.getTypedValue("settings_gateway_port"));
            setEditTextValue("settings_gateway_apn", this.settings.getTypedValue("settings_gateway_apn"));
            setEditTextValue("settings_nw_operator", this.settings.getTypedValue("settings_nw_operator"));
            setEditTextValue("settings_gateway_pin", this.settings.getTypedValue("settings_gateway_pin"));
            setEditTextValue("settings_nw_username", this.settings.getTypedValue("settings_nw_username"));
            setEditTextValue("settings_nw_password", this.settings.getTypedValue("settings_nw_password"));
            setContactTimeSummary("settings_nw_contact_time", this.settings.getTypedValue("settings_nw_contact_time"));

            updateBands("settings_nw_bands", this.settings.getTypedValue("settings_nw_bands"));

            // The offset is recomputed on every resume, so it follows daylight saving changes and
            // is saved together with the next change.
            this.saveContactTimeOffset();
        }
    }

    private void setContactTimeSummary(String key, String contactTime) {
        findPreference(key).setSummary(String.format(getString(R.string.Network_Contact_Summary), contactTime));
    }

    private void saveContactTimeOffset() {
        int offsetMinutes = getTimeOffsetMinutes();

        this.settings.put("settings_nw_contact_time_offset", Integer.toString(offsetMinutes));
        this.setEditTextValue("settings_nw_contact_time_offset", this.formatTimeOffset(offsetMinutes));
    }

    // Formats a minute offset as "+HH:MM" / "-HH:MM"
    private String formatTimeOffset(int offsetInMinutes) {
        // toHours truncates toward zero, so -330 gives -5 hours and -30 remaining minutes,
        // formatted as "-05:30"; 90 gives "+01:30".
        long hours = TimeUnit.MINUTES.toHours(offsetInMinutes);
        long remainMinutes = offsetInMinutes - TimeUnit.HOURS.toMinutes(hours);
        String offsetText = String.format(Locale.ENGLISH, "%02d:%02d", Math.abs(hours), Math.abs(remainMinutes));

        return (offsetInMinutes >= 0 ? "+" : "-") + offsetText;
    }

    // Offset of the project's time zone (or the device's default) from UTC, in minutes
    private int getTimeOffsetMinutes() {
        TimeZone timeZone = TimeZone.getDefault();
        // A stored project time zone id overrides the device default; TimeZone.getTimeZone returns
        // GMT for an id it does not recognise.
        if(this.settings.getTypedValue("project.time.zone.id") != null) {
            timeZone = TimeZone.getTimeZone((String) this.settings.getTypedValue("project.time.zone.id"));
        }

        Calendar calendar = GregorianCalendar.getInstance(timeZone);

        // getOffset at the current instant includes daylight saving, e.g. 7200000 ms becomes 120
        // minutes.
        return (int)TimeUnit.MILLISECONDS.toMinutes(timeZone.getOffset(calendar.getTimeInMillis()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Each known key copies its shared preference value into the Records; the band set is
        // stored as a single string, and the band and contact time keys also refresh their
        // summaries.
        switch (key) {
            case "settings_gateway_address": {
                this.settings.put(key, PreferenceHelper.getStringPref(getActivity(), key));
                break;
            }
            case "settings_gateway_port": {
                this.settings.put(key, PreferenceHelper.getStringPref(getActivity(), key));
                break;
            }
            case "settings_gateway_apn": {
                this.settings.put(key, PreferenceHelper.getStringPref(getActivity(), key));
                break;
            }
            case "settings_nw_operator": {
                this.settings.put(key, PreferenceHelper.getStringPref(getActivity(), key));
                break;
            }
            case "settings_gateway_pin": {
                this.settings.put(key, PreferenceHelper.getStringPref(getActivity(), key));
                break;
            }
            case "settings_nw_username": {
                this.settings.put(key, PreferenceHelper.getStringPref(getActivity(), key));
                break;
            }
            case "settings_nw_password": {
                this.settings.put(key, PreferenceHelper.getStringPref(getActivity(), key));
                break;
            }
            case "settings_nw_bands": {
                this.settings.put(key, PreferenceHelper.getStringSetAsString(getActivity(), key));
                this.setPreferenceSummary(key, this.settings.getTypedValue(key));
                break;
            }
            case "settings_nw_contact_time": {
                this.settings.put(key, PreferenceHelper.getStringPref(getActivity(), key));
                this.setContactTimeSummary(key, PreferenceHelper.getStringPref(getActivity(), key));
                break;
            }
        }

        // The whole Records is saved after every change, including keys not handled above, and the
        // listener then receives the stored value for that key.
        SelectionManager.getInstance().getMeasStore().putRecords(this.device.getId(), this.settings);
        if(listener != null) {
            listener.onSettingChanged(key, this.settings.getTypedValue(key));
        }
    }

    @Override
    protected int getPreferencesRes() {
        return R.xml.nbiot_gateway_pref;
    }

    /**
     * Returns this so it can be chained after construction; the call has to come before onCreate.
     */
    public GatewaySettingsFragment setDevice(Project2 device) {
        this.device = device;
        return this;
    }

    @Override
    protected int getTitleRes() {
        return R.string.Gateway_Settings;
    }
}

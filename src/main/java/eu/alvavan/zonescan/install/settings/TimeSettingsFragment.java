/*
 * Edits the daily mail read time of one logger device, shown as hour and minute and stored in the
 * device's records as the string form of the integer DateFormats.toMinuteOfDay returns. onCreate
 * resolves the device from the serial number argument and loads its records. onResume turns the
 * stored number back into hour and minute for the TimePreference. Each change of that preference
 * is parsed, converted and stored through SelectionManager.
 */
package eu.alvavan.zonescan.install.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.selection.SelectionManager;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.model.store.Records;
import datetime.DateFormats;

import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.ui.preferences.TimePreference;
import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.zonescan.install.R;

import java.util.Calendar;
import java.util.Date;

public class TimeSettingsFragment extends BasePreferenceFragment {
    private Records records;
    private LoggerDevice device;

    /**
     * Builds a Date for today at the given time with seconds and milliseconds zeroed; fields 11 to
     * 14 are Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND.
     */
    private Date toDate(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(11, hour);
        c.set(12, minute);
        c.set(13, 0);
        c.set(14, 0);
        return c.getTime();
    }

    // Stores the "HH:mm" preference value as minutes in the device settings
    private void saveReadDailyMail() {
        String valueString = PreferenceHelper.getStringPref(this.getActivity(), "settings_read_daily_mail");
        if(valueString != null && !valueString.isEmpty()) {
            // Example: "07:30" splits into "07" and "30", giving toDate(7, 30), whose DateFormats
            // number is stored as a decimal string.
            String[] split = valueString.split(":");
            Date date = this.toDate(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
            int minutes = DateFormats.toMinuteOfDay(date);
            this.records.put("settings_read_daily_mail", Integer.toString(minutes));
        }

        // The records are stored even when the preference is empty, and then keep their old value.
        SelectionManager.getInstance().getPointStats().putRecords(this.device.getId(), this.records);
    }

    public void onCreate(Bundle savedInstanceState) {
        // The argument is the serial number the settings activity passes under this key; device
        // and records are set before super.onCreate runs.
        if(this.getArguments() != null) {
            int deviceId = this.getArguments().getInt("alpha.serial.no");
            this.device = (LoggerDevice)SelectionManager.getInstance().getPointStats().findAlpha(deviceId);
        }

        if(this.device != null) {
            this.records = SelectionManager.getInstance().getPointStats().getRecords(this.device.getId());
        }

        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
        if(this.records != null) {
            // The reverse of saveReadDailyMail: the stored string is parsed to an int and turned
            // back into hour and minute.
            String readMailTime = (String)this.records.getTypedValue("settings_read_daily_mail");
            if(readMailTime != null) {
                TimePreference timePref = (TimePreference)this.getPreferenceScreen().findPreference("settings_read_daily_mail");
                Date time = DateFormats.fromMinuteOfDay(Integer.parseInt(readMailTime));
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time.getTime());
                int hours = cal.get(Calendar.HOUR_OF_DAY);
                int minutes = cal.get(Calendar.MINUTE);
                // Without that preference on the screen the parsed time is dropped.
                if(timePref != null) {
                    timePref.setHour(hours);
                    timePref.setMinute(minutes);
                }
            }
        }

    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        byte keyIndex = -1;
        // The hash case falls through into default on purpose, and the equals check guards against
        // other keys with the same hash; only an exact match sets keyIndex to 0 and saves, any
        // other key leaves -1 and does nothing.
        switch(key.hashCode()) {
            case -1442417078:
                if(key.equals("settings_read_daily_mail")) {
                    keyIndex = 0;
                }
            default:
                switch(keyIndex) {
                    case 0:
                        this.saveReadDailyMail();
                    default:
                }
        }
    }

    public int getPreferencesRes() {
        return R.xml.alpha_time_settings;
    }

    protected int getTitleRes() {
        return R.string.Alpha_Time_Settings;
    }
}

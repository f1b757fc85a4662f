/*
 * Dialog preference that stores a time of day as an "hour:minute" string and shows it formatted in
 * its summary. onSetInitialValue parses the persisted or default string into the hour and minute
 * fields. onBindDialogView seeds the dialog's TimePicker from those fields. A positive close reads
 * the picker back, offers the new string to the change listener and persists it only if the
 * listener accepts. The picker uses a 24-hour layout when the unit system is metric.
 */
package eu.alvavan.common.android.ui.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import app.ui.time.TimeFormatter;
import app.resources2.AppLayouts;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.units2.UnitFormatter;
import app.units2.UnitSystem;

import java.util.Calendar;
import java.util.Date;

public class TimePreference extends DialogPreference {
    /**
     * Hour and minute change only through the setters, initial-value parsing and a positive dialog
     * close.
     */
    private int hour = 0;
    private int minute = 0;
    /**
     * Assigned when the dialog view is bound, which must happen before onDialogClosed reads it.
     */
    private TimePicker timePicker = null;

    public TimePreference(Context _Context) {
        this(_Context, null);
    }

    public TimePreference(Context _Context, AttributeSet _AttrSet) {
        this(_Context, _AttrSet, 0);
    }

    public TimePreference(Context _Context, AttributeSet _AttrSet, int _DefinitionStyle) {
        super(_Context, _AttrSet, _DefinitionStyle);
        setPositiveButtonText(StringResources.OK);
        setNegativeButtonText(StringResources.Cancel);
        setDialogLayoutResource(AppLayouts.time_picker_layout);
    }

    /**
     * Builds today's date in the default time zone with the given hour and minute and zeroed
     * seconds, giving the formatter a full Date to print.
     */
    private Date createDate(int _Hour, int _Minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, _Hour);
        calendar.set(Calendar.MINUTE, _Minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public void setHour(int _Hour) { hour = _Hour; }

    public void setMinute(int _Minute) {
        minute = _Minute;
    }

    @Override
    protected void onBindDialogView(View _View) {
        super.onBindDialogView(_View);
        timePicker = _View.findViewById(ViewIds.timePicker);
        // Metric selects the 24-hour picker; any other unit system selects the AM/PM one.
        timePicker.setIs24HourView(UnitFormatter.getInstance().getSystem() == UnitSystem.METRIC);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    @Override
    protected void onBindView(View _View) {
        // The summary is rebuilt from the current fields each time the row is bound.
        setTitle(getTitle());
        setSummary(toString());
        super.onBindView(_View);
    }

    @Override
    protected void onDialogClosed(boolean _PositiveResult) {
        super.onDialogClosed(_PositiveResult);
        if (_PositiveResult) {
            // Clearing focus makes the picker commit any value still being typed into its fields
            // before it is read.
            timePicker.clearFocus();
            hour = timePicker.getCurrentHour();
            minute = timePicker.getCurrentMinute();

            // No zero padding: 9 and 5 become "9:5", which onSetInitialValue splits and parses
            // back to 9 and 5.
            String newTime = String.valueOf(hour) + ":" + String.valueOf(minute);
            // A false return vetoes the change, so nothing is persisted and the summary stays,
            // though the fields already hold the new time.
            if (callChangeListener(newTime)) {
                persistString(newTime);
                setSummary(toString());
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray _TypedArray, int _Index) {
        return _TypedArray.getString(_Index);
    }

    @Override
    protected void onSetInitialValue(boolean _RestoreValue, Object _Default) {
        String time = "00:00";

        // Restoring reads the persisted string, falling back to the default or "00:00". Otherwise
        // the default, or "00:00" when there is none, is used and persisted if this preference
        // persists.
        if (_RestoreValue) {
            if (_Default == null) time = getPersistedString("00:00");
            else time = getPersistedString(_Default.toString());
        } else {
            if (_Default != null) time = _Default.toString();
            if (shouldPersist()) persistString(time);
        }
        // The string needs at least two colon-separated integer parts; "07:30" yields hour 7 and
        // minute 30.
        String[] timePart = time.split(":");
        hour = Integer.parseInt(timePart[0]);
        minute = Integer.parseInt(timePart[1]);
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public String toString() {
        return TimeFormatter.formatDate(createDate(hour, minute));
    }
}

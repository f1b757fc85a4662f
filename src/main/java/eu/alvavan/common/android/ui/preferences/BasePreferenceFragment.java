/*
 * Base for preference screens that inflate an XML hierarchy, set the action-bar title and keep
 * each preference's summary showing its current value. onCreate sets the title and inflates the
 * resource the subclass names. onResume walks the whole tree to refresh summaries and then
 * registers for shared-preference changes, which onPause unregisters, so live updates happen only
 * while the fragment is resumed. During that walk, a category keyed master_settings is removed
 * when MeasurementConverter reports master settings disabled. The set*Value helpers let subclasses
 * push values into preferences by key.
 */
package eu.alvavan.common.android.ui.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.data.export.MeasurementConverter;
import app.ui.base.BaseActivity;
import org.slf4j.LoggerFactory;

import java.util.Set;

public abstract class BasePreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public BasePreferenceFragment() {
        LoggerFactory.getLogger(getClass());
    }

    protected abstract int getPreferencesRes();
    protected abstract int getTitleRes();

    /**
     * Detaches the category's children, then asks the root screen to remove the category itself;
     * the root is the only group asked, so the category is expected to sit directly under it.
     */
    private void removeCategory(PreferenceCategory preferenceCategory) {
        for (int i = 0; i < preferenceCategory.getPreferenceCount(); i++) {
            preferenceCategory.removePreference(preferenceCategory.getPreference(i));
        }
        PreferenceScreen prefs = getPreferenceScreen();
        prefs.removePreference(preferenceCategory);
    }

    /**
     * Recursive walk: screens and categories only recurse into their children and get no summary
     * themselves, while every other preference has its summary updated.
     */
    private void refreshSummaries(Preference _Preference) {
        if (_Preference instanceof PreferenceScreen) {
            PreferenceScreen preferenceScreen = (PreferenceScreen)_Preference;
            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                refreshSummaries(preferenceScreen.getPreference(i));
            }
        } else if (_Preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory)_Preference;
            // The master settings category is hidden when the converter reports master settings
            // off for this context.
            if (isMasterSettingsCategory(category) && !MeasurementConverter.isMasterSettingsEnabled(category.getContext()))
            {
                removeCategory(category);
            }
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                refreshSummaries(category.getPreference(i));
            }
        } else {
            updateSummary(_Preference);
        }
    }

    private boolean isMasterSettingsCategory(PreferenceCategory preferenceCategory) {
        String key = preferenceCategory.getKey();
        // Matches case-insensitively, so MASTER_SETTINGS also qualifies; a null or blank key never
        // matches.
        return key != null && !key.trim().isEmpty() && "master_settings".equalsIgnoreCase(key);
    }

    protected void setTitleRes(int _StringRes) { setTitle(getString(_StringRes)); }

    /**
     * The title is shown only when the host is an AppCompatActivity or BaseActivity with a support
     * action bar; otherwise nothing changes.
     */
    protected void setTitle(String _Title){
        Activity currentActivity = getActivity();
        if (currentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(_Title);
            }
        }
        if (currentActivity instanceof BaseActivity){
            ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(_Title);
            }
        }
    }

    /**
     * The found preference is cast without a type check, so the key must name a
     * CheckBoxPreference; a missing key or a null value leaves it unchanged.
     */
    protected void setCheckBoxValue(String _Key, Boolean _Value) {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference)getPreferenceScreen().findPreference(_Key);
        if (checkBoxPreference != null && _Value != null) {
            checkBoxPreference.setChecked(_Value);
        }
    }

    /**
     * A null value is stored as an empty string, whereas the other setters ignore null. The
     * summary is refreshed immediately, and updateSummary does nothing when the key is missing and
     * the preference is null.
     */
    protected void setEditTextValue(String _Key, String _Value) {
        EditTextPreference editTextPreference = (EditTextPreference)getPreferenceScreen().findPreference(_Key);
        if (editTextPreference != null) {
            editTextPreference.setText(_Value == null ? "" : _Value);
        }
        updateSummary(editTextPreference);
    }

    /**
     * Unlike setEditTextValue, this does not refresh the summary itself.
     */
    protected void setListValue(String _Key, String _Value) {
        ListPreference listPreference = (ListPreference)getPreferenceScreen().findPreference(_Key);
        if (listPreference != null && _Value != null) {
            listPreference.setValue(_Value);
        }
    }

    @SuppressWarnings("unused")
    protected void setMultiSelectValues(String _Key, Set<String> _Values) {
        MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference)getPreferenceScreen().findPreference(_Key);
        if (multiSelectListPreference != null && _Values != null) {
            multiSelectListPreference.setValues(_Values);
        }
    }

    /**
     * List preferences show the chosen entry's label rather than its stored value. Edit-text
     * preferences show their text, or a masked form for password input. Any other type keeps its
     * summary.
     */
    protected void updateSummary(Preference _Preference) {
        if (_Preference instanceof ListPreference) {
            _Preference.setSummary(((ListPreference)_Preference).getEntry());
        }
        if (_Preference instanceof EditTextPreference) {
            EditTextPreference targetPreference = (EditTextPreference)_Preference;
            // The input type must equal TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD exactly to
            // take the masked branch.
            if (targetPreference.getEditText().getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                _Preference.setSummary(targetPreference.getText());
            }
            else if (targetPreference.getText() != null) {
                // The masked text has one dot per character, and a null text leaves the previous
                // summary in place.
                _Preference.setSummary(PasswordTransformationMethod.getInstance().getTransformation(targetPreference.getText(), null));
            }
        }
    }

    @Override
    public void onCreate(Bundle _SavedInstanceState) {
        super.onCreate(_SavedInstanceState);
        // Both resource ids come from the subclass; the title is set before the hierarchy is
        // inflated.
        setTitleRes(getTitleRes());
        addPreferencesFromResource(getPreferencesRes());
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are rebuilt on every resume so values changed while paused are shown; the
        // change listener is registered only after this walk.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            refreshSummaries(getPreferenceScreen().getPreference(i));
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences _SharedPreferences, String _Key) {
        // A key with no preference in this fragment gives null, which updateSummary ignores.
        Preference preference = findPreference(_Key);
        updateSummary(preference);
    }
}

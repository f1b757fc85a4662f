/*
 * Preference activity that keeps the screen on, logs lifecycle transitions, accepts only fragments
 * deriving from BasePreferenceFragment and always reports a single pane. It remembers the id of
 * the last clicked header in a static field shared by all instances. It registers for
 * shared-preference changes between onResume and onPause, with an empty handler. It also saves the
 * current selection through SelectionManager whenever instance state is saved.
 */
package eu.alvavan.common.android.ui.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.WindowManager;

import app.selection.SelectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggedPreferenceActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static, so the value outlives a recreated activity and is seen by every instance; null until
     * a header is clicked.
     */
    private static Long lastHeaderId;

    protected Logger logger = LoggerFactory.getLogger(getClass());

    private String describe() {
        return this.toString();
    }

    public Long getLastHeaderId() {
        return lastHeaderId;
    }

    public void setLastHeaderId(Long _LastHeaderId) {
        lastHeaderId = _LastHeaderId;
    }

    @Override
    public void onCreate(Bundle _Bundle) {
        super.onCreate(_Bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        logger.info("onCreate of " + describe());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.info("onDestroy of " + describe());
    }

    /**
     * Loads the named class without initialising it and accepts it only if it is
     * BasePreferenceFragment or a subclass; a null or unknown name is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (fragmentName == null) return false;
        try {
            Class<?> fragmentClass = Class.forName(fragmentName, false, getClassLoader());
            return BasePreferenceFragment.class.isAssignableFrom(fragmentClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onHeaderClick(PreferenceActivity.Header _Header, int position) {
        // Recorded before the base class acts on the header, so the id is stored even when the
        // click opens a new fragment.
        setLastHeaderId(_Header.id);
        super.onHeaderClick(_Header, position);
    }

    @Override
    public boolean onIsMultiPane() {
        // Always false, so headers and their fragments are shown one pane at a time even on large
        // screens.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _Item) {
        switch (_Item.getItemId()) {
            // The action-bar Up button behaves exactly like Back.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(_Item);
    }

    @Override
    public void onPause() {
        super.onPause();
        logger.info("onPause of " + describe());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.info("onResume of " + describe());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle _SavedInstanceModel) {
        // Runs before the base call, so the selection is saved every time the activity's state is.
        SelectionManager.getInstance().saveSelection();
        super.onSaveInstanceState(_SavedInstanceModel);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences _SharedPreferences, String _Key) {
    }
}

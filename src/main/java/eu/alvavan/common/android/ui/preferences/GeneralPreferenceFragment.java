/*
 * Supplies the general preferences XML and the General title to the base fragment, then sets the
 * same title again after the base onCreate has run.
 */
package eu.alvavan.common.android.ui.preferences;

import android.os.Bundle;

import app.resources2.PrefRes;
import app.resources2.StringResources;

public class GeneralPreferenceFragment extends BasePreferenceFragment {
    @Override
    protected int getPreferencesRes() {
        return PrefRes.general_pref;
    }

    @Override
    protected int getTitleRes() {
        return StringResources.General;
    }

    @Override
    public void onCreate(Bundle _Bundle) {
        super.onCreate(_Bundle);
        setTitleRes(StringResources.General);
    }
}

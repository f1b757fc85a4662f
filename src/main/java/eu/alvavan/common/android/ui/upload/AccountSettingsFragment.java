/*
 * Builds the account preference screen from account_settings and keeps the stored cloud
 * credentials in their saved form. On creation it hides the project or server address entries
 * depending on the app type. It also records whether user, password and server address were all
 * already set. Later preference changes then raise the server.credentials.changed flag, replace a
 * new password with its hash and trim a new user name, all written back through PreferenceHelper.
 */
package eu.alvavan.common.android.ui.upload;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import app.data.export.MeasurementConverter;
import app.util.AppUtils;
import app.resources2.PrefRes;
import app.resources2.StringResources;
import eu.alvavan.common.android.ui.preferences.BasePreferenceFragment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

/**
 * <ul>
 * <li><b>Activity:</b> {@link AccountSettingsActivity}</li>
 * <li><b>Fragment:</b> {@link AccountSettingsFragment}</li>
 * </ul>
 */
public class AccountSettingsFragment extends BasePreferenceFragment {

    /**
     * Set while the hash is written. Storing the hash fires onSharedPreferenceChanged again for
     * "server.password", and this flag keeps that second call from hashing the hash.
     */
    private boolean passwordHashed;
	/**
	 * True only if user, password and server address were all non-empty when onCreate ran. It is
	 * never recomputed, so credentials entered for the first time on this screen do not raise the
	 * changed flag.
	 */
	private boolean credentialsComplete;

	/**
	 * Inflate {@code account_settings.xml}.
	 */
	@Override
	protected int getPreferencesRes() {
		return PrefRes.account_settings;
	}

	@Override
	protected int getTitleRes() {
		return StringResources.Account_Settings;
	}

	/**
	 * The server address entry is hidden in this mode, which needs an EASYSCAN app and a false
	 * isSpecialCompany check.
	 */
	public boolean isEasyScanMode() {
		return !MeasurementConverter.isSpecialCompany(getActivity()) 
				&& AppUtils.isAppOneOf(getActivity(), AppUtils.ProductType.EASYSCAN);
	}
	
	public boolean isZonescanInstalled() {
		return AppUtils.isAppOneOf(getActivity(), AppUtils.ProductType.ZONESCAN_INSTALL);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceCategory accountCategory = (PreferenceCategory)getPreferenceScreen().findPreference("account_settings");
		Preference projectPref = getPreferenceScreen().findPreference("server.project");
		if(isZonescanInstalled()) {
			accountCategory.removePreference(projectPref);
		}

		Preference serverPref = getPreferenceScreen().findPreference("server.address");
		if(isEasyScanMode()) {
			accountCategory.removePreference(serverPref);
		}

		 // getStringPref returns "" for a missing key, so an unset value counts as incomplete here
		 // instead of failing.
		 String password = PreferenceHelper.getStringPref(getActivity(), "server.password");
		 String user = PreferenceHelper.getStringPref(getActivity(), "server.user");		 
		 String server = PreferenceHelper.getStringPref(getActivity(), "server.address");
		 if(!user.isEmpty() && !password.isEmpty() && !server.isEmpty()) {
			 credentialsComplete = true;
		 }
	}

	/**
	 * A changed password is replaced by its hash.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

		// Any changed key sets the flag, not only the credential keys, once the credentials were
		// complete at creation.
		if(credentialsComplete) {
			/* If there has been cloud credentials already then set the changed flag. */
			PreferenceHelper.putBooleanPref(getActivity(), "server.credentials.changed", true);
		}
		
        if ("server.password".equalsIgnoreCase(key)) {
            if (!passwordHashed) {
                String password = PreferenceHelper.getStringPref(getActivity(), "server.password");
                passwordHashed = true;
                PreferenceHelper.putStringPref(getActivity(), "server.password", MeasurementConverter.encodeString(getActivity(), password.trim()));
                passwordHashed = false;
                // Records that the stored password is now the encoded form rather than the typed
                // text.
                PreferenceHelper.putBooleanPref(getActivity(), "server.password.hashed", true);
            }
        } else if ("server.user".equalsIgnoreCase(key)) {
			// Leading and trailing spaces are dropped, e.g. " bob " is stored as "bob".
			String user = PreferenceHelper.getStringPref(getActivity(), "server.user");
			PreferenceHelper.putStringPref(getActivity(), "server.user", user.trim());
		}
	}	
}

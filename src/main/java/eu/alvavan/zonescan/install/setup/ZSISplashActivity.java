/*
 * Splash screen that loads the default values of the general and mail server preference screens on
 * creation. When the splash finishes, it routes to navigation if a company name and valid
 * credentials exist, and to equipment setup otherwise.
 */
package eu.alvavan.zonescan.install.setup;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.data.export.MeasurementConverter;
import core.common.app.client.ui.setup.BaseSplashActivity;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;

public class ZSISplashActivity extends BaseSplashActivity {

    @Override
    public int getSplashImageRes() {
        return R.drawable.menu_header;
    }

    private void applyDefaultSettings() {
        // With readAgain true the XML defaults are read on every launch. Android only fills keys
        // that have no value yet, so user edits are kept.
        PreferenceManager.setDefaultValues(this, R.xml.general_pref, true);
        PreferenceManager.setDefaultValues(this, R.xml.mail_server_pref, true);
    }

    private void openNavigation() {
        startActivity(new Intent(this, ZSINavigationActivity.class));
        finish();
    }

    private void openInitializeEquipment() {
        startActivity(new Intent(this, ZSIInitializeEquipmentActivity.class));
        finish();
    }

    @Override
    public void onSplashFinished() {
        // Both checks must pass; for example, valid credentials without a company name still lead
        // to equipment setup.
        if (MeasurementConverter.hasCompanyName(this) && MeasurementConverter.hasValidCredentials(this))
            openNavigation();
        else {
            openInitializeEquipment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDefaultSettings();
    }
}

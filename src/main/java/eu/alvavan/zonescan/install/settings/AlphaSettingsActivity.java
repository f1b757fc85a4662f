/*
 * Hosts the header-based settings screens for one logger device picked by serial number, seeds
 * stored defaults for it, and enables a Next button only while its stored settings are complete.
 * onCreate resolves the device from the intent into a static field that the other methods read.
 * Header clicks pass its serial number to AlphaSettingsFragment or TimeSettingsFragment, which
 * edit the same records through SelectionManager. AlphaSettingsFragment reports each edit through
 * onSettingsChanged, and onResume re-checks the stored records, so the button follows the settings
 * after any header screen returns.
 */
package eu.alvavan.zonescan.install.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.selection.SelectionManager;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.model.store.Records;
import app.device.AlphaModel;

import eu.alvavan.common.android.ui.preferences.LoggedPreferenceActivity;
import eu.alvavan.zonescan.install.R;

import java.util.List;

public class AlphaSettingsActivity extends LoggedPreferenceActivity implements View.OnClickListener, AlphaSettingsFragment.SettingsChangeListener {
    /**
     * Static, so it is shared by all instances and keeps the last device found even when a later
     * intent carries no serial extra; isConfigValid and applyDefaultSettings read it directly.
     */
    private static LoggerDevice device;
    private Button nextButton;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // The serial number extra is looked up in the point stats; without the extra, device keeps
        // whatever value it already had.
        if(intent != null && intent.hasExtra("alpha.serial.no")) {
            device = (LoggerDevice)SelectionManager.getInstance().getPointStats().findAlpha(intent.getIntExtra("alpha.serial.no", 0));
        }

        View footerView = this.getLayoutInflater().inflate(R.layout.alpha_settings_start_layout, (ViewGroup)null);
        this.nextButton = (Button)footerView.findViewById(R.id.bNext);
        // Without this extra the button keeps its layout defaults and gets no click listener; with
        // it, the button starts disabled until a validity check enables it.
        if(intent != null && intent.hasExtra("show.finish.button")) {
            this.nextButton.setVisibility(intent.getBooleanExtra("show.finish.button", true)?View.VISIBLE:View.GONE);
            this.nextButton.setOnClickListener(this);
            this.nextButton.setEnabled(false);
        }

        if(device != null) {
            // Writes the model's XML defaults into the shared preferences; passing true re-reads
            // the XML even if defaults were set before. Any other type gets no defaults, but
            // records are still seeded below.
            switch(device.getType()) {
                case ALPHA_V2:
                    PreferenceManager.setDefaultValues(this, R.xml.alpha_v2_settings, true);
                    break;
                case AL820_GSM:
                    PreferenceManager.setDefaultValues(this, R.xml.alpha_gms_settings, true);
                    break;
                case AL820_ETH:
                    PreferenceManager.setDefaultValues(this, R.xml.alpha_ethernet_settings, true);
            }

            this.applyDefaultSettings();
        }

        // The footer holding Next is attached only when headers are shown.
        if(this.hasHeaders()) {
            this.setListFooter(footerView);
        }

    }

    // GSM devices need an APN; Ethernet devices need DHCP or a complete static configuration
    private boolean isConfigValid(Records records) {
        boolean valid = true;
        // Example: an AL820_ETH with DHCP off and IP, mask and router filled but DNS set to spaces
        // is invalid, because hasSetting trims it to empty. A type not listed here stays valid.
        switch(device.getType()) {
            case ALPHA_V2:
            case AL820_GSM:
                valid = this.hasSetting("settings_apn", records);
                break;
            case AL820_ETH:
                valid = this.isDhcpEnabled(records) || this.hasSetting("settings_ethernet_ip", records) && this.hasSetting("settings_ethernet_net_mask", records) && this.hasSetting("settings_ethernet_router", records) && this.hasSetting("settings_ethernet_dns", records);
        }

        return valid;
    }

    private void updateNextButton(boolean enable) {
        if(this.nextButton != null) {
            this.nextButton.setEnabled(enable);
            // The background changes with the state, so a disabled button also looks plain.
            this.nextButton.setBackgroundResource(enable?R.drawable.green_button_selector:R.drawable.basic_button_selector);
        }

    }

    // Seeds default values when the device has no stored settings yet
    private void applyDefaultSettings() {
        Records records = SelectionManager.getInstance().getPointStats().getRecords(device.getId());
        // Seeding happens only for an empty record set, so existing settings are not overwritten.
        // The daily mail value is kept as a string, the form TimeSettingsFragment reads back with
        // Integer.parseInt.
        if(records.toList().isEmpty()) {
            records.put("settings_read_daily_mail", Integer.toString(1260));
            if(device.getType() == AlphaModel.AL820_GSM) {
                // Only AL820_GSM gets a band default; ALPHA_V2 shares the APN check but gets no
                // band seed.
                records.put("settings_apn_band", Integer.toString(0));
            }

            // Written back through putRecords so later getRecords calls, here and in the
            // fragments, see the defaults.
            SelectionManager.getInstance().getPointStats().putRecords(device.getId(), records);
        }

    }

    private boolean isDhcpEnabled(Records records) {
        // A missing DHCP flag counts as off, so the static fields are then required.
        Boolean result = (Boolean)records.getTypedValue("settings_ethernet_dhcp");
        return result != null && result.booleanValue();
    }

    private boolean hasSetting(String fieldName, Records records) {
        String val = (String)records.getTypedValue(fieldName);
        // Whitespace-only values count as missing.
        return val != null && !val.trim().isEmpty();
    }

    @Override
    public void onSettingsChanged(Records records) {
        // Called by AlphaSettingsFragment after each preference change, with the records it has
        // just stored.
        this.updateNextButton(this.isConfigValid(records));
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        this.loadHeadersFromResource(R.xml.alpha_settings_header, target);
    }

    public void onClick(View v) {
        if(v.getId() == R.id.bNext) {
            // -1 is Activity.RESULT_OK, telling the caller this settings step is done.
            this.setResult(-1);
            this.finish();
        }

    }

    public void onHeaderClick(Header header, int position) {
        // Without a device the header opens with whatever fragment and arguments it already has.
        if(device != null) {
            // Two header ids select the device fragments; any other header keeps its own fragment
            // but still receives the serial number argument.
            if(header.id == 2131296400L) {
                header.fragment = AlphaSettingsFragment.class.getName();
            }

            if(header.id == 2131296401L) {
                header.fragment = TimeSettingsFragment.class.getName();
            }

            Bundle args = new Bundle();
            // Both fragments read this key with getInt and look the device up again with
            // findAlpha.
            args.putInt("alpha.serial.no", device.getSerialNo());
            header.fragmentArguments = args;
        }

        super.onHeaderClick(header, position);
    }

    public void onResume() {
        super.onResume();
        // Without a device Next stays as it is. After a header fragment edits the settings, Next
        // is computed again from the stored settings.
        if(device != null) {
            this.updateNextButton(this.isConfigValid(SelectionManager.getInstance().getPointStats().getRecords(device.getId())));
        }
    }
}

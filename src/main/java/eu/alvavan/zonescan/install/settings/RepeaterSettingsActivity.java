/*
 * Opens the settings fragment for one repeater. The DeviceItem passed in the intent gives a serial
 * number, which is resolved to a repeater in the series stats and then to its current deployment
 * for the selected project in the trend stats. The fragment is shown either way; it receives a
 * deployment only when the repeater lookup succeeded.
 */
package eu.alvavan.zonescan.install.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.selection.SelectionManager;
import app.ui.base.BaseActivity;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.VersionedMeasurement;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceItem;

public class RepeaterSettingsActivity extends BaseActivity {

    private FragmentManager fragmentManager = getFragmentManager();
    private VersionedMeasurement repeaterDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.settings_layout);
        if(this.getIntent() != null) {
            Bundle extras = this.getIntent().getExtras();
            if(extras != null) {
                // Read as a Parcelable under this key; a missing extra or item leaves
                // repeaterDevice null.
                DeviceItem device = (DeviceItem)extras.getParcelable("intent.extra.device");
                if(device != null) {
                    Integer serialNo = device.getSerialNo();
                    this.repeaterDevice = (VersionedMeasurement) SelectionManager.getInstance().getSeriesStats().findRepeaterBySerialNo(serialNo);
                }
            }
        }

        RepeaterSettingsFragment f = new RepeaterSettingsFragment();
        Integer selProjectId = SelectionManager.getInstance().getProjectId();

        // Without a DeviceItem whose serial number is found, no device is set.
        if (repeaterDevice != null) {
            // The deployment lookup uses the project id selected in SelectionManager, not one from
            // the intent.
            f.setDevice((RepeaterDeployment2) SelectionManager.getInstance().getTrendStats().findCurrentDeploymentForProjectAndSerialNo(selProjectId, repeaterDevice.getSerialNo()));
        }

        FragmentTransaction ftrans = this.fragmentManager.beginTransaction();
        // replace removes any fragment already in the container before adding this one.
        ftrans.replace(R.id.settings_fragment_container, f);
        ftrans.commit();

    }



}

/*
 * Opens the settings fragment for one logger. The DeviceItem passed in the intent gives a serial
 * number, which is resolved to a node device in the span stats and then to that device's current
 * deployment in the selected project. The fragment is shown either way; it receives a deployment
 * only when the device lookup succeeded.
 */
package eu.alvavan.zonescan.install.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.selection.SelectionManager;
import app.ui.base.BaseActivity;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.status.DeviceItem;

public class LoggerSettingsActivity extends BaseActivity {

    private FragmentManager fragmentManager = getFragmentManager();
    private NodeDevice loggerDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.settings_layout);
        if(this.getIntent() != null) {
            Bundle extras = this.getIntent().getExtras();
            if(extras != null) {
                // Read as a Parcelable under this key; a missing extra or item leaves loggerDevice
                // null.
                DeviceItem device = (DeviceItem)extras.getParcelable("intent.extra.device");
                if(device != null) {
                    Integer serialNo = device.getSerialNo();
                    this.loggerDevice = (NodeDevice) SelectionManager.getInstance().getSpanStats().findLogger(serialNo);
                }
            }
        }

        LoggerSettingsFragment f = new LoggerSettingsFragment();
        Integer selProjectId = SelectionManager.getInstance().getProjectId();

        // Without a DeviceItem whose serial number is found, no device is set.
        if (loggerDevice != null) {
            // The deployment lookup uses the project id selected in SelectionManager, not one from
            // the intent.
            f.setDevice((NodeDeployment) SelectionManager.getInstance().getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(selProjectId, loggerDevice.getSerialNo()));
        }

        FragmentTransaction ftrans = this.fragmentManager.beginTransaction();
        // replace removes any fragment already in the container before adding this one.
        ftrans.replace(R.id.settings_fragment_container, f);
        ftrans.commit();

    }



}

/*
 * Drives the firmware update screen by swapping fragments in the fl_device_firmware container.
 * showPairedContent shows the type picker. onDeviceTypeChosen opens an AddDeviceFragment for the
 * chosen type, and onDeviceSelected passes that one serial on to showUpdateFlow. showDeviceFlow
 * instead builds a picker from the alpha, repeater and logger devices that SelectionManager's
 * statistics hold. A barcode scan started from onScanRequested returns through onActivityResult,
 * which hands it to the AddDeviceFragment currently stored.
 */
package eu.alvavan.zonescan.install.firmware;

import android.content.Intent;

import app.firmware.download.DeviceSelectionFragment;
import app.firmware.download.DeviceTypeFragment;
import app.firmware.download.FirmwareUpdateActivity;

import app.selection.SelectionManager;

import app.sensor.deployment.device.DeviceType;

import com.google.zxing.integration.android.IntentIntegrator;

import eu.alvavan.common.android.ui.util.PreferenceHelper;
import eu.alvavan.common.android.ui.util.SerialNumberParser;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import eu.alvavan.zonescan.install.install.AddDeviceFragment;
import eu.alvavan.zonescan.install.install.SelectDeviceFragment;

import java.util.ArrayList;
import java.util.List;

public class ZSIFirmwareActivity extends FirmwareUpdateActivity implements AddDeviceFragment.AddDeviceListener {
    /**
     * Holds the most recent AddDeviceFragment; it stays null until a device type is chosen, and
     * onActivityResult uses it to receive scan results.
     */
    private SelectDeviceFragment installFragment;

    @Override
    public void onScanRequested() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // Limits which scanner apps the ZXing integrator may launch to the targets kept in
        // PreferenceHelper.
        integrator.setTargetApplications(PreferenceHelper.getReversedScanTargets());
        integrator.initiateScan();
    }

    @Override
    public void showPairedContent() {
        DeviceTypeFragment typeFragment = new FirmwareDeviceListFragment();
        typeFragment.setDeviceTypes(DeviceType.values());
        replaceFragment(R.id.fl_device_firmware, typeFragment, false, false);
    }

    @Override
    protected void showDeviceFlow() {
        DeviceSelectionFragment deviceFragment = new DeviceSelectionFragment();
        deviceFragment.setSelection(deviceSource);
        // The three device lists come from different SelectionManager statistics: alphas from
        // point stats, repeaters from series stats and loggers from span stats.
        deviceFragment.setAlphaDevices(SelectionManager.getInstance().getPointStats().getAllAlphas());
        deviceFragment.setRepeaterDevices(SelectionManager.getInstance().getSeriesStats().getAllRepeaters());
        deviceFragment.setLoggerDevices(SelectionManager.getInstance().getSpanStats().getAllLoggers());
        replaceFragment(R.id.fl_device_firmware, deviceFragment, true, false);
    }

    @Override
    protected void restartApp() {
        Intent mainIntent = new Intent(this, ZSINavigationActivity.class);
        startActivity(mainIntent);
        // Finishing after the launch removes this activity, so going back does not return to the
        // firmware screen.
        finish();
    }

    @Override
    public void onDeviceTypeChosen(DeviceType type) {
        // Keeping the new fragment in the field lets onActivityResult route a later scan result
        // into it.
        installFragment = new AddDeviceFragment();
        installFragment.setDeviceType(type);
        replaceFragment(R.id.fl_device_firmware, installFragment, true, false);
    }

    @Override
    public void onDeviceSelected(DeviceType deviceType, Integer serialNo) {
        // showUpdateFlow takes a list, so the single serial is wrapped in a one-element list;
        // deviceType is not used.
        List<Integer> serials = new ArrayList<>();
        serials.add(serialNo);
        showUpdateFlow(serials);
    }

    /**
     * Added devices are ignored here; this screen only acts on a device that onDeviceSelected
     * reports.
     */
    @Override
    public void addDevices(DeviceType type, List<Integer> serials) {
        // NOP
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The superclass handles the result first. The install fragment then parses it only if a
        // device type has been chosen, and the parsed serial sets the device name.
        super.onActivityResult(requestCode, resultCode, intent);
        if (installFragment != null) {
            SerialNumberParser.SerialParseResult result = installFragment.parseScanResult(requestCode, resultCode, intent);
            installFragment.setDeviceNameFromResult(result);
        }
    }
}

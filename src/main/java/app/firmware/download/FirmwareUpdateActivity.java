/*
 * Drives a firmware update as a chain of fragment callbacks in one container. onCreate shows the
 * type step. The type choice stores deviceSource and shows the device step. The chosen serials
 * lead to the firmware list. The chosen file builds the update fragment from the stored type and
 * serials, plus a status fragment that showMessage writes to. Subclasses supply the first two
 * screens and what happens when the update finishes. deviceSource and serialNumbers have to be set
 * by the earlier steps before the later ones read them.
 */
package app.firmware.download;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import app.sensor.deployment.device.DeviceType;
import app.ui.base.BaseActivity;
import app.ui.base2.StatusFragment;

import eu.alvavan.zonescan.install.R;

import java.io.File;
import java.util.List;

/**
 * Firmware update in steps, each replacing the last in fl_device_firmware: device type and model
 * (showPairedContent), devices of that type (showDeviceFlow), firmware file, then the update with
 * a status line below it.
 */
public abstract class FirmwareUpdateActivity extends BaseActivity implements
        DeviceTypeFragment.OnDeviceTypeSelectedListener, DeviceSelectionFragment.OnDeviceSelectionListener,
        FirmwareSelectionFragment.SelectionListener, FirmwareUpdateFragment2.FirmwareUpdateListener {

    /** The chosen device type and model. */
    protected Pair<DeviceType, ?> deviceSource;

    /** Serial numbers of the devices chosen for the update. */
    protected List<Integer> serialNumbers;

    /**
     * Created only when a firmware file is chosen; showMessage drops messages that arrive before
     * then.
     */
    private StatusFragment statusFragment;

    /** Shows the first step, the choice of device type and model. */
    public abstract void showPairedContent();

    /** Shows the devices of the chosen type (deviceSource). */
    protected abstract void showDeviceFlow();

    /** Leaves the update for the app's main screen. */
    protected abstract void restartApp();

    /** Offers the firmware files for the chosen device type. */
    public void showUpdateFlow(List<Integer> serials) {
        // Kept for onFirmwareSelected, which passes the serials on to the update fragment.
        serialNumbers = serials;
        FirmwareSelectionFragment selectionFragment = new FirmwareSelectionFragment();
        selectionFragment.withDevice(deviceSource);
        replaceFragment(R.id.fl_device_firmware, selectionFragment, true, false);
    }

    @Override
    public void onSelectionComplete(Pair<DeviceType, ?> selection) {
        deviceSource = selection;
        showDeviceFlow();
    }

    @Override
    public void onSerialNumbersChosen(List<Integer> serials) {
        showUpdateFlow(serials);
    }

    @Override
    public void onFirmwareSelected(FirmwareFile firmwareFile) {
        FirmwareUpdateFragment2 updateFragment = new FirmwareUpdateFragment2();
        // The file is opened from the path that the selection reports.
        updateFragment.setUpdateFile(new File(firmwareFile.getPath()));
        updateFragment.setDevices(deviceSource, serialNumbers);
        statusFragment = new StatusFragment();
        // The status fragment is added together with the update fragment, so the status line
        // appears with it.
        replaceFragmentWithExtras(R.id.fl_device_firmware, updateFragment, true, false, statusFragment);
    }

    @Override
    public void onFirmwareUpdateFinished() {
        restartApp();
    }

    @Override
    public void showMessage(String message) {
        if (statusFragment != null) {
            statusFragment.setStatusText(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_update);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setActionBarTitleRes(R.string.Firmware_Update);
        // The flow starts here, after the toolbar is set up.
        showPairedContent();
    }
}

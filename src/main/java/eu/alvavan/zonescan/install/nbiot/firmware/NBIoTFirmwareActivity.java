/*
 * Runs the firmware update screen for an NB-IoT logger in two steps. onCreate shows a selection
 * fragment for the LOGGER/NBIOT pair. Picking a file replaces that fragment with an update
 * fragment for the file and creates a status fragment alongside it. The update fragment's status
 * messages go to that status fragment. Finishing the update, or pressing back with an empty back
 * stack, opens the navigation activity and closes this one.
 */
package eu.alvavan.zonescan.install.nbiot.firmware;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.device.ScanModel;
import app.sensor.deployment.device.DeviceType;
import app.ui.base.BaseActivity;
import app.firmware.download.FirmwareFile;
import app.firmware.download.FirmwareSelectionFragment;
import app.firmware.download.Pair;
import app.ui.base2.StatusFragment;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.ZSINavigationActivity;

import java.io.File;

public class NBIoTFirmwareActivity extends BaseActivity implements FirmwareSelectionFragment.SelectionListener, FirmwareUpdateFragment.FirmwareUpdateListener {

    /**
     * Stays null until a firmware file is selected.
     */
    private StatusFragment firmwareFragment;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void showDeviceList() {
        Pair<DeviceType, ScanModel> pair = new Pair<>();
        pair.setFirst(DeviceType.LOGGER);
        pair.setSecond(ScanModel.NBIOT);

        FirmwareSelectionFragment nbiotFirmwareFragment = new FirmwareSelectionFragment();
        nbiotFirmwareFragment.withDevice(pair);
        replaceFragment(R.id.fl_usb_device_firmware, nbiotFirmwareFragment, false, false);
    }

    private void showFirmwareFragment(FirmwareFile firmwareFile) {
        FirmwareUpdateFragment nbiotFirmwareUpdateFragment = new FirmwareUpdateFragment();
        // The update fragment gets a File rebuilt from the selected entry's path, not the
        // FirmwareFile itself.
        nbiotFirmwareUpdateFragment.setFirmwareFile(new File(firmwareFile.getPath()));

        firmwareFragment = new StatusFragment();
        replaceFragmentWithExtras(R.id.fl_usb_device_firmware, nbiotFirmwareUpdateFragment, true, false, firmwareFragment);
    }

    private void returnToNavigation() {
        startActivity(new Intent(this, ZSINavigationActivity.class));
        // Finishing here removes this screen, so going back from navigation does not return to it.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nbiot_firmware_layout);

        setupToolbar();
        setActionBarTitleRes(R.string.Firmware_Update);

        showDeviceList();
    }

    @Override
    public void onFirmwareUpdateFinished() {
        returnToNavigation();
    }

    @Override
    public void showStatus(String message) {
        // Messages sent before any file is selected are dropped, because no status fragment exists
        // yet.
        if (firmwareFragment != null) firmwareFragment.setStatusText(message);
    }

    @Override
    public void onFirmwareSelected(FirmwareFile firmwareFile) {
        showFirmwareFragment(firmwareFile);
    }

    @Override
    public void onBackPressed() {
        // When there is nothing to pop, back goes to navigation instead of just closing this
        // activity.
        if (isBackStackEmpty()) {
            returnToNavigation();
        } else {
            super.onBackPressed();
        }
    }
}

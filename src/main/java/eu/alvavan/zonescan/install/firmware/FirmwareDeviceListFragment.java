/*
 * Supplies the device lists for the firmware screen's type picker by overriding three getters.
 * Each getter returns a fresh ArrayList copied from a DeviceTypeSets collection, so callers can
 * change the returned list without touching the shared set.
 */
package eu.alvavan.zonescan.install.firmware;

import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;
import app.firmware.download.DeviceTypeFragment;

import eu.alvavan.zonescan.install.DeviceTypeSets;

import java.util.ArrayList;
import java.util.List;

public class FirmwareDeviceListFragment extends DeviceTypeFragment {

    @Override
    public List<AlphaModel> getAlphaDevices() {
        return new ArrayList<>(DeviceTypeSets.supportedDeviceModels);
    }

    @Override
    public List<ScanModel> getLoggerDevices() {
        // The logger list is filled from standardDeviceTypes, while the repeater list below comes
        // from allDeviceFamilies.
        return new ArrayList<>(DeviceTypeSets.standardDeviceTypes);
    }

    @Override
    public List<LegacyScanModel> getRepeaterDevices() {
        return new ArrayList<>(DeviceTypeSets.allDeviceFamilies);
    }
}

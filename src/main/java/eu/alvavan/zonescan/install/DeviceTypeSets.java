package eu.alvavan.zonescan.install;

import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;

import java.util.EnumSet;

/**
 * Groups of device types used by the installation workflow.
 */
public class DeviceTypeSets {

    /**
     * All alpha models except AL800 and AL820.
     */
    public static final EnumSet<AlphaModel> supportedDeviceModels = EnumSet.complementOf(EnumSet.of(AlphaModel.AL800, AlphaModel.AL820));

    /**
     * All legacy scan models.
     */
    public static final EnumSet<LegacyScanModel> allDeviceFamilies = EnumSet.allOf(LegacyScanModel.class);

    /**
     * All scan models except ZS800, EASYSCAN and NBIOT.
     */
    public static final EnumSet<ScanModel> standardDeviceTypes
            = EnumSet.complementOf(EnumSet.of(ScanModel.ZS800, ScanModel.EASYSCAN, ScanModel.NBIOT));

}

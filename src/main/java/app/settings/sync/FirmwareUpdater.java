package app.settings.sync;

import android.content.Context;

import app.device.AlphaModel;
import app.sensor.deployment.device.DeviceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.List;

/**
 * Checks the firmware file and the service state before delegating to ContactController. A failed
 * check returns without notifying the listener.
 */
public class FirmwareUpdater {

    private Logger logger = LoggerFactory.getLogger(FirmwareUpdater.class);

    private ContactController syncHandler;

    /**
     * Default constructor.
     *
     * @param context  caller context.
     * @param type     communication type.
     * @param listener sync listener to notify.
     */
    public FirmwareUpdater(final Context context,
                           final ConnectionType type,
                           final ContactListener listener) {
        // The controller is not bound here. Until its service is started and the binding
        // completes, every update call returns without action.
        syncHandler = new ContactController(type, context, listener);

        logger.info("Created sync handler instance " + syncHandler.toString());
    }

    /**
     * Getter for sync handler.
     *
     * @return ContactController instance.
     */
    public ContactController getSyncHandler() {
        return syncHandler;
    }

    /**
     * Triggers firmware update on the specified Alpha device.
     *
     * @param alphaModelNumber alpha model number to start in galnezo service.
     * @param alphaType        alpha type to use.
     * @param file             firmware file to transfer.
     */
    public void updateAlphaFirmware(final int alphaModelNumber, final AlphaModel alphaType, final File file) {
        final boolean fileExists = file != null && file.exists();

        if (fileExists == false) {
            logger.error("firmware file doesn't exist");
            return;
        }

        // Skipped silently when the service is not initialized; only the missing-file case is
        // logged.
        if (syncHandler != null && syncHandler.isServiceConnected()) {
            syncHandler.updateAlphaFirmware(alphaModelNumber, alphaType, file.getAbsolutePath());
        }
    }

    /**
     * Starts firmware update on all specified devices.
     *
     * @param type    device type to update.
     * @param devices device numbers to update.
     * @param file    firmware file to transfer.
     */
    public void updateDeviceFirmware(final DeviceType type, final List<Integer> devices, final File file) {
        final boolean fileExists = file != null && file.exists();

        if (fileExists == false) {
            logger.error("firmware file doesn't exist");
            return;
        }

        // Rejected here, so the ALPHA path never receives an empty array.
        if (devices == null || devices.isEmpty()) {
            logger.error("device list cannot be empty");
            return;
        }

        if (syncHandler != null && syncHandler.isServiceConnected()) {
            // Unboxing copies [5, 7] into {5, 7}; a null entry throws NullPointerException.
            final int[] array = new int[devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                array[i] = devices.get(i);
            }
            syncHandler.updateDeviceFirmware(type, array, file.getAbsolutePath());
        }
    }

    /**
     * Starts firmware update on the specified hiScan device.
     *
     * @param alphaModelNumber alpha model number to start in galnezo service.
     * @param file             firmware file to transfer.
     */
    public void updateHiScanFirmware(final int alphaModelNumber, final File file) {
        final boolean fileExists = file != null && file.exists();

        if (fileExists == false) {
            logger.error("firmware file doesn't exist");
            return;
        }

        if (syncHandler != null && syncHandler.isServiceConnected() == true) {
            syncHandler.updateHiScanFirmware(alphaModelNumber, file.getAbsolutePath());
        }
    }

    /**
     * Starts a firmware update from the given file.
     *
     * @param file firmware file to transfer.
     */
    public void updateLoggerFirmware(final File file) {
        final boolean fileExists = file != null && file.exists();

        if (fileExists == false) {
            logger.error("firmware file doesn't exist");
            return;
        }

        if (syncHandler != null && syncHandler.isServiceConnected() == true) {
            // updateWithFile sends the file with no device address; the link comes from
            // preferences.
            syncHandler.updateWithFile(file.getAbsolutePath());
        }
    }

}

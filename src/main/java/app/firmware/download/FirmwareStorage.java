/*
 * Maps a device-type selection to a folder under the app's download directory and lists the JSON
 * firmware files stored there. getFirmwareFiles joins the storage root from getStorageRoot with
 * the relative path from getFirmwarePath, creates the folder when it is missing, and then searches
 * it recursively with Commons IO. getDebugDescriptorPath builds a separate folder under the same
 * root.
 */
package app.firmware.download;

import android.content.Context;

import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;
import app.map.MapUtils;
import app.sensor.deployment.device.DeviceType;
import app.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class FirmwareStorage {

    private static final Logger log = LoggerFactory.getLogger(MapUtils.class);

    /**
     * Lists the files found below the specified path, including hidden files and those in subdirectories.
     * @param basePath The parent directory of the files or folders with firmware in them.
     * @return A list with file objects.
     */
    private static List<File> listFirmwareFiles(String basePath) {
        final File folder = new File(basePath);
        log.info("Getting all firmwares in " + folder.getPath() + " including those in subdirectories");

        // Directories at any depth are searched. The file filter negates the wildcard twice, so it
        // accepts exactly the names matching "*.json" and skips every other file.
        final List<File> files = (List<File>) FileUtils.listFiles(
                folder,
                TrueFileFilter.INSTANCE, // Accept every directory
                FileFilterUtils.notFileFilter(FileFilterUtils.notFileFilter(new WildcardFileFilter("*.json")))
        );
        return files;
    }

    static List<File> getFirmwareFiles(Context context, Pair<DeviceType, ?> selection) {
        // The path from getFirmwarePath starts with a slash, but File(File, String) still resolves
        // it as a child of the storage root.
        File storageBasePath = new File(getStorageRoot(context), getFirmwarePath(selection));
        // mkdirs returns true only when it creates a folder, so this logs only on first use; an
        // existing folder is listed as it is.
        if (storageBasePath.mkdirs()) {
            log.info("Firmware storage base path :" + storageBasePath);
        }
        return listFirmwareFiles(storageBasePath.getAbsolutePath());
    }

    private static String getStorageRoot(Context context) {
        String externalStorageRoot = AppUtils.getDownloadDirectory(context);
        // Without a download directory, the root falls back to an empty string.
        if (externalStorageRoot != null) {
            File firmwareBasePath = new File(externalStorageRoot);
            if (firmwareBasePath.mkdirs()) {
                log.info("Firmware storage base path :" + firmwareBasePath);
            }
            externalStorageRoot = firmwareBasePath.getPath();
        } else {
            externalStorageRoot = "";
        }

        return externalStorageRoot;
    }

    static String getFirmwarePath(Pair<DeviceType, ?> selection) {
        // A LOGGER selection with label L and model code C gives "/L/C" under the fixed top
        // folder. GALNEZO adds no model folder.
        String firmwarePath = "/" + selection.getFirst().getLabel();
        switch (selection.getFirst()) {
            case ALPHA:
                AlphaModel alphaType = (AlphaModel) selection.getSecond();
                firmwarePath += "/" + alphaType.getKey();
                break;
            case REPEATER:
                LegacyScanModel repeaterType = (LegacyScanModel) selection.getSecond();
                firmwarePath += "/" + repeaterType.getCode();
                break;
            case LOGGER:
                ScanModel loggerType = (ScanModel) selection.getSecond();
                firmwarePath += "/" + loggerType.getCode();
                break;
        }

        // All selections share this fixed top folder, so the result is that folder name followed
        // by the type and model parts built above.
        return "/examplecorp-offline-firmware" + firmwarePath;
    }

    public static String getDebugDescriptorPath(Context context) {
        // The path is joined by string concatenation, so "debug_descriptor" sits directly under
        // the storage root; the log line appears only when mkdirs creates the folder.
        File destinationPath = new File(getStorageRoot(context) + "/debug_descriptor");
        if (destinationPath.mkdirs()) {
            log.info("Alpha v2/NbIoT log descriptor storage path :" + destinationPath);
        }

        return destinationPath.getPath();
    }
}

/*
 * Gets the log descriptor JSON and hands a file to the callback. With a network connection a
 * UrlDownloader fetches the URL stored under the log.descriptor.url preference, or a built-in
 * default. On success the download is copied to a fixed name in the debug descriptor folder and
 * that copy is passed on; on failure the copy already in that folder is used. Without a network
 * the stored copy is used directly. In every path the callback runs only if the file exists, so it
 * may never be called.
 */
package eu.alvavan.zonescan.install;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.download.UrlDownloader;
import app.firmware.download.FirmwareStorage;
import app.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Helper class to re-download the log descriptor to the default location.
 */
public class LogDescriptorDownloader {

    private static Logger logger = LoggerFactory.getLogger(LogDescriptorDownloader.class);

    /**
     * overWrite goes straight to UrlDownloader. The anonymous subclass keeps c and uses it again
     * for toasts and paths when the download ends.
     */
    public static void downloadDescriptor(final Context c, boolean overWrite, final DescriptorCallback callback) {
        if (AppUtils.isNetworkAvailable(c)) {
            UrlDownloader d = new UrlDownloader(c,
                    c.getString(R.string.Downloading_Log_Description),
                    c.getString(R.string.Download_Failed), overWrite) {

                @Override
                public void onDownloadFailed() {
                    // The superclass handler runs first, then a toast tells the user that the copy
                    // on the device will be used.
                    super.onDownloadFailed();
                    logger.error("json description download failed");
                    Toast.makeText(c, R.string.Log_Descriptor_on_Device,
                            Toast.LENGTH_SHORT).show();
                    File lastDescriptor = new File(
                            FirmwareStorage.getDebugDescriptorPath(c),
                            "AlphaSystemLogsDefinitions.json");
                    if (lastDescriptor.exists()) {
                        callback.onDescriptorReady(lastDescriptor);
                    }
                }

                @Override
                public void onDownloadSuccess(String targetPath) {
                    // The copy is made before the existence check, so the file handed on is the
                    // fresh download. If copying fails, only an error is logged, and an older file
                    // at the destination is still passed to the callback.
                    copyDescriptor(c, targetPath);
                    File lastDescriptor = new File(
                            FirmwareStorage.getDebugDescriptorPath(c),
                            "AlphaSystemLogsDefinitions.json");
                    if (lastDescriptor.exists()) {
                        callback.onDescriptorReady(lastDescriptor);
                    }

                }

            };
            // The setting log.descriptor.url points the download at another host (a local test server).
            d.execute(PreferenceManager.getDefaultSharedPreferences(c).getString("log.descriptor.url",
                    "https://www.vendor.example/devfwrels/devices/debug_descriptor/AlphaSystemLogsDefinitions.json"),
                    "AlphaSystemLogsDefinitions.json");
        } else {
            // Two toasts are shown in turn: no connection, then the fallback notice.
            logger.error("no internet connection");
            Toast.makeText(c, R.string.No_Internet, Toast.LENGTH_LONG).show();
            Toast.makeText(c, R.string.Log_Descriptor_on_Device,
                    Toast.LENGTH_SHORT).show();
            File lastDescriptor = new File(
                    FirmwareStorage.getDebugDescriptorPath(c),
                    "AlphaSystemLogsDefinitions.json");
            if (lastDescriptor.exists()) {
                callback.onDescriptorReady(lastDescriptor);
            }
        }
    }

    /**
     * FileUtils.copyFile replaces any existing destination file. Any IOException is caught and
     * only logged, so callers cannot tell whether the copy worked.
     */
    private static void copyDescriptor(Context c, String targetPath) {
        try {
            File sourceFile = new File(targetPath);
            File destFile = new File(
                    FirmwareStorage.getDebugDescriptorPath(c),
                    "AlphaSystemLogsDefinitions.json");
            FileUtils.copyFile(sourceFile, destFile);
        } catch (IOException e) {
            logger.error("couldn't copy the descriptor file.");
        }
    }


    /**
     * Callback receiving the descriptor file when one is available on the device.
     */
    public interface DescriptorCallback {
        /**
         * Receives the file stored under the fixed descriptor name, either freshly copied or kept
         * from an earlier run.
         */
        void onDescriptorReady(File file);
    }
}

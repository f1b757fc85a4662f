package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;

import app.pipe.config.PrefsUtil;
import app.util.AppUtils;

import static app.resources2.DrawableIds.*;

/**
 * A class to provide some common map utility operations.
 */
public class MapUtils {

	/**
	 * The logger for this class.
	 */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(MapUtils.class);

    /**
     * A threshold scaling factor beneath which the small dot markers are used
     * instead of the medium ones.
     */
    public static double distanceThreshold = 0.75;

    /**
     * Lists all map files in the download directory.
     *
     * @return the list of map files.
     */
    public static List<File> listAllMapFiles() {
        // Raster maps come first, then vector maps. Both scans create their directories if they
        // are absent.
        List<File> mapFiles = new ArrayList<>();

        mapFiles.addAll(listRasterMaps());
        mapFiles.addAll(listVectorMaps());

        return mapFiles;
    }

    /**
     * Get map resource marker for install.
     *
     * @param itemType the map item type.
     * @param rssi     the rssi signal.
     * @return the map resource marker.
     */
    public static int getInstallMarker(MapItemType itemType, int rssi) {
        int result;
        switch (itemType) {
            // Alpha installs ignore rssi.
            case ALPHA_INSTALL:
                result = marker_install_alpha;
                break;
            case REPEATER_INSTALL:
                // An rssi of exactly 0 is treated as no reading and gives the plain icon.
                if (rssi == 0) {
                    result = marker_install_repeater;
                } else {
                    // -70 and above is green, -95 to -71 is yellow, and below -95 is plain. For
                    // example, -80 gives yellow and -96 gives plain.
                    if (rssi >= -70) {
                        result = marker_install_repeater_green;
                    } else if (rssi >= -95 && rssi < -70) {
                        result = marker_install_repeater_yellow;
                    } else {
                        result = marker_install_repeater;
                    }
                }
                break;
            case LOGGER_INSTALL:
                // Uses the same rssi bands as the repeater case.
                if (rssi == 0) {
                    result = marker_install_logger;
                } else {
                    if (rssi >= -70) {
                        result = marker_install_logger_green;
                    } else if (rssi >= -95 && rssi < -70) {
                        result = marker_install_logger_yellow;
                    } else {
                        result = marker_install_logger;
                    }
                }
                break;
            default:
                // Other item types return 0, which Android never uses as a resource id.
                result = 0;
        }
        return result;
    }

    /**
     * The heading picks a band: 0 or 1 is green, 2 or 3 is yellow, and 4 and above is plain. A
     * negative value returns 0.
     */
    public static int getNbiotMarker(int heading) {
        int result;
        if (heading >= 0 && heading < 2) {
            result = marker_install_nbiot_green;
        } else if (heading >= 2 && heading < 4) {
            result = marker_install_nbiot_yellow;
        } else if (heading >= 4) {
            result = marker_install_nbiot;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Uses the same heading bands as getNbiotMarker on the install type's own icons. Negative
     * headings and other item types return 0.
     */
    public static int getSignalMarker(MapItemType itemType, int heading) {
        int result;
        switch (itemType) {
            case ALPHA_INSTALL:
                if (heading >= 0 && heading < 2) {
                    result = marker_install_alpha_green;
                } else if (heading >= 2 && heading < 4) {
                    result = marker_install_alpha_yellow;
                } else if (heading >= 4) {
                    result = marker_install_alpha;
                } else {
                    result = 0;
                }
                break;
            case REPEATER_INSTALL:
                if (heading >= 0 && heading < 2) {
                    result = marker_install_repeater_green;
                } else if (heading >= 2 && heading < 4) {
                    result = marker_install_repeater_yellow;
                } else if (heading >= 4) {
                    result = marker_install_repeater;
                } else {
                    result = 0;
                }
                break;
            case LOGGER_INSTALL:
                if (heading >= 0 && heading < 2) {
                    result = marker_install_logger_green;
                } else if (heading >= 2 && heading < 4) {
                    result = marker_install_logger_yellow;
                } else if (heading >= 4) {
                    result = marker_install_logger;
                } else {
                    result = 0;
                }
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * List all of the raster map files in the raster map directory.
     *
     * @return the List of raster maps.
     */
    private static List<File> listRasterMaps() {
        List<File> rasterMaps = new ArrayList<>();

        File rasterMapDir = new File(getRasterMapDir());

        LOG.info("Getting all raster maps in " + rasterMapDir.getPath() + " including those in subdirectories");

        IOFileFilter filter = TrueFileFilter.INSTANCE;

        // TrueFileFilter as both filters makes listFiles recurse into every subdirectory.
        for (File mapFile : FileUtils.listFiles(rasterMapDir, filter, filter)) {
            // Matching on OFFLINE_RASTER's extension also picks up OFFLINE_RASTER_ZL_19 files,
            // since both use ".zip".
            if (mapFile.getName().endsWith(MapType.OFFLINE_RASTER.getFileExtension())) {
                rasterMaps.add(mapFile);
            }
        }

        return rasterMaps;
    }

    /**
     * List all of the vector map files in the vector map directory.
     *
     * @return the List of vector maps.
     */
    public static List<File> listVectorMaps() {
        List<File> vectorMaps = new ArrayList<>();

        File vectorMapsDir = new File(getVectorMapDir());

        LOG.info("Getting all vector maps in " + vectorMapsDir.getPath() + " including those in subdirectories");

        IOFileFilter filter = TrueFileFilter.INSTANCE;

        // Scans all subdirectories and keeps only names ending in ".map".
        for (File mapFile : FileUtils.listFiles(vectorMapsDir, filter, filter)) {
            if (mapFile.getName().endsWith(MapType.OFFLINE_VECTOR.getFileExtension())) {
                vectorMaps.add(mapFile);
            }
        }

        return vectorMaps;
    }

    /**
     * Get map resource marker.
     *
     * @param itemType the map item type.
     * @return the map resource marker.
     */
    public static int getMarkerIcon(MapItemType itemType) {
        int markerIcon;

        // A null itemType throws NullPointerException from the switch.
        switch (itemType) {
            case BLUE_SENSOR:
                markerIcon = marker_blue;
                break;
            case RED_SENSOR:
                markerIcon = marker_red;
                break;
            case PIPE_NODE:
                markerIcon = marker_node;
                break;
            case LEAK:
                markerIcon = marker_leak;
                break;
            case LEAK_REGION:
                markerIcon = marker_leak_region;
                break;
            case GPSPOSITION:
                markerIcon = marker_pos;
                break;
            case PIPECONNECTOR:
                markerIcon = marker_shadow;
                break;
            case EVENT_LEAK:
                markerIcon = marker_event_leak;
                break;
            case EVENT_NO_LEAK:
                markerIcon = marker_event_no_leak;
                break;
            case EVENT_INVESTIGATION:
                markerIcon = marker_event_investigation;
                break;
            case ALPHA_INSTALL:
                markerIcon = marker_install_alpha;
                break;
            case REPEATER_INSTALL:
                markerIcon = marker_install_repeater;
                break;
            case LOGGER_INSTALL:
                markerIcon = marker_install_logger;
                break;
            // LOGGER, CORRELATION, TOUCH, SELECTION, TEXT and PIPE_SEGMENT have no icon of their
            // own and land here.
            default:
                markerIcon = marker_node;
        }

        return markerIcon;
    }

    /**
     * Gets the last used map, stored in Preferences.
     *
     * @param context the context.
     * @return the last used map.
     */
    public static String getLastUsedMap(Context context) {
        // A null context or a missing key gives an empty string.
        return getPreference(context, "last.used.map");
    }

    /**
     * Sets the last used map, stored in Preferences.
     *
     * @param context the context.
     * @param path    the maps path.
     */
    public static void setLastUsedMap(Context context, String path) {
        setPreference(context, "last.used.map", path);
    }

    /**
     * Picks the dot colour from signalQuality, where lower values are better, and the dot size
     * from n.
     */
    public static int getDotMarker(Context context, Integer signalQuality, boolean logger, double n) {
        int icon;

        String value = PrefsUtil.getStoredString(context, "leak_threshold_red");
        int red = 70;
        if (value != null && !value.isEmpty()) {
            // Stored text that is not an integer makes Integer.valueOf throw
            // NumberFormatException. Only null or empty text falls back to the default.
            red = Integer.valueOf(value);
        }
        value = PrefsUtil.getStoredString(context, "leak_threshold_yellow");
        int yellow = 40;
        if (value != null && !value.isEmpty()) {
            yellow = Integer.valueOf(value);
        }

        // An n below distanceThreshold, which is 0.75 unless changed, selects small dots; 0.75 and
        // above selects medium ones.
        if (n < MapUtils.distanceThreshold) {
            // No data: use a blue or grey dot
            if (signalQuality == null) {
                if (logger) {
                    icon = dot_blue_sml;
                } else {
                    icon = dot_grey_sml;
                }
            } else if (signalQuality <= yellow) {
                icon = dot_green_sml;
            } else if (signalQuality <= red) {
                icon = dot_yellow_sml;
            } else {
                icon = dot_red_sml;
            }
        } else {
            // No data: use a blue or grey dot
            if (signalQuality == null) {
                if (logger) {
                    icon = dot_blue_med;
                } else {
                    icon = dot_grey_med;
                }
            } else if (signalQuality <= yellow) {
                icon = dot_green_med;
            } else if (signalQuality <= red) {
                icon = dot_yellow_med;
            } else {
                icon = dot_red_med;
            }
        }

        return icon;
    }

    /**
     * From Android 10 (Q) the lookup goes to AppUtils.getFileName. Earlier versions treat filepath
     * as a file path and return null if that file does not exist. A null or empty path returns
     * null.
     */
    public static String getFileName(Context ctx, String filepath) {
        if (filepath != null && !filepath.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return AppUtils.getFileName(ctx, filepath);
            } else {
                File file = new File(filepath);
                if (file.exists()) {
                    return file.getName();
                }
            }
        }
        return null;
    }

    /**
     * Gets the storage path for maps.
     *
     * @return the map storage base path.
     */
    private static String getMapStorageDir() {
        File folder;
        folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
        File mapDir = new File(folder.getPath() + "/example-offline-maps");
        // mkdirs returns false when the directory already exists, so this line is logged only on
        // first creation. The path is returned either way.
        if (mapDir.mkdirs()) {
            LOG.info("Map Storage base path :" + mapDir);
        }
        return mapDir.getPath();
    }

    /**
     * Returns a preference from Preferences.
     *
     * @param context the context.
     * @param key     the preference key.
     * @return the preference value.
     */
    public static String getPreference(Context context, String key) {
        // Stays empty when the context is null, so the call then has no effect on preferences.
        String value = "";

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            value = prefs.getString(key, "");
        }

        return value;
    }

    /**
     * Returns a double preference from Preferences.
     *
     * @param context the context.
     * @param key     the preference key.
     * @return the preference value.
     */
    public static double getDoublePreference(Context context, String key) {
        String value = getPreference(context, key);

        double doubleValue;

        try {
            // Double.valueOf on an empty string throws, so a missing key yields NaN. Callers must
            // test with Double.isNaN, because NaN never equals itself.
            doubleValue = Double.valueOf(value);
        } catch (NumberFormatException e) {
            doubleValue = Double.NaN;
        }

        return doubleValue;
    }

    /**
     * Gets the vector map sub path of the map storage.
     *
     * @return the vector map sub path.
     */
    public static String getMapsforgeSubPath() {
        // Mirrors the vector directory path relative to the public Downloads folder; change it
        // together with getMapStorageDir and getVectorMapDir.
        return "/example-offline-maps/mapsforge/";
    }

    /**
     * Gets the raster map directory.
     *
     * @return the raster map directory.
     */
    public static String getRasterMapDir() {
        // Derived again and created if needed on every call. File drops the trailing slash, so the
        // returned path has none.
        File osmMapDir = new File(getMapStorageDir() + "/osmdroid/png/");

        if (osmMapDir.mkdirs()) {
            LOG.info("Created raster map download directory " + osmMapDir.getPath());
        }

        return osmMapDir.getPath();
    }

    /**
     * Gets the vector map directory.
     *
     * @return the vector map directory.
     */
    public static String getVectorMapDir() {
        File vectorMapDir = new File(getMapStorageDir() + "/mapsforge/");

        if (vectorMapDir.mkdirs()) {
            LOG.info("Created vector map download directory " + vectorMapDir.getPath());
        }

        return vectorMapDir.getPath();
    }

    /**
     * Determines if the path points to a valid map file.
     *
     * @param path - path of file to check.
     * @return true if file is a valid map file.
     */
    public static boolean isValidMapFile(Context ctx, String path) {

        boolean validMapFile = false;

        if (path != null && !path.isEmpty()) {
            // From Android 10 (Q) the path is parsed as a URI and opened through the
            // ContentResolver; earlier versions open it as a plain file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    Uri fileUri = Uri.parse(path);
                    FileInputStream inputStream = (FileInputStream) ctx.getContentResolver().openInputStream(fileUri);
                    if (inputStream != null) {
                        // Building the MapFile reads the header, and a malformed file throws
                        // MapFileException; that is the whole validity check.
                        new MapFile(
                                inputStream,
                                System.currentTimeMillis(),
                                null
                        ).close();
                    }

                } catch (FileNotFoundException | MapFileException | SecurityException e) {
                    LOG.error(e.getMessage());
                    return false;
                }
            } else {
                try {
                    new MapFile(new File(path)).close();
                } catch (MapFileException mfe) {
                    LOG.error(mfe.getMessage());
                    return false;
                }
            }

            // Reached only when the branch above did not return false.
            validMapFile = true;
        }

        return validMapFile;
    }

    /**
     * Returns the Device Display Flag from Settings
     */
    public static boolean isDeviceDisplayEnabled(Context context) {
        final String DISPLAY_SETTINGS_DEFAULT = "0"; // Off
        final int DISPLAY_OFF = 0;
        String value = getPreference(context, "settings_device_display");
        // A missing preference counts as "0", which is off, and any non-zero integer enables the
        // display. Non-numeric text throws NumberFormatException.
        int deviceDisplay = value.isEmpty() ? Integer.parseInt(DISPLAY_SETTINGS_DEFAULT) : Integer.parseInt(value);
        return (deviceDisplay != DISPLAY_OFF);
    }


    /**
     * Sets a preference in Preferences.
     *
     * @param context the context.
     * @param key     the preference key.
     * @param value   the preference value.
     */
    public static void setPreference(Context context, String key, String value) {
        // With a null context nothing is written.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(key, value);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following getPreference sees the new value.
            editor.apply();
        }
    }

}

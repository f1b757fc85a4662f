/*
 * Static helpers over the default SharedPreferences and the shared selection: key names used by
 * PipeSettings, string reads and writes, a database file name picked from the package name, and
 * leak-score rounding. Reads never return null; a missing key or a null context both give an empty
 * string, which callers treat as unset.
 */
package app.pipe.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.selection.SelectionManager;
import measurement.signal.Measurement2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefsUtil {

    public static final String PIPE_DIAMETER = "pipe_diameter";

    public static final String CORRELATION_DISTANCE = "correlation_distance";

    public static final String PIPE_MATERIAL = "pipe_material";

    public static final String SOUND_VELOCITY = "sound_velocity";

    public static final String MAX_PATH_ATTENUATION = "max_path_attenuation";

    private static final Logger LOG = LoggerFactory.getLogger(PrefsUtil.class);

    /**
     * Falls back to "(unknown)" when the label is null. If the package lookup throws, the error is
     * logged and the initial value is returned.
     */
    private static String getAppLabel(Context ctx) {
        String appName = "";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            CharSequence applicationLabel = ctx.getPackageManager().getApplicationLabel(packageInfo.applicationInfo);
            appName = applicationLabel != null ? applicationLabel.toString() : "(unknown)";
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            LOG.error(e.getMessage());
        }
        return appName;
    }

    public static String getPrefString(Context ctx, String key) {
        return readPref(ctx, key);
    }

    public static String getDatabaseName(Context ctx) {
        String packageName = ctx.getPackageName();
        // Package names are compared ignoring case. Any other package uses its application label
        // plus ".db".
        if ("com.example.fieldapp.smart".equalsIgnoreCase(packageName)) {
            return "Zonescan-smart.db";
        } else if ("com.example.fieldapp.lite".equalsIgnoreCase(packageName)) {
            return "Easyscan.db";
        } else {
            return getAppLabel(ctx) + ".db";
        }
    }

    public static String getDatabaseVersion() {
        return "" + SelectionManager.getDatabaseManager().getDb().getWritableDatabase().getVersion();
    }

    public static Integer getLeakScoreById(int id) {
        return roundLeakScore(SelectionManager.getInstance().getTimeSeries(id));
    }

    /**
     * A missing series or a missing score gives null. Math.round on the float rounds halves
     * upward, so 2.5 becomes 3 and -2.5 becomes -2.
     */
    public static Integer roundLeakScore(Measurement2 ts) {
        return ts == null || ts.getLeakScore() == null ? null : Math.round(ts.getLeakScore().floatValue());
    }

    public static String getStoredString(Context ctx, String deviceDesc) {
        return readPref(ctx, deviceDesc);
    }

    /**
     * Both getPrefString and getStoredString delegate here, so they share its empty-string
     * default.
     */
    public static String readPref(Context ctx, String key) {
        if (ctx != null) {
            return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
        } else {
            return "";
        }
    }

    public static boolean hasSoundSignal(Measurement2 tms) {
        if (tms == null) {
            return false;
        } else {
            return tms.getSoundSignal() != null;
        }
    }

    /**
     * Does nothing on a null context. Because apply writes asynchronously, a read straight
     * afterwards sees the new value in memory while the disk write may still be pending.
     */
    public static void putPrefString(Context ctx, String mac, String pureMac) {
        if (ctx != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(mac, pureMac);
            editor.apply();
        }
    }
}

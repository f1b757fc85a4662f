/*
 * Static helpers: package metadata from PackageManager, network state from ConnectivityManager,
 * download paths, size formatting, bitmap and PNG conversion, asset text, XSLT transformation, and
 * copying the app's database to and from a folder in public Downloads. getAppName feeds
 * isAppOneOf, logDeviceInfo and the subjects used by sendDatabase and sendProblemReport, which
 * start ShareIntents' intents. backupDatabase stores the file as "<dbName>_<hash>" in that folder,
 * and restoreDatabaseFromSd reads "<dbName>_<suffix>" from the same place, so a restore must pass
 * the value used at backup. The logger is the only shared state.
 */
package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import app.share.ShareIntents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;

public class AppUtils {

    private static Logger log = LoggerFactory.getLogger(AppUtils.class);

    /**
     * Each constant carries the label that isAppOneOf compares with the application label; two
     * labels use a space where the constant name has an underscore.
     */
    public enum ProductType {
        EASYSCAN("EASYSCAN"), MULTISCAN("MULTISCAN"), ZONESCAN_SMART("ZONESCAN SMART"),ZONESCAN_INSTALL("ZONESCAN INSTALL");
        private String label;

        ProductType(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * PNG is lossless, so the quality argument has no effect. The bitmap is recycled after
     * encoding, so callers must not draw or reuse it afterwards.
     */
    public static byte[] bitmapToPng(Bitmap bmp) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bytes = stream.toByteArray();
        bmp.recycle();
        return bytes;
    }

    /**
     * decodeByteArray returns null when the bytes are not a decodable image.
     */
    public static Bitmap bytesToBitmap(byte[] bitmapBytes) {
        return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
    }

    /**
     * Returns the application label, or "(unknown)" if the label is null. It returns "" if the
     * package lookup fails; that case is logged.
     */
    public static String getAppName(Context context) {
        String name = "";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            CharSequence charSequence = manager.getApplicationLabel(info.applicationInfo);
            name = null != charSequence ? charSequence.toString() : "(unknown)";
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            log.error(e.getMessage());
        }
        return name;
    }

    /**
     * Passes info.versionName through as is; returns "" only when the lookup fails.
     */
    public static String getVersionName(Context context) {
        String name = "";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            log.error(e.getMessage());
        }
        return name;
    }

    /**
     * Returns versionCode as a decimal string, or "" when the lookup fails.
     */
    public static String getVersionCode(Context context) {
        String name = "";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = Integer.toString(info.versionCode);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
            log.error(e.getMessage());
        }

        return name;
    }

    /**
     * Gets the currently active network type
     * @param context context
     * @return either "WIFI" or "Mobile"
     */
    public static String getNetworkType(Context context){
        // "Mobile" is returned whenever Wi-Fi is not connected, including when there is no network
        // at all.
        if (isWifiConnected(context)) {
            return "WIFI";
        }
        else {
            return "Mobile";
        }
    }
    /**
     * Get the download directory for a context
     * @param context context
     * @return the download folder as a string
     */
    @SuppressWarnings("deprecation")
    public static String getDownloadDirectory(Context context) {

        String dirPath = null;
        // From Q onward, uses the app-specific external Downloads folder. That yields null when
        // context is null or external storage is unavailable. Older versions get the shared public
        // Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (null != context) {
                //storage/emulated/0/Android/data/<package>/files/Downloads
                File downloadFolder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (null != downloadFolder) {
                    dirPath = downloadFolder.getAbsolutePath();
                }
            }
        } else{
            //storage/emulated/0/Download
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dirPath = path.getAbsolutePath();
        }
        return dirPath;
    }

    public static String getPublicDownloadsPath() {
        File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs returns true only when it actually created the folder, so the path is logged just
        // once. The path is returned either way.
        if (downloadsPath.mkdirs()){
            log.info("Downloads path :" + downloadsPath);
        }
        return downloadsPath.getPath();
    }

    public static String getFileName(Context context, String filePath) {
        String result = "";
        Uri uri = Uri.parse(filePath);

        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        } else {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null)) {
                if (null != cursor && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                }
            } catch (SecurityException e) {
                log.error(e.getMessage());
            }
        }

        return result.toLowerCase();
    }

    public static boolean isNetworkAvailable(Context context) {

        // Checks Wi-Fi first, then the mobile network, then whatever network is active. It returns
        // true as soon as any of them reports connected.
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (isWifiConnected(context)) {
            return true;
        } else {
            //mobile data
            NetworkInfo mobile = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (null != mobile && mobile.isConnected()) {
                return true;
            } else {
                NetworkInfo active = conman.getActiveNetworkInfo();
                return null != active && active.isConnected();
            }
        }
    }

    /**
     * Picks a unit of 1000 (SI) or 1024, and exp is the whole power of that unit. exp selects
     * prefix letter exp-1, and binary units add "i". For 1536 bytes, binary gives exp 1 and 1.5,
     * so "1.5 KiB"; SI gives 1.536, so "1.5 kB". The decimal separator follows the default locale.
     */
    public static String formatFileSize(long bytes, boolean isSI) {

        int unit = isSI ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";

        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (isSI ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (isSI ? "" : "i");

        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Overwrites the live database with "<dbName>_<suffix>" from the backup folder in public
     * Downloads. backupDBPath is the destination under the data directory, and currentDBPath is
     * the source. Nothing happens when the external storage root is not writable. A missing source
     * gives a short failure toast, and any exception gives the long instruction toast.
     */
    public static void restoreDatabaseFromSd(Context mContext, String dbName, String suffix) {
        try {

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                String backupDBPath = "/data/" + mContext.getPackageName() + "/databases/" + dbName;
                String currentDBPath = AppUtils.getPublicDownloadsPath() + "/vendor-backup-db/" + dbName + "_" + suffix;

                File currentDB = new File(data, backupDBPath);
                File backupDB = new File(currentDBPath);

                if (backupDB.exists()) {
                    FileInputStream src = new FileInputStream(backupDB);
                    FileOutputStream dst = new FileOutputStream(currentDB);
                    FileChannel src1 = src.getChannel();
                    FileChannel dst1 = dst.getChannel();
                    // The destination was truncated when its stream opened, so this copies the
                    // source's full size starting at position 0.
                    dst1.transferFrom(src1, 0, src1.size());
                    src1.close();
                    dst1.close();
                    dst.close();
                    src.close();
                    Toast.makeText(mContext, dbName + "_" + suffix + " imported Successfully.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, dbName + "_" + suffix + " import failed.", Toast.LENGTH_SHORT).show();
                }

            }
        } catch (Exception ignored) {
            Toast.makeText(mContext, dbName + " import failed.\nCopy the " + dbName + " to the vendor-backup-db in the Downloads folder of the SD card and Retry.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the database file with the content at uri. The cast needs the resolver to return a
     * FileInputStream for channel access. Any exception, including from that cast, ends in a
     * failure toast with its message. A null stream does nothing and shows no toast.
     */
    public static void importDatabase(Context mContext, String dbName, String suffix, Uri uri) {
        try {
            File databaseFile = mContext.getDatabasePath(dbName);
            FileInputStream inputStream = (FileInputStream) mContext.getContentResolver().openInputStream(uri);
            if(null != inputStream) {
                FileOutputStream dst = new FileOutputStream(databaseFile);
                FileChannel src1 = inputStream.getChannel();
                FileChannel dst1 = dst.getChannel();
                dst1.transferFrom(src1, 0, src1.size());
                src1.close();
                dst1.close();
                dst.close();
                inputStream.close();
                Toast.makeText(mContext, dbName + "_" + suffix + " imported Successfully.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(mContext, dbName + " import failed.\nCould not import " + dbName + " due to " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Helper method to find if the current app in one of  given Product
     * @param context context
     * @param products the product to check against app name
     * @return true if app is one of the given products
     */
    public static boolean isAppOneOf(Context context,ProductType... products) {
        // Trims the product label but not appName, and ignores case. Passing no products always
        // gives false.
        String appName = getAppName(context);
        for(ProductType product:products){
            if (null!= appName && product.getLabel().trim().equalsIgnoreCase(appName))
                return true;
        }
        return false;
    }

    private static boolean isWifiConnected(Context context){
        ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // True only when a Wi-Fi NetworkInfo exists and reports connected.
        return null != wifi && wifi.isConnected();
    }

    public static String readAssetText(Context context, String fileName) {

        try {
            InputStream is = context.getAssets().open(fileName);

            // The buffer is sized from available() and filled with one read, then decoded as
            // UTF-8. The method returns null when the asset cannot be opened or read.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            return new String(buffer, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            log.error("Error loading assets file " + ex.getMessage());
            return null;
        }
    }

    public static void logDeviceInfo(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        String densityStr = null;
        // Only the five listed buckets get a name. Any other density, such as DENSITY_XXXHIGH,
        // leaves densityStr null, and it is logged as "null".
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                densityStr = "DENSITY_LOW";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityStr = "DENSITY_MEDIUM";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityStr = "DENSITY_HIGH";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityStr = "DENSITY_XHIGH";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityStr = "DENSITY_XXHIGH";
                break;
        }

        String name = getAppName(context);
        String version = getVersionName(context);
        String code = getVersionCode(context);

        // The app name is concatenated into the pattern itself; the remaining values fill the {}
        // placeholders in order.
        log.info("======== Started " + name + " {}({}) on {} {} with Android {} Screen {} {} =========", version,code, Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, densityStr, metrics.density);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Both memory classes are in megabytes; the second applies when the app requests a
            // large heap.
            log.info(name + " allocated with " + am.getMemoryClass() + "Mb of memory");
            log.info(name + " allocated with " + am.getLargeMemoryClass() + "Mb of memory with large heap");
        }

    }

    /**
     * Returns false without copying if the database file is missing; otherwise returns whatever
     * copyToBackupDir reports.
     */
    public static boolean backupDatabase(Context mContext, String dbName, String deviceHash) {

        File databaseFile = mContext.getDatabasePath(dbName);
        if (databaseFile.exists()) {
            log.info("Saving " + dbName + "_" + deviceHash + " to Downloads-->DB directory");
            return copyToBackupDir(databaseFile, deviceHash, "vendor-backup-db");
        }
        return false;
    }

    /**
     * Copies source into Downloads/backupDir under its own name, then renames it with "_" plus
     * hash appended. "app.db" with hash "abc" ends up as "app.db_abc". getPublicDownloadsPath
     * creates Downloads first, so mkdir only needs to add one level. The method returns the rename
     * result, or false after an IOException.
     */
    private static boolean copyToBackupDir(File source, String hash, String backupDir) {

        File sd = new File(getPublicDownloadsPath(), backupDir);

        if (!sd.exists()) {
            sd.mkdir();
        }

        try {
            FileUtils.copyFileToDirectory(source, sd);
            File from = new File(sd.getPath(), source.getName());
            File to = new File(sd.getPath(), source.getName() + "_" + hash);
            return from.renameTo(to);
        } catch (IOException e) {
            log.error("Error deleting dir " + backupDir + " under downloads directory " + e.getMessage());
        }
        return false;
    }

    public static void sendDatabase(Context context, String dbName) {
        Intent intent = ShareIntents.shareDatabase(context, dbName, getAppName(context) + " Data Base");
        // shareDatabase returns null for a missing or oversized database, and then nothing is
        // started.
        if (null != intent) {
            context.startActivity(intent);
        }
    }

    public static void sendProblemReport(Context context) {
        // Asking for 1 attaches up to the two newest log files.
        Intent intent = ShareIntents.shareLogs(context, 1, getAppName(context) + " Problem Report");
        context.startActivity(intent);
    }
    /**
     * Apply the XSLT stylesheet to the XML and return the transformed XML string
     *
     * @param xslFileText text of the xsl file
     * @param xmlString   text of the xml file to be applied
     * @return the transformed XML string
     */
    public static String applyXslt(String xslFileText, String xmlString) {

        // Stays "" when either input is null or the transformation throws; failures are logged.
        String transformedXmlString = "";
        if (null != xmlString && null != xslFileText) {
            try {
                // Both texts are handed to the parser as UTF-8 bytes rather than as characters.
                InputStream xmlStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
                StreamSource xmlSource = new StreamSource(xmlStream);
                InputStream xslStream = new ByteArrayInputStream(xslFileText.getBytes("UTF-8"));
                StreamSource xslSource = new StreamSource(xslStream);
                StringWriter xmlWriter = new StringWriter();
                StreamResult xmlResult = new StreamResult(xmlWriter);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // block external DTDs and stylesheets where the factory supports it
                try {
                    transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
                    transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
                } catch (IllegalArgumentException e) {
                    log.debug("External access restriction not supported by the transformer factory");
                }
                // Compiles the stylesheet, then writes the transformed XML into xmlWriter, whose
                // text becomes the result.
                Transformer transformer = transformerFactory.newTransformer(xslSource);
                transformer.transform(xmlSource, xmlResult);
                transformedXmlString = xmlWriter.toString();
                xmlStream.close();
                xslStream.close();
            } catch (Exception e) {
                log.error("Error transforming license xml");
            }
        }
        return transformedXmlString;
    }
}

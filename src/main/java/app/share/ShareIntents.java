/*
 * Builds send intents that hand the app's database or its newest log files to a mail or share
 * activity. shareDatabase copies the database into the cache directory, turns that copy into a
 * content URI and passes it to buildEmailIntent. shareLogs picks files through getRecentLogFiles,
 * turns each existing one into a URI and passes the list to buildMultiEmailIntent. getUriForFile
 * needs a FileProvider registered under the package name plus ".fileprovider" whose paths cover
 * the cache and files directories. Every intent carries the read-URI grant so the receiving app
 * can open those URIs.
 */
package app.share;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.resources2.StringResources;
import app.util.MimeType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ShareIntents {

    private static Logger log = LoggerFactory.getLogger(ShareIntents.class);

    /**
     * Streams sourceFile into destFile through a 1024-byte buffer, creating destFile first if it
     * is absent. An existing destFile is truncated by the output stream and overwritten. Any
     * IOException is only logged, so the method returns normally either way.
     */
    private static void copyFile(File sourceFile, File destFile) {
        try {
            // createNewFile returns false when the file already exists; the result is only logged,
            // because the stream below writes the file in both cases.
            boolean isCreated = destFile.createNewFile();
            log.info("New file created at {} : {}", destFile.getPath(), isCreated);

            FileInputStream i = new FileInputStream(sourceFile);
            FileOutputStream o = new FileOutputStream(destFile);

            byte[] buf = new byte[1024];

            int bytes;
            // read returns -1 at end of stream, so the loop stops on any count that is not above
            // zero.
            while((bytes = i.read(buf)) > 0) {
                o.write(buf, 0, bytes);
            }
            i.close();
            o.close();

            } catch (IOException e) {
                log.error("Error copying to {} : {} ", destFile.getPath(), e.getMessage());
            }
    }

    /**
     * Builds one recipient, a subject, a body and a single stream URI, typed by mimeType. setFlags
     * replaces any other flags with the read grant alone.
     */
    public static Intent buildEmailIntent(String email, String subject, String text, Uri uri, MimeType mimeType){

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(mimeType.getMimeType());
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return sendIntent;
    }

    /**
     * Variant for several attachments. The body goes into EXTRA_TEXT as a one-element string list
     * rather than a plain string.
     */
    public static Intent buildMultiEmailIntent(String email, String subject, String text, ArrayList<Uri> uris, MimeType mimeType){

        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<String> extraText = new ArrayList<>();
        extraText.add(text);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType(mimeType.getMimeType());
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putStringArrayListExtra(Intent.EXTRA_TEXT, extraText);

        // The read grant covers URIs in the intent's clip data, not URIs held only in extras, so
        // each URI is mirrored into a ClipData. ClipData needs a first item, hence the empty
        // check. With three URIs, the constructor takes index 0 and the loop adds indices 1 and 2.
        if (!uris.isEmpty()) {
        ClipData clipData = new ClipData(null,
                new String[] { mimeType.getMimeType() },
                new ClipData.Item(null, null, null, uris.get(0)));
       for(int i=1; i<uris.size();i++) {
           clipData.addItem(new ClipData.Item(null, null, null, uris.get(i)));
       }
        sendIntent.setClipData(clipData);
        }

        // EXTRA_STREAM still carries the full list, even when it is empty.
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        return sendIntent;
    }


    /**
     * Returns a mail intent carrying a copy of the named database. It returns null after a toast
     * if the file exceeds the byte cap, and null after a log line if the file is missing, so
     * callers must check for null.
     */
    public static Intent shareDatabase(Context context, String dbName, String subject) {

        File databaseFile = context.getDatabasePath(dbName);
        // Cap in bytes, compared against File.length().
        long megaBytes = 20000000L;

        if (databaseFile.length() > megaBytes) {
            Toast.makeText(context, StringResources.Data_Base_is_too_big, Toast.LENGTH_LONG).show();
        } else {
            if (databaseFile.exists()) {
                // The copy goes into the cache directory under dbName, so the provider can serve
                // it; each call overwrites the previous copy.
                File newFile = new File(context.getCacheDir() + File.separator + dbName);
                copyFile(databaseFile, newFile);

                File dbFile = new File(context.getCacheDir() + File.separator + dbName);

                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", dbFile);
                // The body is empty and the type is octet-stream, since the database travels as
                // raw bytes.
                return buildEmailIntent("support@vendor.example", subject, "", uri, MimeType.BIN);

            } else {
                log.error("Database not found " + databaseFile.getAbsolutePath());
            }
        }

        return null;
    }


    /**
     * Attaches up to numOfLogFiles + 1 of the newest ".log" files. Files that no longer exist are
     * logged and skipped, so the list may be empty; an intent is still returned, with no clip
     * data.
     */
    public static Intent shareLogs(Context context, int numOfLogFiles, String subject) {
        List<File> logFiles = getRecentLogFiles(context, numOfLogFiles);
        ArrayList<Uri> uris = new ArrayList<>();

        for(File logFile: logFiles){
            if(logFile.exists()) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", logFile);
                uris.add(uri);
            } else
                log.error("log report not found " + logFile.getAbsolutePath());
        }

        return buildMultiEmailIntent("support@vendor.example",  subject, "Steps to reproduce the problem:\n1. ", uris, MimeType.TEXT_PLAIN);
    }


    /**
     * Look in the app files dir for log files.
     * Sort the log files in descending order of date modified and return the numOfLogFiles + 1 most recent ones
     */
    private static List<File> getRecentLogFiles(Context context, int numOfLogFiles) {
        List<File> filesToAttach = new ArrayList<>();

        File filesDir = context.getFilesDir();
        // Keeps only names ending in ".log"; every entry the filter sees is logged at debug level.
        File[] files = filesDir.listFiles(pathname -> {
            log.debug("log file in the files directory of the app " + pathname.getName());
            return pathname.getName().endsWith(".log");
        });
        // Compares d2 against d1, so the newest comes first: modification times 300, 100, 200 sort
        // to 300, 200, 100.
        Arrays.sort(files, (f1, f2) -> {
            Date d1 = new Date(f1.lastModified());
            Date d2 = new Date(f2.lastModified());

            return d2.compareTo(d1);
        });

        // Caps the count at the number found: numOfLogFiles 1 with five files gives 2, and with
        // one file gives 1.
        int numOfFiles = Math.min(numOfLogFiles + 1, files.length);

        for(int i=0; i<numOfFiles; i++) {
            File logFileToAttach = files[i];
            log.info("log file to be attached "+ logFileToAttach.getName());
            filesToAttach.add(logFileToAttach);
        }
        return filesToAttach;
    }
}

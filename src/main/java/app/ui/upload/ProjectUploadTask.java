/*
 * Exports a project's data for a date range with ChunkExporter and uploads the file as a multipart
 * POST to the server's chunk import endpoint, showing progress and results in dialogs. The
 * constructor sets up the exporter and picks the project name; onPreExecute shows the progress
 * dialog; doInBackground builds the URL from stored server settings, exports, uploads and reads
 * the response lines. Any failure is saved in error instead of thrown. onPostExecute reads error
 * and results to decide between an error alert, a success callback and a warning dialog. The
 * Context is held weakly and must be an Activity, because doInBackground casts it to post a UI
 * update.
 */
package app.ui.upload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import app.pipe.config.PrefsUtil;
import app.selection.SelectionManager;
import app.resources2.DrawableIds;
import app.resources2.StringResources;
import app.data.export.ChunkExporter;
import app.net.HttpMethod;
import app.ui.net.HttpRequest;
import app.prefs.UploadPrefs;
import app.util.AppUtils;
import app.util.MimeType;

import eu.alvavan.common.android.model.db.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ProjectUploadTask extends AsyncTask<Date, Integer, Integer> implements ChunkExporter.ExportListener {

    protected Logger log = LoggerFactory.getLogger(ProjectUploadTask.class);
    /**
     * Set by onError or by the catch in doInBackground; a non-null value makes onPostExecute show
     * the error alert.
     */
    private Throwable error;

    private UploadListener listener;
    /**
     * Response body lines; the first line is treated as a status word (OK or WARN), and the
     * remaining lines are warning details.
     */
    private List<String> results;

    private WeakReference<Context> contextRef;
    private ProgressDialog progressDialog;

    private ChunkExporter exporter;
    private String projectName;

    /**
     * The project name comes from the project's network name. If that is null, the
     * "server.project" preference is used, and if that is empty, the project's own name. When no
     * project has this id, projectName stays null.
     */
    public ProjectUploadTask(Context context, Integer projectId, Integer areaId, boolean enabled) {
        contextRef = new WeakReference<>(context);
        exporter = new ChunkExporter(context);
        exporter.setProjectId(projectId);
        exporter.setAreaId(areaId);
        exporter.setEnabled(enabled);
        Project project;
        if ((project = (Project) SelectionManager.getInstance().getMeasStore().getProject(projectId)) != null) {
            if ((projectName = project.getZsNetName()) == null) {
                if ((projectName = PrefsUtil.readPref(context, "server.project")).isEmpty())
                    projectName = project.getName();
            }
        }
    }

    /**
     * For status 400 or above the body is read from the error stream, otherwise from the input
     * stream. A null stream gives an empty list.
     */
    private List<String> readResponse(HttpURLConnection conn) throws IOException {
        List<String> results = new ArrayList<>();

        InputStream responseStream = null;
        if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
            responseStream = conn.getErrorStream();
        } else {
            responseStream = conn.getInputStream();
        }

        if (responseStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
            String line;
            while ((line = reader.readLine()) != null) {
                results.add(line);
            }
            reader.close();
        }

        return results;
    }

    @Override
    public void onError(Exception e) {
        log.error("Building zbn/zbz failed: " + ExceptionUtils.getStackTrace(e));
        error = e;
    }

    /**
     * An empty date array returns -1 before any export. The last date is the range end, which is
     * stored as the last upload date after a successful upload.
     */
    @SuppressLint({"SimpleDateFormat", "DefaultLocale"})
    @Override
    protected Integer doInBackground(Date... dates) {
        if (dates.length == 0)
            return -1;

        HttpRequest request = null;
        Date end = dates[dates.length - 1];

        try {
            Context context = contextRef.get();
            String address = PrefsUtil.readPref(context, "server.address");
            String username = PrefsUtil.readPref(context, "server.user");
            String password = PrefsUtil.readPref(context, "server.password");

            address = address.toLowerCase();

            if (!address.endsWith("/"))
                address = address + "/";

            if (!address.startsWith("https://") && !address.startsWith("http://"))
                address = "https://" + address;

            String urlWithoutCode = address
                    + "ZonescanNet/ChunkFileImport?"
                    + "project=" + URLEncoder.encode(projectName, "UTF-8") + "&"
                    + "startLeakCalculation=true&"
                    + "user=" + URLEncoder.encode(username, "UTF-8") + "&";
            String uploadUrl = urlWithoutCode
                    + "code=" + URLEncoder.encode(password, "UTF-8");

            // Exports the data for the given dates to a file. If the file does not exist, the
            // method returns -1 without uploading.
            File uploadFile = exporter.exportFile(dates);
            if (!uploadFile.exists())
                return -1;

            ((Activity) contextRef.get()).runOnUiThread(() -> progressDialog.setMessage(contextRef.get().getResources().getString(StringResources.Upload_Project)));

            // the password is masked in the log
            log.info("Uploading data over {} from {} until {} to: {} ",
                    AppUtils.getNetworkType(context), dates[0], end, urlWithoutCode + "code=***");

            // Send the export to the import service.
            HttpRequest newRequest = new HttpRequest(uploadUrl, HttpMethod.POST, "UTF-8", MimeType.MULTIPART_FORM_DATA);

            newRequest.addHeader("app-name", AppUtils.getAppName(context));
            newRequest.addHeader("app-version", AppUtils.getVersionName(context));
            newRequest.addHeader("app-version-code", AppUtils.getVersionCode(context));
            newRequest.addHeader("api-version", "1");
            newRequest.addHeader("Accept-Language", Locale.getDefault().toString());

            newRequest.prepare();
            // only a prepared request is closed afterwards
            request = newRequest;
            request.addFile(uploadFile.getName(), uploadFile);

            // The response lines are read before the status check, so the first line of an error
            // body can be used as the exception message.
            HttpURLConnection connection = request.execute();
            results = readResponse(connection);

            // Errors are thrown here so that the catch below records them in error, and the
            // last-upload date is not stored.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                if (!results.isEmpty()) {
                    log.error("Upload failed: " + results.get(0));
                    throw new IOException("Upload failed: " + results.get(0));
                }
                throw new IOException("Upload failed: HTTP " + connection.getResponseCode());
            }
            SelectionManager.getInstance().storeProjectValue(
                    UploadPrefs.lastUploadDateKey, end);

        } catch (Throwable e) {
            log.error("Upload failed: " + ExceptionUtils.getStackTrace(e));
            error = e;
        } finally {
            if (request != null)
                request.close();
        }

        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // The dialog is dismissed in all cases. The error alert takes precedence over any response
        // lines.
        progressDialog.dismiss();

        if (error != null) {
            final String localizedMessage = error.getLocalizedMessage();

            AlertDialog alertDialog = new AlertDialog.Builder(contextRef.get())
                    .setTitle(StringResources.Could_not_upload)
                    .setIcon(DrawableIds.status_error)
                    .setMessage(localizedMessage)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        if (listener != null)
                            listener.onUploadError(localizedMessage);
                    })
                    .create();
            alertDialog.show();
        } else if (results != null && !results.isEmpty()) {
            // The success toast appears for any non-empty response without an error. Only OK and
            // WARN trigger further handling; any other first line gets just the toast.
            Toast.makeText(contextRef.get(), StringResources.Alvavan_cloud_upload_success, Toast.LENGTH_LONG).show();

            String status = results.get(0);
            if ("OK".equalsIgnoreCase(status)) {
                if (listener != null)
                    listener.onUploadSuccess();
            } else if ("WARN".equalsIgnoreCase(status)) {
                AlertDialog alertDialog = new AlertDialog.Builder(contextRef.get())
                        .setTitle(StringResources.Alvavan_cloud_upload)
                        .setIcon(DrawableIds.status_warning)
                        .setMessage(StringResources.Alvavan_cloud_upload_warning)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            if (listener != null)
                                listener.onWarning(results.subList(1, results.size()));
                        })
                        .create();
                alertDialog.show();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Only the first value is used; the dialog was set to indeterminate in onPreExecute.
        progressDialog.setProgress(values[0]);
    }

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgress(int exported) {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The task registers itself as the exporter's listener before the background work starts,
        // so export errors reach onError and fill error.
        exporter.setExportListener(this);

        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setMessage(contextRef.get().getResources().getString(StringResources.Export_Project));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null number format hides the count text next to the horizontal bar.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.show();
    }

    public interface UploadListener {
        void onUploadSuccess();

        void onWarning(List<String> warnings);

        void onUploadError(String error);
    }
}

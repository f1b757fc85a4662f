/*
 * Imports a KML or KMZ project either from the cloud server or from a local file, after start()
 * asks the user which source to use. The cloud path downloads the user's project list and looks up
 * the id of the project whose name equals projectName. It then downloads that project's KMZ export
 * and hands it to importProject. The local path opens the picker built in openFileChooser and
 * imports the picked file the same way. importProject runs an ImportTask over the file and reports
 * completion through ImportListener; a failed project-list connection is reported through
 * onDownloadFailed.
 */
package jalvorix;

import android.os.Environment;
import android.widget.Toast;

import app.download.ImportTask;
import app.download.ServerDownloadTask;
import app.data.export.ChunkExporter;
import app.mail.fetch.StreamAttachmentSource;
import app.pipe.config.PrefsUtil;
import app.resources2.StringResources;
import app.resources2.StyleRes;
import app.ui.base.BaseActivity;
import app.ui.dialog.TutorialDialog;
import app.util.AppUtils;
import app.kml.importer.FieldExtractor;
import b.e.a.a.a.q;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudKmlImporter implements TutorialDialog.TutorialListener{

    private Logger log = LoggerFactory.getLogger(CloudKmlImporter.class);

    private BaseActivity context;
    private File selectedFile;
    private File sourceFile;
    private TutorialDialog dialog;

    private String projectName;
    private ImportListener listener;

    public CloudKmlImporter(BaseActivity context, String projectName){
        this.context = context;
        this.projectName = projectName;
    }

    private FieldExtractor[] readItems(File sourceFile){
        KmlItemParser parser = new KmlItemParser();
        return parser.readItems(sourceFile);
    }

    private String getResourceString(int resId){
        return context.getString(resId);
    }

    /**
     * Both preferences are joined to the path exactly as stored, with nothing inserted between
     * address and path, and the list is saved as project_metadata.json. A null or missing file
     * after completion is ignored without a message; only a failed connection notifies the
     * listener.
     */
    private void loadCloudProjects() {
        ServerDownloadTask downloadTask = new ServerDownloadTask(getContext(), getResourceString(StringResources.Downloading_project_metadata),
                getResourceString(StringResources.Download_Failed));

        downloadTask.setListener(new ServerDownloadTask.ServerDownloadListener() {
            @Override
            public void onDownloadComplete(File file) {
                if(file != null && file.exists()){
                    Toast.makeText(getContext(), getResourceString(StringResources.Downloading_project_metadata_finished),
                            Toast.LENGTH_LONG).show();

                    // 0 doubles as the not-found value, so a project whose id really is 0 is
                    // reported as invalid.
                    int projectId = findProjectId(file);
                    if(projectId != 0){
                        downloadKmlProject(projectId);
                    }
                    else {
                        Toast.makeText(context, StringResources.Invalid_Cloud_Project, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onConnectionFailed() {
                Toast.makeText(context, StringResources.Connection_Failed, Toast.LENGTH_LONG).show();

                if(listener != null){
                    listener.onDownloadFailed();
                }
            }
        });

        String serverAddress = PrefsUtil.readPref(getContext(), "server.address");
        String username = PrefsUtil.readPref(getContext(), "server.user");
        String serverApi = "ProjectPortal/UserProjectList?username=";

        downloadTask.execute(serverAddress + serverApi + username, "project_metadata.json");
    }

    private void startLocalImport() {
        openFileChooser();
    }

    /**
     * Returns the id of the first entry whose name equals projectName exactly, case included, else
     * 0. Example: [{"name":"Roads","id":12},{"name":"Pipes","id":7}] with projectName "Pipes"
     * returns 7. A missing file, a read error, or a JSON error such as an entry without name or id
     * is logged and yields 0, even if a later entry would have matched.
     */
    private int findProjectId(File projects) {
        int projectId = 0;

        if(projects != null && projects.exists()){
            try {
                JSONArray projectsArray = new JSONArray(FileUtils.readFileToString(projects));

                for (int i = 0; i < projectsArray.length(); i++) {
                    JSONObject projectItem = projectsArray.getJSONObject(i);
                    String projectName = projectItem.getString("name");

                    if (this.projectName.equals(projectName)) {
                        projectId = projectItem.getInt("id");
                        break;
                    }
                }
            }
            catch (IOException | JSONException e){
                log.error(e.getMessage());
            }
        }

        return projectId;
    }

    private void openFileChooser() {
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        q fileChooserDialog = new q(context, StyleRes.FileChooserStyle);

        fileChooserDialog.s(false, false, "kml", "kmz");
        fileChooserDialog.u(baseDir.getAbsolutePath());
        fileChooserDialog.t(StringResources.Select_Kml_File, StringResources.OK, StringResources.Cancel);

        fileChooserDialog.r((name, file) -> {
            Toast.makeText(context, "Selected file: " + name, Toast.LENGTH_SHORT).show();

            // Null or empty names and paths that do not exist are dropped with no message beyond
            // the toast above.
            if (name != null && !name.isEmpty()) {
                selectedFile = new File(name);
                if (selectedFile.exists()) {
                    importProject(selectedFile.getName(), selectedFile, sourceFile, StringResources.Import_Kml);
                }
            }
        });

        fileChooserDialog.b();
        fileChooserDialog.o();
    }

    /**
     * kmzName is both the download's target file name and the name handed to importProject for the
     * stream.
     */
    private void downloadKmlProject(int projectId) {
        String message = String.format(getResourceString(StringResources.Downloading_Kml_Project), "'" + this.projectName + "'");

        String kmlName = ChunkExporter.toFileName(projectName);
        String extension = ".kmz";
        String kmzName = kmlName + extension;

        ServerDownloadTask downloadTask = new ServerDownloadTask(getContext(), message, getResourceString(StringResources.Download_Failed));

        downloadTask.setListener(new ServerDownloadTask.ServerDownloadListener() {
            @Override
            public void onDownloadComplete(File file) {
                if (file != null && file.exists()) {
                    Toast.makeText(getContext(), getResourceString(StringResources.Import_Kml_Cloud_Finished), Toast.LENGTH_LONG).show();

                    log.info("Downloaded kml " + kmzName + " of size : " + AppUtils.formatFileSize(file.length(), true));

                    // No template file is passed, so readItems receives null and the task gets an
                    // empty extractor array.
                    importProject(kmzName, file, null, StringResources.Import_Kml);
                }
            }

            @Override
            public void onConnectionFailed() {
                // Unlike the project-list download, this failure is only shown as a toast;
                // listener.onDownloadFailed is not called.
                Toast.makeText(context, StringResources.Connection_Failed, Toast.LENGTH_LONG).show();
            }
        });

        String serverAddress = PrefsUtil.readPref(getContext(), "server.address");
        String serverApi = "ProjectPortal/KmlPipesExport?projectId=";

        downloadTask.execute(serverAddress + serverApi + projectId, kmzName);
    }

    /**
     * kmlName labels the stream, and templateFile supplies the field extractors through
     * KmlItemParser, where a null or missing template gives an empty array. Opening the file can
     * throw FileNotFoundException, an IOException, which is logged and ends the import without
     * calling the listener. onImportFinished runs whenever the task's callback fires, whatever
     * bundle and dates it carries.
     */
    private void importProject(String kmlName, File sourceFile, File templateFile, int title) {
        try {
            StreamAttachmentSource streamYamlSource = new StreamAttachmentSource(context, new FileInputStream(sourceFile), kmlName);

            ImportTask task = new ImportTask(context, streamYamlSource,title);

            task.setPipes(readItems(templateFile));

            task.setCallback((bundle, dates) -> {
                if(listener != null){
                    listener.onImportFinished();
                }
            });

            task.execute();

        } catch (IOException e) {
            log.error("Error importing project " + e.getMessage());
        }
    }

    public BaseActivity getContext() {
        return context;
    }

    public void startCloudImport(){
        loadCloudProjects();
    }

    public void setListener(ImportListener listener){
        this.listener = listener;
    }

    public interface ImportListener {
        void onDownloadFailed();

        void onImportFinished();
    }

    /**
     * Asks where the KML comes from: the main button imports the project's KML from the cloud, the
     * secondary one a local file.
     */
    public void start() {
        // The dialog is kept so both button callbacks can dismiss it; they assume start() ran
        // first.
        dialog = new TutorialDialog("import_kml_choice", context, this);
        dialog.show();
    }

    @Override
    public void onMainButtonClick(String type) {
        // Any type from the main button starts the cloud import; the type is not checked.
        dialog.dismiss();
        startCloudImport();
    }

    @Override
    public void onSecondaryButtonClick(String type) {
        dialog.dismiss();

        // Only the import_kml_choice dialog, matched ignoring case, leads to the local import;
        // other types just close the dialog.
        if("import_kml_choice".equalsIgnoreCase(type)){
            startLocalImport();
        }
    }
}

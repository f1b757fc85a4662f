/*
 * Shows the user's projects and lets the user search, select, delete, refresh metadata from the
 * server, download and import a project bundle, or upload a project. The projects field is the
 * cache, and null means "query the database again". The import, delete and metadata-file paths
 * each null it before calling loadProjects, which loads on a background thread and posts
 * showProjects to the main thread. The host activity must implement ProjectListHost, which
 * onAttach enforces; it receives map requests, upload warnings and reload requests. Server
 * address, user and password come from preferences, and if any is empty a snackbar offers an
 * action that asks the host to reload.
 */
package app.project;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.export.ChunkExporter;
import app.bundle.BundleConsumer;
import app.download.ImportTask;
import app.download.ServerDownloadTask;
import app.mail.fetch.StreamAttachmentSource;
import app.pipe.config.PrefsUtil;
import app.resources2.AppLayouts;
import app.resources2.MenuRes;
import app.resources2.StringResources;
import app.resources2.ViewIds;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.ui.base2.BaseFragment;
import app.ui.selection.SelectionActionCallback;
import app.ui.showcase.ShowcaseHelper;
import app.ui.upload.ProjectUploadTask;
import app.ui.upload.UploadTask;
import app.util.AppUtils;

import com.google.android.material.snackbar.Snackbar;

import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * User project management.
 */
public class ProjectListFragment extends BaseFragment
        implements ProjectCardAdapter.ProjectClickListener, SelectionActionCallback.SelectionListener, ProjectUploadTask.UploadListener
{
    /**
     * Written by loader threads and read on the main thread after a post to the main looper; null
     * forces the next loadProjects to query the database.
     */
    private List<ProjectItem> projects;

    /**
     * Created lazily by the first showProjects that has a list, then reused for every later
     * refresh.
     */
    private ProjectCardAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created in onCreateView; it runs the selection action mode on the list and reports back
     * through onSelectionChanged and onMenuItemSelected.
     */
    private SelectionActionCallback actionModeHelper;

    /**
     * Set only by a failed metadata connection; once set, retryConnection asks the host to reload
     * even when credentials are present.
     */
    private boolean connectionFailed = false;

    /**
     * Kept so showProjects can re-apply the search after replaceItems drops the filter.
     */
    private String searchQuery;

    /** When set, the list refreshes from the server as its view is created. */
    private boolean syncing = false;

    /** A list that is not editable offers no upload and no delete. */
    private boolean editable = true;

    /**
     * Wraps the downloaded temp file as an attachment source for ImportTask. When the import
     * reports back, the cache is nulled and reloaded so the new project appears. Failing to open
     * the file is only logged.
     */
    private void importProject(final String fileName, final File tmpFile, final int titleId)
    {
        try
        {
            final InputStream inputStream = new FileInputStream(tmpFile);

            StreamAttachmentSource src = new StreamAttachmentSource(getActivity(), inputStream, fileName);
            ImportTask importTask = new ImportTask(getActivity(), src, titleId);
            importTask.setCallback((bundle, oldestSync) -> {
                projects = null; // to reinitialize in loadProjects()
                loadProjects();
            });
            importTask.execute();
        }catch (IOException e)
        {
            logger.error("Error importing project " + e.getMessage());
        }
    }

    private void showProjects()
    {
        // Returns silently if nothing is loaded yet or the fragment has left its activity by the
        // time the loader's post runs.
        if (projects == null || getActivity() == null) {
            return;
        }

        if (adapter == null) {
            adapter = new ProjectCardAdapter(getActivity(), projects);
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }
        // Runs even right after construction; it resets the list to the full set, and the next
        // step narrows it again. For example, with "pump" typed, a reload first shows every
        // project and then only the matching ones.
        adapter.replaceItems(projects);
        if (searchQuery != null) {
            adapter.getFilter().filter(searchQuery);
        }
    }

    /**
     * True when any of the three stored server settings is empty; callers then show the account
     * snackbar instead of contacting the server.
     */
    private boolean hasMissingCredentials()
    {
        String serverAddress = PrefsUtil.readPref(getActivity(), "server.address");
        String serverUser = PrefsUtil.readPref(getActivity(), "server.user");
        String serverPassword = PrefsUtil.readPref(getActivity(), "server.password");

        return serverAddress.isEmpty() || serverUser.isEmpty() || serverPassword.isEmpty();
    }

    /**
     * An empty list only logs a warning and starts no task. On completion the callback ends
     * selection mode, clears the current project selection, nulls the cache and reloads.
     */
    private void deleteProjects(List<Integer> ids)
    {
        if(ids.size() == 0) {
            logger.warn("no projects to delete");
            return;
        }

        DeleteProjectTask delTask = new DeleteProjectTask(getActivity(), new BundleConsumer()
        {
            @Override
            public void handle(Bundle data)
            {
                actionModeHelper.finishActionMode();
                SelectionManager.getInstance().clearProject();
                projects = null; // to reinitialize in loadProjects()
                loadProjects();
            }
        }, ids.toArray(new Integer[0]));

        delTask.execute();
    }

    /**
     * Reads every Project row through the DAO on the calling thread; its ids feed the
     * clear_database deletion.
     */
    private List<Integer> getAllProjectIds()
    {
        List<Project> allProjects =
                SelectionManager.getDatabaseManager().getDb().getProjectDao().queryForAll();
        List<Integer> ids = new ArrayList<>();
        for(Project p : allProjects)
            ids.add(p.getId());

        return ids;
    }
    
    /**
     * Without network it shows a toast and falls back to the local database. Otherwise it
     * downloads the user's project list into project_metadata.json and hands the file to
     * loadProjectsFromFile. A failed connection sets connectionFailed and shows the account
     * snackbar. Any exception while building the request is only logged.
     */
    private void onRefresh()
    {
        if(getActivity() != null && !AppUtils.isNetworkAvailable(getActivity())) {
            logger.info("no internet connection");
            Toast.makeText(getActivity(), StringResources.No_Internet, Toast.LENGTH_LONG).show();
            loadProjects();
            return;
        }

        // connect to server and download metadata
        String userName;
        try
        {
            userName = PrefsUtil.readPref(getActivity(), "server.user");
            ServerDownloadTask downloadTask = new ServerDownloadTask(getActivity(), getString(
                    StringResources.Downloading_project_metadata), getString(StringResources.Download_Failed));

            // set the listener to receive the notification of finishing the download
            downloadTask.setListener(new ServerDownloadTask.ServerDownloadListener()
            {
                @Override
                public void onDownloadComplete(File result)
                {
                    if (result != null && result.exists()) {
                        Toast.makeText(getActivity(), getResources().getString(
                                StringResources.Downloading_project_metadata_finished), Toast.LENGTH_LONG).show();
                        loadProjectsFromFile(result);
                    }
                }

                @Override
                public void onConnectionFailed() {
                    connectionFailed = true;
                    showSnackbar(StringResources.Enable,
                            StringResources.Enable_Account_Settings, Snackbar.LENGTH_INDEFINITE);
                }
            });
            String serverAddress = PrefsUtil.readPref(getActivity(), "server.address");
            // The stored address is joined without a separator, so it has to end with a slash. The
            // user name is URL-encoded as UTF-8 so spaces and symbols survive as a query value.
            String projectListDownloadPath = serverAddress + "ZonescanNet/UserProjectList?username=" + URLEncoder.encode(userName, "UTF-8");
            downloadTask.execute(projectListDownloadPath, "project_metadata.json");
        }catch (Exception e)
        {
            logger.error("Project metadata download failed: " + ExceptionUtils.getStackTrace(e));
        }
    }

    private List<Integer> getSelectedProjectIds()
    {
        // Collects the server ids of the selected cards for the delete_project confirmation.
        List<ProjectItem> selectedProjects = adapter.getSelectedItems();
        List<Integer> ids = new ArrayList<>();
        for(ProjectItem p : selectedProjects)
            ids.add(p.getZsNetId());
        return ids;
    }

    /**
     * Used by the snackbar action: it asks the host to reload only after a failed connection or
     * while credentials are missing, and otherwise does nothing.
     */
    private void retryConnection()
    {
        if(host == null)
            return;

        if(connectionFailed || hasMissingCredentials())
            host.reloadProjects();
    }

    /**
     * Ignores the passed ids and menu item. When editable, it shows the confirmation dialog tagged
     * "delete_project", whose confirm button is handled in onMainButtonClick.
     */
    @Override
    public void onMenuItemSelected(List<Integer> ids, Integer menuItemId)
    {
        if (editable)
            showMessage("delete_project");
    }

    /**
     * Passes the positions to the adapter, which stores them and recolours every card.
     */
    @Override
    public void onSelectionChanged(List<Integer> selectedPositions)
    {
        adapter.setSelectedPositions(selectedPositions);
    }

    /**
     * Activities containing this fragment must implement its callbacks.
     */
    public interface ProjectListHost
    {
        /**
         * Forward an updated list of files to the activity.
         *
         * @param files_to_open list of file entries
         */
        void onFilesUpdated(List<String> files_to_open);

        /**
         * Show the specified project on map fragment.
         *
         * @param project the project to show - may be null
         */
        void showProjectOnMap(Project2 project);

        /**
         * Called from the snackbar action when credentials are missing or the connection failed.
         */
        void reloadProjects();
    }

    /**
     * Assigned in onAttach.
     */
    private ProjectListHost host;

    /**
     * Receives warnings from ProjectUploadTask, which was given this fragment as its listener in
     * uploadProject.
     */
    @Override
    public void onWarning(List<String> files)
    {
        if (host != null) {
            host.onFilesUpdated(files);
        }
    }

    /**
     * Dispatches the dialog's confirm button by tag. For clear_database, the credentials-changed
     * preference is cleared first so onResume does not raise the same dialog again after the
     * reload.
     */
    @Override
    public void onMainButtonClick(String tag)
    {
        super.onMainButtonClick(tag);
        switch(tag) {
            case "delete_project":
                deleteProjects(getSelectedProjectIds());
                break;
            case "clear_database":
                PreferenceHelper.putBooleanPref(getActivity(), "server.credentials.changed", false);
                deleteProjects(getAllProjectIds());
                break;
        }
    }

    /**
     * Looks up the measurement-store project by server id and makes it the current selection when
     * found; the host is asked to show it even when the lookup returned null.
     */
    @Override
    public void onProjectClick(ProjectItem item)
    {
        Project2<Date> p = SelectionManager.getInstance().getMeasStore().getProject(item.getZsNetId());
        if(p != null)
            SelectionManager.getInstance().setProject(p.getName());
        if (host != null)
            host.showProjectOnMap(p);
    }

    /**
     * Credentials are checked before anything else; the upload then starts only while attached and
     * editable.
     */
    @Override
    public void onUploadClick(ProjectItem item)
    {
        if(hasMissingCredentials()) {
            showSnackbar(StringResources.Enable,
                    StringResources.Enable_Account_Settings, Snackbar.LENGTH_INDEFINITE);
            return;
        }

        if (getActivity() != null && editable)
            uploadProject(item.getZsNetId());
    }

    /**
     * Any negative dialog answer also ends the selection action mode.
     */
    @Override
    public void onSecondaryButtonClick(String tag)
    {
        super.onSecondaryButtonClick(tag);
        actionModeHelper.finishActionMode();
    }

    /**
     * Shows a tip pointing at the refresh menu item once the host is ready.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if(isHostReady()) {
            ShowcaseHelper showcase = new ShowcaseHelper(getActivity());
            showcase.showMenuTip(MenuRes.menu_refresh, ViewIds.action_refresh,
                    StringResources.Tap_To_Reload);
        }
    }

    /**
     * The cast fails early here, so later host calls never meet an activity of the wrong type.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            host = (ProjectListHost) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this flag Android never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.menu_refresh, menu);

        inflater.inflate(MenuRes.menu_search, menu);
        try
        {
            if (getActivity() != null)
            {
                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                SearchView searchView = (SearchView) menu.findItem(ViewIds.action_search).getActionView();
                if (searchView != null && searchManager != null)
                {
                    searchView.setInputType(InputType.TYPE_CLASS_TEXT);
                    searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                    // Filtering happens on every keystroke. Submit returns true so pressing enter
                    // is consumed and adds nothing; the latest text is kept for re-application
                    // after reloads.
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            return true;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            searchQuery = newText;
                            adapter.getFilter().filter(newText);
                            return true;
                        }
                    });
                }
            }
        }catch (Exception e)
        {
            logger.error("Error filtering " + e.getMessage());
        }
    }

    /**
     * Sets up the list and the selection helper, then loads local projects; when syncing is set,
     * it also refreshes from the server.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        setTitleFromResource(StringResources.Project_Management);

        // inflate the layout for this fragment
        View view;
        view = inflater.inflate(AppLayouts.project_list_fragment, container, false);
        recyclerView = view.findViewById(ViewIds.recycler_view);
        // Marks the RecyclerView's own size as independent of its contents, so adapter changes
        // don't trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        actionModeHelper = new SelectionActionCallback(getActivity(), recyclerView, MenuRes.menu_delete);
        actionModeHelper.setListener(this);

        // Local projects load first so the list fills while the optional server fetch is still
        // running.
        loadProjects();
        if (syncing)
            onRefresh();

        return view;
    }

    /**
     * Runs UploadTask in mode 1 first and starts ProjectUploadTask only when that reports success;
     * errors from the first task are ignored.
     */
    public void uploadProject(final int projectId)
    {
        UploadTask task = new UploadTask(getActivity());
        task.setMode(1);
        task.setListener(new UploadTask.Listener()
        {
            @Override
            public void onSuccess()
            {
                // Upload the project; pipes are included if enabled in settings
                ProjectUploadTask uploadTask = new ProjectUploadTask(getContext(), projectId, null,
                        PreferenceHelper.getBooleanPref(getContext(), "upload.pipes.prefs"));
                // Its warnings reach the host through onWarning.
                uploadTask.setListener(ProjectListFragment.this);
                uploadTask.execute(new Date(), new Date());
            }

            @Override
            public void onError(String message) {}
        });
        task.execute();
    }

    @Override
    public void onUploadSuccess()
    {

    }

    @Override
    public void onUploadError(String message)
    {

    }

    /**
     * The projects as last loaded; empty until the first load has finished.
     */
    public List<ProjectItem> getProjects()
    {
        // Returns a fresh empty list while nothing is loaded, so callers need no null check;
        // additions to that empty list are not kept.
        return projects != null ? projects : new ArrayList<>();
    }

    /**
     * Read only in onCreateView, so it must be set before the view is created to trigger the
     * server refresh.
     */
    public void setSyncing(boolean syncing)
    {
        this.syncing = syncing;
    }

    /**
     * Read when a click or menu action happens, so changing it affects later actions without a
     * rebind.
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    /**
     * Load all projects from the database and display them in the list.
     */
    public void loadProjects()
    {
        // A non-cancelable spinner covers the load. The database is queried only when the cache is
        // null; otherwise the existing list is simply reposted. The result is posted to the main
        // looper because showProjects touches views.
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setTitle(StringResources.Loading_Data);
        progress.setMessage(getString(StringResources.Please_Wait));
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        Thread projectLoaderRunner = new Thread()
        {
            @Override
            public void run() {
                // retrieve all projects and add them to our list.
                if (projects == null) {
                    ProjectManager manager = new ProjectManager();
                    projects = manager.getAllProjects();
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    progress.dismiss();
                    showProjects();
                });
            }
        };
        projectLoaderRunner.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        int id = item.getItemId();
        if(id == ViewIds.action_refresh) {
            onRefresh();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the account snackbar while credentials are missing. If the credentials-changed
     * preference is set, it offers the clear_database dialog, whose confirm deletes every local
     * project.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if(hasMissingCredentials()) {
            showSnackbar(StringResources.Enable,
                    StringResources.Enable_Account_Settings, Snackbar.LENGTH_INDEFINITE);
        }

        // Check if we need to flush database and re-download projects
        boolean flush = PreferenceHelper.getBooleanPref(getActivity(), "server.credentials.changed");
        if(flush) {
            showDialog("clear_database", "", false);
        }
    }

    /**
     * Checks credentials first, then downloads by server id.
     */
    @Override
    public void onDownloadClick(ProjectItem item)
    {
        if(hasMissingCredentials()) {
            showSnackbar(StringResources.Enable,
                    StringResources.Enable_Account_Settings, Snackbar.LENGTH_INDEFINITE);
            return;
        }

        downloadProject(item.getZsNetId());
    }

    /**
     * Load projects from provided metadata json file and display them in the list.
     *
     * @param file project metadata file
     */
    public void loadProjectsFromFile(File file)
    {
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setTitle(StringResources.Loading_Data);
        progress.setMessage(getString(StringResources.Please_Wait));
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        Thread projectLoaderRunner = new Thread()
        {
            @Override
            public void run() {
                // import the project metadata from the file
                ProjectManager manager = new ProjectManager();
                manager.importProjects(file);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    progress.dismiss();
                    projects = null;
                    loadProjects();
                });
            }
        };
        projectLoaderRunner.start();
    }

    /**
     * @param buttonMessage message to display in snackbar button click
     * @param message message to display in snackbar during show
     * @param duration Snackbar.LENGTH_* duration.
     */
    public void showSnackbar(final Integer buttonMessage, final int message, final int duration)
    {
        if(getActivity() == null)
            return;

        View parentLayout = getActivity().findViewById(android.R.id.content);
        if(parentLayout != null) {
            final Snackbar snackbar = Snackbar.make(parentLayout, message, duration);
            if(buttonMessage != null) {
                snackbar.setAction(buttonMessage, v -> {
                    snackbar.dismiss();
                    retryConnection();
                }).show();
            } else {
                snackbar.show();
            }
        }
    }

    /**
     * Download project (bundle) with given ID.
     *
     * @param projectId Project ID
     */
    public void downloadProject(final int projectId)
    {
        Project project = (Project) SelectionManager.getInstance().getMeasStore().getProject(projectId);
        if(project == null)
            return;

        final String projectName = project.getZsNetName();
        final int projectNetId = project.getZsNetId();

        if(projectName == null || projectNetId == -1)
            return;

        final String chunkFileName = ChunkExporter.toFileName(projectName) + ".zbz";
        ServerDownloadTask downloadTask = new ServerDownloadTask(getContext(), String
                .format(getString(StringResources.Downloading_project), projectName), getString(StringResources.Download_Failed));

        // Set the listener to receive the notification of finishing the download
        downloadTask.setListener(new ServerDownloadTask.ServerDownloadListener()
        {
            @Override
            public void onDownloadComplete(File result)
            {
                if (result != null && result.exists()) {
                    Toast.makeText(getContext(), getResources().getString(
                            StringResources.Downloading_project_finished), Toast.LENGTH_LONG).show();
                    logger.info("Downloaded project " + chunkFileName +
                            " of size : " + AppUtils.formatFileSize(result.length(), true));

                    // Import the downloaded project file
                    importProject(chunkFileName, result, StringResources.Import_Project);
                }
            }

            @Override
            public void onConnectionFailed() {}
        });

        String serverAddress = PrefsUtil.readPref(getContext(), "server.address");
        // Requests the export with omitMeasurements=true, using the same slash-terminated server
        // address as the metadata download.
        String chunkFileDownloadPath = serverAddress +
                "ZonescanNet/ChunkFileExport?projectId=" + projectNetId + "&omitMeasurements=true";

        downloadTask.execute(chunkFileDownloadPath, chunkFileName);
    }
}

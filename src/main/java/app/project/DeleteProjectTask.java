/*
 * Deletes one or more stored projects off the UI thread while a non-cancelable progress dialog
 * blocks the screen. onPreExecute shows the dialog, doInBackground deletes each id through the
 * measurement store, and onPostExecute dismisses the dialog, shows an alert if any deletion threw,
 * then notifies the callback.
 */
package app.project;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.bundle.BundleConsumer;
import app.resources2.StringResources;
import app.selection.SelectionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.WeakReference;

public class DeleteProjectTask extends AsyncTask<Void, Void, Void> {

    private final Logger LOG = LoggerFactory.getLogger(DeleteProjectTask.class);
    /**
     * Held weakly so the running task does not keep the context alive; both dialogs are built from
     * whatever it still refers to.
     */
    private WeakReference<Context> contextRef;
    private ProgressDialog progressDialog;
    private Integer[] projectIds;
    /**
     * Written on the background thread and read in onPostExecute; when several deletions throw,
     * only the last failure is kept.
     */
    private Throwable error;
    private BundleConsumer callback;

    public DeleteProjectTask(Context context, final BundleConsumer callback, final Integer... projectIds) {
        contextRef = new WeakReference<>(context);
        this.projectIds = projectIds;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A failure for one id does not stop the loop: with ids 3, 5, 7 and a throw on 5, project
        // 7 is still deleted.
        for (Integer projectId : projectIds) {
            try {
                SelectionManager.getInstance().getMeasStore().deleteProject(projectId);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        if (error != null) {
            new AlertDialog.Builder(contextRef.get())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(error.getLocalizedMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show();
        }
        // The callback runs whether or not a deletion failed, and always receives null.
        if (callback != null) {
            callback.handle(null);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LOG.info("deleting projects " + projectIds.length);
        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setTitle(StringResources.Delete_Project);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}

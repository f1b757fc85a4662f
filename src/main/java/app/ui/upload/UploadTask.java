/*
 * Base AsyncTask that shows a progress dialog, runs the overridable run() hook on the background
 * thread, and reports the outcome on the UI thread. Anything run() throws is kept in error.
 * onPostExecute then shows an alert whose OK button forwards the message to the Listener;
 * otherwise it calls onSuccess directly. setMode and setListener return this so they can be
 * chained before execute.
 */
package app.ui.upload;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.resources2.StringResources;

import org.slf4j.LoggerFactory;

import java.lang.ref.WeakReference;

public class UploadTask extends AsyncTask<Void, Void, Void> {

	private final WeakReference<Context> contextRef;
	private Throwable error;
	private ProgressDialog progressDialog;

	private int mode;

	private Listener listener;

	public UploadTask(Context context) {
		LoggerFactory.getLogger(UploadTask.class);

		contextRef = new WeakReference<>(context);
	}

	@Override
	protected Void doInBackground(Void... voids) {
		try {
			// Catching Throwable here keeps the task from failing on the background thread and
			// moves the failure to onPostExecute.
			run();
		} catch (Throwable e) {
			error = e;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);

		progressDialog.dismiss();


		Throwable err = error;
		if (err != null) {
			final String localizedMessage = err.getLocalizedMessage();

			AlertDialog alertDialog = new AlertDialog.Builder(contextRef.get())
					.setTitle(StringResources.Could_not_upload)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(localizedMessage)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> {
						if (listener != null)
							listener.onError(localizedMessage);
					})
					.create();
			alertDialog.show();
		} else if (listener != null) {
			listener.onSuccess();
		}
	}

	public UploadTask setMode(int mode) {
		this.mode = mode;
		return this;
	}

	public UploadTask setListener(Listener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Hook for the background work; this base version does nothing, so onSuccess follows.
	 */
	protected void run() {}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		progressDialog = new ProgressDialog(contextRef.get());
		// Mode 1 gives the upload title; any other value, including the default 0, gives the share
		// title.
		progressDialog.setTitle(mode == 1 ? StringResources.Preparing_Upload : StringResources.Preparing_Share);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	public interface Listener {
		void onSuccess();

		void onError(String message);
	}
}

/*
 * Wraps an AsyncTask that streams a URL into the app cache directory. It reports the result
 * through the onDownloadSuccess and onDownloadFailed hooks, which do nothing unless overridden.
 * execute takes the URL as its first argument and the cache file name as its second. The nested
 * task can show a percentage dialog based on the bytes read against the reported content length,
 * and on failure it shows the error message as a toast.
 */
package app.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class UrlDownloader {
	private static Logger logger = LoggerFactory.getLogger(UrlDownloader.class);
	/**
	 * A single AsyncTask instance, and AsyncTask allows execute only once, so each UrlDownloader
	 * can download only once.
	 */
	private DownloadTask task;
	
	/**
	 * Delegates with the progress dialog turned on.
	 */
	public UrlDownloader(Context context, String downloadingMessage, String errorMessage) {
		this(context, downloadingMessage, errorMessage, true);
	}
	
	public void execute(String... strings) {
		this.task.execute(strings);
	}
	
	/**
	 * Called on the UI thread after a failed download, once the toast has been shown.
	 */
	public void onDownloadFailed() {
	
	}
	
	/**
	 * Called on the UI thread with the full cache path of the saved file.
	 */
	public void onDownloadSuccess(String path) {
	
	}
	
	public UrlDownloader(Context context, String downloadingMessage, String errorMessage, boolean showProgressBar) {
		this.task = new DownloadTask(context, this, downloadingMessage, errorMessage, showProgressBar);
	}
	
	public static class DownloadTask extends AsyncTask<String, String, String> {
		private ProgressDialog progressDialog;
		private String downloadedPath;
		private WeakReference<Context> contextRef;
		private UrlDownloader listener;
		/**
		 * Holds downloadingMessage, which is shown as the dialog text.
		 */
		private String title;
		/**
		 * Holds errorMessage, which is shown as the failure toast.
		 */
		private String message;
		
		private boolean showProgress = true;
		
		DownloadTask(Context context, UrlDownloader listener, String title, String message, boolean showProgress) {
			this.contextRef = new WeakReference<>(context);
			this.title = title;
			this.message = message;
			this.listener = listener;
			this.showProgress = showProgress;
		}
		
		/**
		 * Downloading file in background thread
		 */
		@Override
		protected String doInBackground(String... f_url) {
			int count;
			try {
				URL url = new URL(f_url[0]);
				URLConnection connection = url.openConnection();
				connection.connect();
				// getting file length
				int lengthOfFile = connection.getContentLength();
				
				// input stream to read file - with 8k buffer
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				// The target is the cache directory plus the second argument; any existing file
				// there is deleted first.
				downloadedPath = contextRef.get().getCacheDir() + File.separator + f_url[1];
				File file = new File(downloadedPath);
				if (file.exists() && file.delete()) {
					logger.info("deleted " + downloadedPath + " before downloading the latest!");
				}
				// Output stream to write file
				OutputStream output = new FileOutputStream(downloadedPath);
				
				byte data[] = new byte[1024];
				
				long total = 0;
				
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lengthOfFile));
					
					// writing data to file
					output.write(data, 0, count);
				}
				
				// flushing output
				output.flush();
				
				// closing streams
				output.close();
				input.close();
				
			} catch (Exception e) {
				logger.error("could not download " + downloadedPath + ": " + e.getMessage());
				// A null path is what onPostExecute treats as failure.
				downloadedPath = null;
			}
			return null;
		}
		
		/**
		 * After completing background task
		 */
		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			// dismiss the dialog after the file was downloaded
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			if (downloadedPath == null) {
				Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
				listener.onDownloadFailed();
			} else {
				listener.onDownloadSuccess(downloadedPath);
			}
		}
		
		/**
		 * Updating progress bar
		 */
		@Override
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			if (progressDialog != null) {
				progressDialog.setProgress(Integer.parseInt(progress[0]));
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (showProgress) {
				progressDialog = new ProgressDialog(contextRef.get());
				progressDialog.setMessage(title);
				progressDialog.setIndeterminate(false);
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Pressing back dismisses only the dialog; the download continues and the hooks
				// still run.
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
		}
	}
	
}

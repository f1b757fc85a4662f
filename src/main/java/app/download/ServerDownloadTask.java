/*
 * Fetches one resource from the configured server on a background thread and saves it in the app
 * cache directory while a non-cancelable indeterminate dialog is shown. execute takes the request
 * path in params[0] and the cache file name in params[1]. The server user, password and address
 * are read from preferences. doInBackground records the outcome in the fields downloadedFile,
 * insufficientPrivileges and failure, and onPostExecute turns them into alerts or listener calls.
 */
package app.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import app.auth.AuthException;
import app.net.HttpMethod;
import app.net.ResponseFormat;
import app.net.ServerRequest;
import app.pipe.config.PrefsUtil;
import app.resources2.StringResources;
import app.selection.SelectionManager;
import app.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ServerDownloadTask extends AsyncTask<String, String, String> {
	
	private static Logger logger = LoggerFactory.getLogger(ServerDownloadTask.class);
	
	private ProgressDialog progressDialog;
	private ServerDownloadListener listener;
	/**
	 * Set for any HTTP code other than 200, 401 or 403, and for any exception; it decides between
	 * onConnectionFailed and onDownloadComplete.
	 */
	private Throwable failure;
	private String message;
	private WeakReference<Context> contextRef;
	private File downloadedFile;
	/**
	 * Becomes true only when failure is an AuthException reporting invalid credentials, and it
	 * picks the error dialog title.
	 */
	private boolean authFailed = false;
	/**
	 * Set for HTTP 401 or 403; it shows its own alert but leaves failure null.
	 */
	private boolean insufficientPrivileges = false;
	
	public ServerDownloadTask(Context context, String message, String errorDialogTitle) {
		this.contextRef = new WeakReference<>(context);
		this.message = message;
	}
	
	/**
	 * Saves the content of a request into a specified file in this app's cache directory.
	 */
	private void saveResponse(HttpURLConnection conn, String fileName) throws IOException {
		InputStream inputStream = conn.getInputStream();
		// downloadedFile is assigned before any byte is copied; an existing file of that name is
		// deleted first, and the body is then copied in 1 KB chunks.
		String savePath = contextRef.get().getCacheDir() + File.separator + fileName;
		downloadedFile = new File(savePath);
		if (downloadedFile.exists() && downloadedFile.delete()) {
			logger.info("deleted " + savePath + " before downloading the latest!");
		}
		OutputStream outputStream = new FileOutputStream(savePath);
		int bytesRead = -1;
		byte[] buffer = new byte[1024];
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		outputStream.close();
		inputStream.close();
	}
	
	@Override
	protected String doInBackground(String... params) {
		try {
			logger.info("Downloading data over {} using {} ", AppUtils.getNetworkType(contextRef.get()), params[0]);
			String serverAdminUser = PrefsUtil.readPref(contextRef.get(), "server.user");
			String serverAdminPassword = PrefsUtil.readPref(contextRef.get(), "server.password");
			String serverAddress = PrefsUtil.readPref(contextRef.get(), "server.address");
			// "main" is appended with no separator, so the stored address must already end with
			// one.
			String url = serverAddress + "main";
			ServerRequest serverRequest = new ServerRequest(serverAdminUser, serverAdminPassword, url, SelectionManager.getInstance());
			serverRequest.prepareRequest(params[0], HttpMethod.GET, ResponseFormat.JSON);
			HttpURLConnection httpConn = serverRequest.getConnection();
			
			// A 200 response saves the body under params[1], 401 and 403 mark insufficient
			// privileges, and any other code becomes an IOException that names it.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				saveResponse(httpConn, params[1]);
			} else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN || httpConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				insufficientPrivileges = true;
			} else {
				failure = new IOException("Server returned HTTP " + httpConn.getResponseCode());
			}
			// disconnect is reached only when no exception was thrown above.
			httpConn.disconnect();
		} catch (Exception e) {
			logger.error("Download failed: " + ExceptionUtils.getStackTrace(e));
			failure = e;
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		
		// This check is independent of the one below: after a 401 or 403, failure is null, so the
		// privileges alert appears and onDownloadComplete is still called with a null file.
		if (insufficientPrivileges) {
			new AlertDialog.Builder(contextRef.get()).setTitle("Insufficient Privileges").setIcon(android.R.drawable.ic_dialog_alert).setMessage("Authenticated ok but insufficient privileges")
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					dialog.cancel();
				}).create().show();
		}
		
		if (failure != null) {
			// Falls back to the exception class name when there is no message, so the alert always
			// has text.
			String message = failure.getLocalizedMessage();
			if (message == null) {
				message = failure.getClass().getName();
			}
			
			if (failure instanceof AuthException) {
				authFailed = ((AuthException) failure).isInvalidCredentials();
			}
			
			new AlertDialog.Builder(contextRef.get()).setTitle(authFailed ? StringResources.Invalid_Credentials : StringResources.Could_not_connect).setIcon(android.R.drawable.ic_dialog_alert).setMessage(message)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// onConnectionFailed runs only when the user dismisses the alert with OK.
					if (listener != null) {
						listener.onConnectionFailed();
					}
				}).create().show();
		} else {
			if (listener != null) {
				listener.onDownloadComplete(downloadedFile);
			}
		}
		
	}
	
	@Override
	protected void onProgressUpdate(String... values) {
		// Expects values[0] to be an integer string.
		progressDialog.setProgress(Integer.parseInt(values[0]));
	}
	
	public void setListener(ServerDownloadListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(contextRef.get());
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.show();
	}
	
	/**
	 * onDownloadComplete receives the cached file, or null after a 401 or 403.
	 */
	public interface ServerDownloadListener {
		void onDownloadComplete(File downloadedFile);
		
		void onConnectionFailed();
	}
}

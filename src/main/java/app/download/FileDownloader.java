/*
 * Hands a URL to Android's DownloadManager and reports progress to a listener as DownloadStatus
 * values, plus the local path once the file is present. The constructor registers a completion
 * receiver at once, so callers must call unregisterReceiver when done. download stores the manager
 * and the request id, and both the receiver and cancel rely on them. When a download completes,
 * the receiver queries it by the id in the broadcast, checks its status and local URI, and reports
 * SUCCESS and the path only if the file exists.
 */
package app.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

public class FileDownloader {
	protected Logger logger;
	private BroadcastReceiver completeReceiver;
	private Context context;
	private DownloadManager downloadManager;
	/**
	 * Id of the last enqueued request; it stays null until download runs, which keeps cancel a
	 * no-op.
	 */
	private Long downloadId;
	private DownloadListener listener;

	public FileDownloader(Context context, DownloadListener listener) {
		logger = LoggerFactory.getLogger(this.getClass());
		this.context = context;
		this.listener = listener;
		this.registerReceiver();
	}
	
	private void registerReceiver() {
		completeReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context1, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// The id comes from the broadcast, not from the downloadId field, and is 0 if
					// the extra is absent.
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(downloadId);
					// downloadManager is set only by download, so completion broadcasts that
					// arrive before any download are ignored.
					if (downloadManager != null) {
						Cursor cursor = downloadManager.query(query);
						if (cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
							boolean isDownloadSuccessful = DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex);
							if (isDownloadSuccessful) {
								String fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								logger.info("Downloaded file URI : " + fileName);
								if (fileName == null) {
									listener.onStatusChanged(DownloadStatus.FAILURE);
									return;
								}
								// The stored local URI is a string; parsing it and taking the path
								// gives a filesystem path usable by File.
								Uri uri = Uri.parse(fileName);
								String path = uri.getPath();
								if (path == null) {
									listener.onStatusChanged(DownloadStatus.FAILURE);
									return;
								}
								
								File file = new File(path);
								
								// A successful download whose file is missing produces no callback
								// at all.
								if (file.exists()) {
									listener.onStatusChanged(DownloadStatus.SUCCESS);
									listener.onFileDownloaded(path);
								}
								
							} else if (DownloadManager.STATUS_FAILED == cursor.getInt(columnIndex)) {
								listener.onStatusChanged(DownloadStatus.FAILURE);
							}
							
						}
						cursor.close();
					}
				}
			}
		};
		
		context.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	/**
	 * Cuts at the last dot: "data.kml" gives "data", "a.b.kml" gives "a.b", and a name with no dot
	 * is returned unchanged.
	 */
	private String removeExtension(String filename) {
		int index = filename.lastIndexOf('.');
		if (index < 0) {
			return filename;
		}
		return filename.substring(0, index);
	}
	
	/**
	 * Removes the last enqueued download and reports ABORTED; before any download call it does
	 * nothing.
	 */
	public void cancel() {
		if (downloadId != null) {
			downloadManager.remove(downloadId);
			listener.onStatusChanged(DownloadStatus.ABORTED);
		}
	}
	
	public void download(String downloadUrl, String downloadDir, String fileName) {
		
		if (downloadUrl == null) {
			logger.error("downloadUrl is null");
		} else {
			downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
			
			// On Android 10 and later the file goes to the app-specific external files directory
			// under downloadDir, and on older versions to the shared public directory of that
			// name.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				
				request.setDestinationInExternalFilesDir(context, downloadDir, fileName);
			} else {
				
				request.setDestinationInExternalPublicDir(downloadDir, fileName);
			}
			
			request.setTitle(removeExtension(fileName));
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			downloadId = downloadManager.enqueue(request);
			logger.info("Downloading {} to {} ", downloadUrl, downloadDir);
			listener.onStatusChanged(DownloadStatus.IN_PROGRESS);
		}
		
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * Clearing the field makes repeated calls no-ops, and an IllegalArgumentException for a
	 * receiver the system no longer holds is swallowed.
	 */
	public void unregisterReceiver() {
		try {
			if (completeReceiver != null) {
				logger.info("un-registering broadcast receiver");
				context.unregisterReceiver(completeReceiver);
				completeReceiver = null;
			}
		} catch (IllegalArgumentException ignore) {
			// receiver was not registered
		}
	}
	
	/**
	 * onFileDownloaded follows a SUCCESS status and receives the absolute filesystem path of the
	 * finished file.
	 */
	public interface DownloadListener {
		void onStatusChanged(DownloadStatus status);
		
		void onFileDownloaded(String downloadPath);
		
	}
}

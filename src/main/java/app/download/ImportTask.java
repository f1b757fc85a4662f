/*
 * Imports a batch of files from an AttachmentSource on a background thread while a progress dialog
 * shows overall progress. onPreExecute builds the dialog. doInBackground loads the files, routes
 * each one by its last four characters to the chunk, device-set or KML importer, and then deletes
 * it. onProgressUpdate feeds the dialog, and onPostExecute either shows an error or selects the
 * imported project and area and hands the collected date range to the callback. Progress counts
 * 100 units per file, and fields such as fileIndex, dates, lastImportName and error are written on
 * the background thread and read later on the UI thread.
 */
package app.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import app.pelriro.ChunkImporter;
import app.device.importer.DeviceSetImporter;
import app.io.stream.ProgressInputStream;
import app.kml.importer.FieldExtractor;
import app.kml.importer.KmlImporter;
import app.mail.fetch.AttachmentSource;
import app.operating.AreaRecord;
import app.pipe.PipeSegment2;
import app.pipe.config.PipeSettings;
import app.resources2.StringResources;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Measurement2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.util.AppUtils;

import datetime.DateTimeInterval;

import eu.alvavan.common.android.model.db.Area;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ImportTask extends AsyncTask<Void, Integer, Integer> implements ProgressInputStream.ProgressListener {
	
	/**
	 * Held weakly, so the context can be collected while the task runs, after which get() returns
	 * null.
	 */
	private final WeakReference<Context> contextRef;
	private final AttachmentSource source;
	private int titleRes;
	/**
	 * Set for each file in the background, shown once as the dialog message by the next
	 * onProgressUpdate, then cleared.
	 */
	private String currentFileName;
	
	private ProgressDialog progressDialog;
	
	private Logger logger = LoggerFactory.getLogger(ImportTask.class);
	
	/**
	 * Index of the file being imported; onProgress uses it to offset per-file percentages.
	 */
	private int fileIndex;
	
	/**
	 * Any throwable from doInBackground; when it is non-null, onPostExecute shows an alert instead
	 * of the success path.
	 */
	private Throwable error;
	
	private ImportCallback callback;
	
	/**
	 * Project name from the last .zbn import; it drives project and area selection after success.
	 */
	private String lastImportName;
	
	/**
	 * Min and max of each imported .zbn interval, sorted at the end to give the overall range.
	 */
	private List<Date> dates = new ArrayList<>();
	private FieldExtractor[] pipes;
	
	public ImportTask(Context context, AttachmentSource source, int titleRes) {
		this.contextRef = new WeakReference<>(context);
		this.source = source;
		this.titleRes = titleRes;
	}
	
	/**
	 * Picks an area for the named project: the only area if there is exactly one, else the area
	 * found by findAreaForDeployment, else the area with the most current deployments. On ties the
	 * first area wins because the comparison is strict, so counts 2, 5, 5 pick the second area.
	 * The method returns null when the project has no areas.
	 */
	private Area2 findProjectForSite(String area) {
		AreaRecord areaRecord = SelectionManager.getInstance().getMeasStore().findProjectByName(area);
		List<? extends Area2> project = SelectionManager.getInstance().getDayStats().findAreasForProject(areaRecord.getId());
		
		if (project.size() == 1) {
			return project.get(0);
		}
		
		Area2 area2 = findAreaForDeployment(areaRecord.getId());
		if (area2 != null) {
			return area2;
		}
		
		Integer maxCount = null;
		for (Area2 p : project) {
			
			Integer timelineCount = SelectionManager.getInstance().getTimelineStats().findCurrentDeploymentsForArea(p.getId()).size();
			
			if (maxCount == null || timelineCount > maxCount) {
				area2 = p;
				maxCount = timelineCount;
				
			}
		}
		return area2;
	}
	
	/**
	 * Resolves an area through measurements. It reads the stored date range for the id, fetches
	 * the measurement map at the range's end date, and takes the first measurement in iteration
	 * order. It returns that measurement's deployment area, refreshed from the database, or null
	 * when the range, map, measurement or deployment is missing.
	 */
	private Area2 findAreaForDeployment(int deploymentId) {
		Date[] minmax = SelectionManager.getInstance().getMeasStore().getRange(deploymentId);
		if (minmax == null || minmax[0] == null || minmax[1] == null) {
			return null;
		}
		Map<Integer, ? extends measurement.signal.Measurement2<Date, Date>> mmp = SelectionManager.getInstance().getIntervalStats().getMeasurementMapForProject(deploymentId, minmax[1]);
		if (mmp.isEmpty()) {
			return null;
		}
		
		Measurement2 measurement = mmp.values().iterator().next();
		if (measurement == null) {
			return null;
		}
		Deployment deployment = (NodeDeployment) SelectionManager.getInstance().getTimelineStats().getDeployment(measurement.getDeploymentId());
		if (deployment == null) {
			return null;
		}
		Area area = (Area) deployment.getArea();
		SelectionManager.getDatabaseManager().getDb().getAreaDao().refresh(area);
		return area;
	}
	
	/**
	 * Runs on the UI thread after an import without error. It selects the last imported project
	 * and its chosen area, then toasts and reports the range only if a callback is set. The range
	 * is the earliest and latest collected date, or null with fewer than two dates, for example
	 * when no .zbn file supplied an interval.
	 */
	private void importSucceeded() {
		if (lastImportName != null) {
			SelectionManager.getInstance().setProject(lastImportName);
			Area2 project = findProjectForSite(lastImportName);
			if (project != null) {
				SelectionManager.getInstance().setArea(project.getName());
			}
		}
		
		if (callback != null) {
			Toast.makeText(contextRef.get(), StringResources.Import_Successful, Toast.LENGTH_LONG).show();
			
			if (!dates.isEmpty()) {
				Collections.sort(dates);
			}
			
			callback.onImportFinished(null, dates.size() < 2 ? null : new Date[] {dates.get(0), dates.get(dates.size() - 1)});
		}
	}
	
	@Override
	public void onProgress(int progress) {
		// Overall position is fileIndex*100 plus this file's percentage, so 40% through the third
		// file gives 240 of a maximum of files*100.
		publishProgress(fileIndex * 100 + progress);
	}
	
	@Override
	protected Integer doInBackground(Void... voids) {
		int done = 0;
		InputStream stream = null;
		
		try {
			List<File> files = this.source.load();
			
			if (files == null || files.size() == 0) {
				throw new IOException("No files to import");
			}
			
			// Sets the bar to 0, switches it to determinate through the -1 in slot 1, and sets the
			// maximum to 100 per file.
			publishProgress(0, -1, files.size() * 100);
			
			fileIndex = 0;
			
			while (fileIndex < files.size()) {
				
				File f = files.get(fileIndex);
				if (f == null) {
					logger.warn("null file");
				} else if (!f.exists() || f.isDirectory()) {
					logger.warn("cannot import " + f.getName());
				} else {
					String name = f.getName();
					currentFileName = name;
					
					logger.info("Importing " + name + " " + AppUtils.formatFileSize(f.length(), true));
					// A negative slot 0 leaves the bar unchanged, so this call mainly pushes
					// currentFileName into the dialog.
					publishProgress(-1, -1);
					// Takes the last four characters in lower case, so "Site.KMZ" gives ".kmz". A
					// name shorter than four characters throws, which ends the whole batch through
					// the catch below.
					String extension = name.trim().toLowerCase().substring(name.length() - 4, name.length());
					switch (extension) {
						case ".zbn":
							// Reports per-file percentages to onProgress; the finally block closes
							// whichever stream is held here at the end of the run.
							stream = new ProgressInputStream(f, this, 100);
							
							ChunkImporter<Date, Date, Date> importer = new ChunkImporter<>(SelectionManager.getInstance().getDataProvider(), null);
							importer.importChunks(stream, null);
							DateTimeInterval<Date> dateTimeInterval = importer.getProject();
							// A null interval adds no dates and so leaves the reported range
							// unaffected.
							if (dateTimeInterval != null) {
								dates.add(dateTimeInterval.getMin());
								dates.add(dateTimeInterval.getMax());
							}
							lastImportName = importer.getProjectName();
							break;
						case ".dst":
							DeviceSetImporter deviceSetImporter = new DeviceSetImporter();
							deviceSetImporter.importDeviceSets(f);
							break;
						case ".kml":
						case ".kmz":
							Project2 project = SelectionManager.getInstance().getCurrentProject();
							// Before the KML import, the current project's logger connections are
							// cleared, together with its unmodified pipes from this source file
							// name.
							SelectionManager.getDatabaseManager().getDb().getLoggerConnectionDao().deleteLoggerConnectionsForProject(project.getId());
							SelectionManager.getInstance().getBucketStats().deleteUnmodifiedPipesForProjectAndInputSource(project.getId(), name);
							// Pipe diameter, material and sound velocity from settings are copied
							// onto the project before the KML import reads it.
							PipeSegment2<Date> projectPipeSegment = PipeSettings.buildMeasurement(contextRef.get());
							project.setPipeDiameter(projectPipeSegment.getDiameter());
							project.setPipeMaterial(projectPipeSegment.getMaterial());
							project.setSoundVelocity(projectPipeSegment.getSoundVelocity());
							KmlImporter.fromFile(SelectionManager.getInstance().getDataProvider(), f, project, this, this.pipes);
							break;
						default:
							logger.warn("cannot import " + f.getName());
					}
					
					// Every file that reaches this point is deleted and counted, including those
					// with an unrecognised extension.
					f.delete();
					done++;
					
				}
				fileIndex++;
			}
			
		} catch (Throwable t) {
			this.error = t;
			logger.error("Import failed: " + t.getMessage(), t);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					logger.error("Error closing stream: " + e.getMessage());
				}
			}
		}
		return done;
	}
	
	@Override
	protected void onPostExecute(Integer integer) {
		super.onPostExecute(integer);
		progressDialog.dismiss();
		// If the context is already gone, an error falls through to importSucceeded instead of
		// showing the alert.
		if (error != null && contextRef.get() != null) {
			
			new AlertDialog.Builder(contextRef.get())
				.setTitle(android.R.string.dialog_alert_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(error.getLocalizedMessage())
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// With an error, the callback fires only when the user presses OK, and it
					// receives no range.
					if (this.callback != null) {
						this.callback.onImportFinished(null, null);
					}
				})
				.create().show();
		} else {
			importSucceeded();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (currentFileName != null) {
			progressDialog.setMessage(currentFileName);
			currentFileName = null;
		}
		
		if (values.length > 0 && values[0] >= 0) {
			progressDialog.setProgress(values[0]);
		}
		if (values.length > 1 && values[1] == -1) {
			progressDialog.setIndeterminate(false);
		}
		
		if (values.length > 2) {
			progressDialog.setMax(values[2]);
		}
	}
	
	/**
	 * Returns this for chaining; it must be called before execute, because onPostExecute reads the
	 * field.
	 */
	public ImportTask setCallback(ImportCallback callback) {
		this.callback = callback;
		return this;
	}
	
	/**
	 * Returns this for chaining; the extractors are passed unchanged to KmlImporter on the
	 * background thread, so set them before execute.
	 */
	public ImportTask setPipes(FieldExtractor... pipes) {
		this.pipes = pipes;
		return this;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(contextRef.get());
		progressDialog.setTitle(titleRes);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.show();
	}
	
	/**
	 * In this class, bundle is always passed as null, and range is either the earliest and latest
	 * dates or null.
	 */
	public interface ImportCallback {
		void onImportFinished(Bundle bundle, Date[] range);
	}
	
}

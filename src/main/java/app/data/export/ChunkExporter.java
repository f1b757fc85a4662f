/*
 * Builds a .zbz zip of daily chunk files for a project. The setters choose the project and area;
 * exportFile then walks the days from the first to the last given date, points one ProjectExporter
 * at each day and streams its output into its own zip entry, reporting progress and errors to the
 * listener. The database is fetched from the SelectionManager singleton at export time, and
 * setProjectId has to be called before exportFile.
 */
package app.data.export;

import android.content.Context;

import app.db.repo.Database;
import app.pelriro.ProjectExporter;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import datetime.PackedDateTimeAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports a project, or one area of it, as a chunk file per day, zipped into one .zbz file in
 * the app's cache folder. {@link app.mail.fetch.AttachmentSaver} unpacks such a file for the import.
 */
public class ChunkExporter {
    private static final Logger LOG = LoggerFactory.getLogger(ChunkExporter.class);

    public interface ExportListener {
        void onError(Exception e);

        /** Called after each chunk file, with the number written so far. */
        void onProgress(int exported);
    }

    private final Context context;
    private Integer projectId;
    private Integer areaId;
    /** Whether the pipe network goes with the project (setting upload.pipes.prefs). */
    private boolean enabled;
    private ExportListener exportListener;

    public ChunkExporter(Context context) {
        this.context = context;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    /** Null exports every area of the project. */
    public void setAreaId(Integer areaId) {
        this.areaId = areaId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setExportListener(ExportListener exportListener) {
        this.exportListener = exportListener;
    }

    /** The project name as a file name: every character other than letters, digits, '-' and '.' becomes '_'. */
    public static String toFileName(String projectName) {
        // For example, "  Plan A/B " is trimmed to "Plan A/B" and becomes "Plan_A_B".
        return projectName.trim().replaceAll("[^\\p{L}\\p{N}.-]", "_");
    }

    /**
     * Writes the project as it stood on each day from the first to the last date, one chunk file
     * per day, into "project name.zbz". A failure goes to the listener and leaves no file, so the
     * returned file then does not exist.
     */
    public File exportFile(Date... dates) {
        Database<Date, Date, Date> database = SelectionManager.getInstance().getDataProvider();
        PackedDateTimeAdapter<Date, Date, Date> adapter = database.getDateTimeAdapter();
        Project2<Date> project = database.getRangeDao().getProject(projectId);
        // A project not found in the database is named after its id.
        String name = toFileName(project == null ? String.valueOf(projectId) : project.getName());
        // Exporting the same project again overwrites the earlier file in the cache folder.
        File file = new File(context.getCacheDir(), name + ".zbz");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            ProjectExporter<Date, Date, Date> exporter = new ProjectExporter<>(database);
            exporter.setProjectId(projectId);
            exporter.setAreaId(areaId);
            int exported = 0;
            // Only the first and last dates count; dates between them are ignored, and no dates
            // give an archive with no entries. Both ends are cut to the start of their day, so two
            // dates on consecutive days give exactly two chunks, whatever their times.
            if (dates.length > 0) {
                Date last = adapter.startOfDay(dates[dates.length - 1]);
                // The loop includes the last day, because it stops only once day is after last.
                for (Date day = adapter.startOfDay(dates[0]); !day.after(last); day = adapter.getArithmetic().addDays(day, 1)) {
                    exporter.setDate(day);
                    // Each entry name is the file name, an underscore and the day as eight digits,
                    // with the extension .zbn.
                    zip.putNextEntry(new ZipEntry(name + "_" + dayFormat.format(day) + ".zbn"));
                    exporter.export(zip);
                    // Each entry is closed before the next day, so one day's output stays in its
                    // own entry.
                    zip.closeEntry();
                    if (exportListener != null) {
                        exportListener.onProgress(++exported);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Runtime errors from the exporter are caught as well, so the listener hears about
            // them and the caller gets the file back instead of an exception.
            file.delete();
            LOG.error("Export of project {} failed", projectId, e);
            if (exportListener != null) {
                exportListener.onError(e);
            }
        }
        return file;
    }
}

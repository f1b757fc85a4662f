package app.pelriro;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chunk.pipeline.ChunkLoader;
import app.db.repo.Database;
import app.sensor.deployment.Project2;
import chunk.error.UnexpectedChunkException;
import datetime.DateTimeInterval;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Imports one chunk stream into the database. After a successful run, the measurement range and
 * project name can be read back.
 */
public class ChunkImporter<DA, DT, TI> {
    private static final Logger LOG = LoggerFactory.getLogger(ChunkImporter.class);
    @NonNull
    private final Database<DA, DT, TI> context;
    private PelriRoLogger<DT, TI> logger;
    private DateTimeInterval<DT> projectResult;
    private String projectName;

    /**
     *
     * @param dctx context to store the data in
     * @param chunkLogger specific error logger. If null, a default one will be provided
     */
    public ChunkImporter(@NonNull Database<DA, DT, TI> dctx, @Nullable PelriRoLogger<DT,TI> chunkLogger) {
        context = dctx;
        // A null logger falls back to a plain PelriRoLogger.
        if (chunkLogger == null) {
            logger = new PelriRoLogger<DT, TI>();
        } else {
            logger = chunkLogger;
        }
    }

    /**
     * Loads and imports a set of Chunks from a given InputStream.
     *
     * @param source a stream providing chunks to be imported.
     * @param tolerantProjectId if not null, the project with the given ID is used for the import.
     * @throws IOException when an I/O error occurs during the import
     * @throws UnexpectedChunkException if the incoming stream presents chunks in an unexpected
     * order.
     */
    public void importChunks(InputStream source, @Nullable Integer tolerantProjectId) throws UnexpectedChunkException, IOException {
        try {
            // Each call gets a fresh ImportContext, so nothing carries over between imports.
            final ImportContext<DA, DT, TI> importContext = new ImportContext<>(context, logger);
            if (tolerantProjectId != null) {
                // The project is looked up before loading so the dispatcher chain sees it from the
                // first chunk.
                importContext.setProject(context.getRangeDao().getProject(tolerantProjectId));
            }
            // Chunks pass from the loader through the project filter to the dispatcher, which
            // stores them through importContext.
            final ProjectFilterDispatcher<DA, DT, TI> projectFilterDispatcher = new ProjectFilterDispatcher<>(logger, new ChunkDispatcher<>(importContext), context, importContext.getDefaultDate());
            final ChunkLoader<DT, TI> chunkLoader = new ChunkLoader<>(projectFilterDispatcher);
            chunkLoader.load(source, context.getDateTimeAdapter());
            // Set only after the whole stream has loaded. On an exception, both results keep the
            // values of any earlier call.
            projectResult = importContext.getMeasurementRange();
            final Project2<DT> project = importContext.getProject();
            if (project != null) {
                // The name is updated only when a project was set, so it may still hold an earlier
                // import's name.
                projectName = project.getName();
                LOG.info("Import completed for project [{}]. Context: {}", projectName, importContext.toString());
            } else {
                LOG.warn("Import completed for null project. Context: {}", importContext.toString());
            }
        } catch (UnexpectedChunkException ex) {
            // Only the message is logged here. The I/O and runtime cases log the full stack trace,
            // and all three rethrow the exception unchanged.
            LOG.warn("Invalid Chunk Order Exception during import of chunk stream: " + ex.getMessage());
            throw ex;
        } catch (IOException ex) {
            LOG.warn("I/O Exception during import of chunk stream: " ,ex);
            throw ex;
        } catch (RuntimeException ex) {
            LOG.warn("RunTime Exception during import of chunk stream: ", ex);
            throw ex;
        }
    }

    /**
     * Returns the {@link DateTimeInterval} of the project imported.
     * Returns null if {@link #importChunks(InputStream, Integer)} has not yet been called.
     *
     * @return a {@link DateTimeInterval}
     */
    @Nullable
    public DateTimeInterval<DT> getProject() {
        return projectResult;
    }

    /** Returns the name of the project.
     *
     * Returns null if {@link #importChunks(InputStream, Integer)} has not yet been called.
     */
    @Nullable
    public String getProjectName() {
        return projectName;
    }
}

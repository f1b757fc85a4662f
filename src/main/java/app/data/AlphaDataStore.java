/*
 * Exposes the Alpha data layer as one Database over java.util.Date types. Each DAO getter returns
 * a repository field that is created once with the store, so repeated calls on one store share the
 * same instance. The factory builds a fresh store for each request, so separate stores do not
 * share repositories. Field names do not match the getters they serve, so pair fields and getters
 * by type when changing a mapping.
 */
package app.data;

import androidx.annotation.NonNull;

import app.data.repository.AlphaDeploymentRepository;
import app.data.repository.AlphaMeasurementRepository;
import app.data.repository.AlphaRepository;
import app.data.repository.AreaRepository;
import app.data.repository.CorrelationRepository;
import app.data.repository.EventRepository;
import app.data.repository.LoggerDeploymentRepository;
import app.data.repository.LoggerRepository;
import app.data.repository.LoggerSetup;
import app.data.repository.MeasurementRepository;
import app.data.repository.PipeRepository;
import app.data.repository.ProjectRepository;
import app.data.repository.RepeaterDeploymentRepository;
import app.data.repository.RepeaterMeasurementRepository;
import app.data.repository.RepeaterRepository;
import datetime.DateAdapter;
import datetime.PackedDateTimeAdapter;
import app.db.repo.Database;
import app.selection.SelectionManager;
import app.db.repo.dao.SourceDao;

import java.util.Date;

public class AlphaDataStore extends Database<Date, Date, Date> {

    /**
     * Every repository field is built eagerly when the store is constructed. This one backs
     * getRangeDao.
     */
    private ProjectRepository deploymentRepo = new ProjectRepository();

    private AreaRepository settingsRepo = new AreaRepository();

    private LoggerRepository deploymentDao = new LoggerRepository();

    private AlphaRepository alphaRepo = new AlphaRepository();

    private RepeaterRepository pictureRepo = new RepeaterRepository();

    private LoggerDeploymentRepository projectRepo = new LoggerDeploymentRepository();

    private AlphaDeploymentRepository alphaDeploymentRepo = new AlphaDeploymentRepository();

    private RepeaterDeploymentRepository measurementRepo = new RepeaterDeploymentRepository();

    private CorrelationRepository deploymentHelper = new CorrelationRepository();

    private PipeRepository areaRepo = new PipeRepository();

    private LoggerSetup alphaDeploymentSetRepo = new LoggerSetup();

    private MeasurementRepository areaDeploymentRepo = new MeasurementRepository();

    private AlphaMeasurementRepository measurementCacheRepo = new AlphaMeasurementRepository();

    private RepeaterMeasurementRepository settingHelper = new RepeaterMeasurementRepository();

    private EventRepository measurementSeriesRepo = new EventRepository();

    /**
     * The getter-to-field pairings below stay fixed for the store's lifetime, so swapping a field
     * changes what every caller of that getter reads and writes.
     */
    @Override
    public LoggerSetup getColumnDao() {
        return alphaDeploymentSetRepo;
    }

    @Override
    public CorrelationRepository getQueryDao() {
        return deploymentHelper;
    }

    @Override
    public EventRepository getEventDao() {
        return measurementSeriesRepo;
    }

    @Override
    public LoggerDeploymentRepository getSeriesDao() {
        return projectRepo;
    }

    @Override
    public MeasurementRepository getTimelineDao() {
        return areaDeploymentRepo;
    }

    @Override
    public LoggerRepository getValueDao() {
        return deploymentDao;
    }

    @Override
    public PipeRepository getPipeDao() {
        return areaRepo;
    }

    @Override
    public ProjectRepository getRangeDao() {
        return deploymentRepo;
    }

    @Override
    public RepeaterDeploymentRepository getTrackDao() {
        return measurementRepo;
    }

    @Override
    public RepeaterMeasurementRepository getChartDao() {
        return settingHelper;
    }

    @Override
    public RepeaterRepository getStreamDao() {
        return pictureRepo;
    }

    @Override
    public SourceDao getSourceDao() {
        // Returns the AreaRepository field, typed as SourceDao.
        return settingsRepo;
    }

    @NonNull
    @Override
    public PackedDateTimeAdapter<Date, Date, Date> getDateTimeAdapter() {
        // Returns a shared singleton adapter whose three Date parameters match this class's
        // Database<Date, Date, Date> type arguments.
        return DateAdapter.INSTANCE;
    }

    @Override
    public AlphaDeploymentRepository getLinkDao() {
        return alphaDeploymentRepo;
    }

    @Override
    public AlphaMeasurementRepository getMapDao() {
        return measurementCacheRepo;
    }

    @Override
    public AlphaRepository getProjectDao() {
        return alphaRepo;
    }

    /** Opens the database (creating its tables on first use). */
    @Override
    public void connect() {
        // Only the side effect matters here: asking for the writable database opens it, and the
        // returned handle is discarded.
        SelectionManager.getDatabaseManager().getDb().getWritableDatabase();
    }
}

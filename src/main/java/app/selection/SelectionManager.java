/*
 * Holds the app's current selection (project, area, day, exact measurement start time, and one
 * deployment/measurement or one correlation) in a single shared instance, and answers data queries
 * for it through DAOs taken from one database provider. init2 must run once before getInstance,
 * because it wires and connects every DAO and only then publishes the instance. Setters change
 * state under the instance lock, clear the narrower selections that depend on the changed one,
 * mark the state dirty and notify SelectionListener callbacks after the lock is released.
 * saveSelection and setArea persist the selection as per-project records, and applyProject and
 * resolveDate read those records back when a project is chosen.
 */
package app.selection;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.data.AlphaDataFactory;
import app.db.repo.Database;
import app.db.repo.dao.ChartDao;
import app.db.repo.dao.EntityDao;
import app.db.repo.dao.LinkDao;
import app.db.repo.dao.MapDao;
import app.db.repo.dao.PipeDao;
import app.db.repo.dao.ProjectDao;
import app.db.repo.dao.QueryDao;
import app.db.repo.dao.RangeDao;
import app.db.repo.dao.SeriesDao;
import app.db.repo.dao.SourceDao;
import app.db.repo.dao.StreamDao;
import app.db.repo.dao.TimelineDao;
import app.db.repo.dao.TrackDao;
import app.db.repo.dao.ValueDao;
import app.model.store.Record;
import app.model.store.Records;
import app.net.CookieProvider;
import app.operating.AreaRecord;
import app.operating.OperatingType;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Measurement2;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.geometry.SignalPair;
import measurement.repeater.RepeaterDeployment2;
import datetime.DateFormats;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.android.model.db.helper.DatabaseManager;

import org.mapsforge.core.model.MapPosition;

import java.net.CookieManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The singleton that loads and stores the selected project, area, date and measurement.
 */
public class SelectionManager implements CookieProvider {

    protected static final Logger LOG = LoggerFactory.getLogger(SelectionManager.class);

    private String projectName;
    private Integer projectId;

    private String areaName;
    private Integer areaId;

    private Date selectedDate;

    /**
     * Exact start time of a chosen measurement. When null, queries cover the whole selectedDate;
     * when set, they narrow to this instant.
     */
    private Date measStartTime;

    /**
     * True when the applied project's operating type is OperatingType.NBIOT; set only in
     * applyProject.
     */
    private boolean nbiot;

    private Deployment deployment;

    private Measurement2 measurement;

    private SignalPair correlation;

    private CookieManager cookieManager;

    private SharedPreferences preferences;
    private Database<Date, Date, Date> dataProvider;

    private RangeDao<Date> measStore;

    private SourceDao dayStats;

    private ValueDao<Date, Date> spanStats;

    private ProjectDao<Date> pointStats;

    private StreamDao<Date, Date> seriesStats;

    private QueryDao<Date, Date> aggregateStats;
    private LinkDao<?, Date, Date> sampleStats;

    private SeriesDao<?, Date, Date, Date> timelineStats;
    private PipeDao<Date> bucketStats;
    private TimelineDao<Date, Date, Date> intervalStats;

    private TrackDao<?, Date, Date, Date> trendStats;
    private MapDao<Date, Date> rateStats;
    private ChartDao<Date, Date> rangeStats;

    private static SelectionManager instance;

    private final List<SelectionListener> listeners = Collections.synchronizedList(new ArrayList<SelectionListener>());
    /**
     * Set by every selection change and cleared by saveSelection, so saveSelection writes records
     * only when something changed since the last save.
     */
    private boolean dirty = false;
    private MapPosition mapPosition;

    private SelectionManager() {
        Collections.synchronizedList(new ArrayList<SelectionListener>());
    }

    /**
     * Loads the stored date
     */
    private Date resolveDate(Integer projId, String areaName, Integer projId2, Records recs) {
        // validRange holds the first and last stored date as elements 0 and 1; either may be null
        // when nothing is stored.
        Date[] validRange;
        Record dateRec;

        // Callers pass the area id first and the project id third. With an area, its dates and the
        // area-specific key "proj.selected.date" + areaName are used; otherwise the project-wide
        // range and the plain key are used.
        if (projId != null) {
            validRange = measStore.getDates(projId);
            dateRec = recs.getRecord("proj.selected.date" + areaName);
        } else {
            validRange = measStore.getRange(projId2);
            dateRec = recs.getRecord("proj.selected.date");
        }
        if (validRange == null || validRange[0] == null || validRange[1] == null) {
            return DateFormats.truncate(new Date()); // default
        } else {
            if (dateRec == null) {
                return validRange[1];
            } else {
                Date selection = (Date) dateRec.getTypedValue();

                // Keeps the stored date only if it lies in the inclusive range. Example: with a
                // range from day 1 to day 10, a stored day 10 is kept, while a stored day 12 or a
                // null value falls back to day 10, the latest day.
                if (selection == null || (!selection.equals(validRange[0]) && !selection.after(validRange[0])) ||
                        (!selection.equals(validRange[1]) && !selection.before(validRange[1]))) {
                    return validRange[1];  // selected date not in valid range
                }
            }
        }
        return (Date) dateRec.getTypedValue();
    }

    private static String readStoredString(SharedPreferences prefs, String pfName, String deflt) {
        return prefs.getString(pfName, deflt);
    }

    /**
     * Initializes the singleton.
     *
     * @param context the application context
     */
    public static void init2(Context context) {

        // A second call returns early and keeps the existing wiring, so the context is checked
        // only on the first call.
        if (instance != null) {
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException();
        }

        instance = null;

        SelectionManager mgr = new SelectionManager();

        // The DatabaseManager singleton is initialized here because getDatabaseManager and
        // getRepeaterDeployments read it later.
        DatabaseManager.init(context);

        mgr.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The provider is installed before Database.forDefaultZone is called, and every DAO below
        // comes from that one provider object.
        Database.setProvider(new AlphaDataFactory());

        mgr.dataProvider = Database.forDefaultZone();

        mgr.measStore = mgr.dataProvider.getRangeDao();
        mgr.dayStats = mgr.dataProvider.getSourceDao();
        mgr.spanStats = mgr.dataProvider.getValueDao();

        mgr.pointStats = mgr.dataProvider.getProjectDao();
        mgr.seriesStats = mgr.dataProvider.getStreamDao();

        mgr.timelineStats = mgr.dataProvider.getSeriesDao();
        mgr.sampleStats = mgr.dataProvider.getLinkDao();
        mgr.trendStats = mgr.dataProvider.getTrackDao();
        mgr.aggregateStats = mgr.dataProvider.getQueryDao();

        mgr.bucketStats = mgr.dataProvider.getPipeDao();
        mgr.intervalStats = mgr.dataProvider.getTimelineDao();
        mgr.rateStats = mgr.dataProvider.getMapDao();
        mgr.rangeStats = mgr.dataProvider.getChartDao();

        mgr.dataProvider.initialize();
        mgr.dataProvider.connect();

        // The instance is published only after all DAOs are set and the provider is connected, so
        // getInstance returns either null or a fully wired manager.
        instance = mgr;
    }

    @NonNull
    private List<? extends SignalPair<Date>> findCorrelations(Date startTime) {
        if (areaId != null) {
            return aggregateStats.findCorrelationsForAreaAtMeasurementTime(areaId, startTime);
        } else {
            return aggregateStats.findCorrelationsForProjectAtMeasurementTime(projectId, startTime);
        }
    }

    /**
     * Returns true only when the selection really changed, and callers notify listeners only in
     * that case. A null start time is ignored.
     */
    private boolean updateMeasStart(@Nullable Date startTime) {
        if (startTime == null) {
            return false;
        }
        Date normalized = DateFormats.truncate(startTime);

        // A no-op requires both the same exact start time and the same truncated day as the
        // current selection; any other combination counts as a change.
        if (measStartTime != null && startTime.equals(measStartTime)) {
            if (selectedDate != null && normalized.equals(selectedDate)) {
                return false;
            }
        }
        dirty = true;
        selectedDate = normalized;
        measStartTime = startTime;
        // A new measurement time invalidates the chosen deployment, measurement and correlation,
        // so all three are cleared together.
        deployment = null;
        measurement = null;
        correlation = null;

        String dbgDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault()).format(measStartTime);
        LOG.info("Set meas start time [{}] in project [{}] area [{}]", dbgDate, projectName, areaName);
        return true;
    }

    /**
     * Makes the project current and restores its stored area and date. Callers hold the instance
     * lock, and setProject clears deployment, measurement and correlation before calling it.
     */
    private synchronized void applyProject(Project2 project) {
        projectName = project.getName();
        projectId = project.getId();
        nbiot = project.getOperatingType() == OperatingType.NBIOT;
        // The project name goes to the default SharedPreferences so that loadStoredProject can
        // restore it on a later start.
        storeString(preferences, "clientmodel.selected.project", projectName);

        Records records = measStore.getProjectSettings(projectId);

        Record rec = records.getRecord("proj.selected.area");
        this.areaId = null;
        if (rec != null) {
            this.areaName = (String) rec.getTypedValue();
            if (areaName != null && areaName.length() > 0) {
                // A stored area name is used only if the area still exists in this project;
                // otherwise the area record is marked deleted and the selection falls back to the
                // whole project.
                AreaRecord ar = dayStats.findAreaForProjectAndName(projectId, areaName);
                if (ar != null) {
                    areaId = ar.getId();
                } else {
                    LOG.error("Area [{}] not in project: resetting area pref", areaName);
                    records.markDeleted("proj.selected.area");
                    this.areaName = null;
                }
            } else {
                this.areaName = null;
            }
        } else {
            this.areaName = null;
            this.areaId = null;
        }
        this.selectedDate = resolveDate(areaId, areaName, projectId, records);
        // A newly applied project always starts with a day-wide selection and no exact measurement
        // time.
        this.measStartTime = null;

        LOG.info("Set project [{}] area [{}] date [{}]", this.projectName, areaName,
                selectedDate != null ? selectedDate.toString() : null);
    }

    private void notifyMeasurementListeners() {
        SelectionListener[] listArr = null;

        // The listener array is copied while the list is locked and the callbacks run after the
        // lock is released, so a listener can add or remove listeners from inside its callback.
        synchronized (listeners) {
            if (listeners.size() > 0) {
                listArr = listeners.toArray(new SelectionListener[listeners.size()]);
            }
        }
        if (listArr != null) {
            for (SelectionListener listener : listArr) {
                // Listeners receive the field values as they are when each callback runs, read
                // outside the instance lock.
                listener.onMeasurementChanged(deployment, measurement, correlation);
            }
        }
    }

    private void notifyProjectListeners() {
        SelectionListener[] listArr = null;

        synchronized (listeners) {
            if (listeners.size() > 0) {
                listArr = listeners.toArray(new SelectionListener[listeners.size()]);
            }
        }
        if (listArr != null) {
            for (SelectionListener listener : listArr) {
                listener.onSelectionChanged(projectName, areaName, selectedDate);
            }
        }
    }

    private static void storeString(SharedPreferences prefs, String name, String sVal) {
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(name, sVal);
        prefsEditor.apply();
    }

    /**
     * Returns null after logging an error when DatabaseManager.init has not run yet; init2
     * performs that call.
     */
    public static DatabaseManager getDatabaseManager() {
        DatabaseManager mgr = DatabaseManager.getInstance();
        if (mgr == null) {
            LOG.error("Call DB init() first");
        }
        return mgr;
    }

    /**
     * Picks the DAO family that matches the runtime type of the selected deployment: logger,
     * repeater, or any other kind through the timeline DAO. With no deployment it returns null.
     */
    private EntityDao getActiveDataSource() {
        if (deployment == null) {
            return null;
        } else if (deployment instanceof LoggerDeployment2) {
            return getSampleStats();
        } else if (deployment instanceof RepeaterDeployment2) {
            return getTrendStats();
        } else {
            return getTimelineStats();
        }
    }

    /**
     * Returns null, after logging an error, until init2 has completed.
     */
    public static SelectionManager getInstance() {
        if (instance == null) {
            LOG.error("Call init() first");
        }
        return instance;
    }

    public ChartDao<Date, Date> getRangeStats() {
        return rangeStats;
    }

    public TrackDao<?, Date, Date, Date> getTrendStats() {
        return trendStats;
    }

    public StreamDao<Date, Date> getSeriesStats() {
        return seriesStats;
    }

    public synchronized MapPosition getMapPosition() {
        return mapPosition;
    }

    public Database<Date, Date, Date> getDataProvider() {
        return dataProvider;
    }

    public boolean isNbiot() {
        return nbiot;
    }

    /**
     * Returns null while no day is selected; otherwise the query uses the area when one is set and
     * the whole project otherwise.
     */
    public List<? extends LoggerDeployment2> getDeployments() {
        if (selectedDate == null) {
            return null;
        }
        if (areaId != null) {
            return sampleStats.findDeploymentsForAreaAndDate(areaId, selectedDate);
        } else {
            return sampleStats.findDeploymentsForProjectAndDate(projectId, selectedDate);
        }
    }

    public Area2 getArea() {
        if (projectId != null && this.areaName != null) {
            return dayStats.findAreaForProjectAndName(projectId, this.areaName);
        }
        return null;
    }

    /**
     * An exact measurement start time takes precedence over the day, so correlations are looked up
     * at that instant when one is chosen.
     */
    public List<? extends SignalPair<Date>> getCorrelations() {
        if (selectedDate == null) {
            return null;
        } else if (measStartTime != null) {
            return findCorrelations(measStartTime);
        } else if (areaId != null) {
            return aggregateStats.findCorrelationsForAreaAndDate(areaId, selectedDate);
        } else {
            return aggregateStats.findCorrelationsForProjectAndDate(projectId, selectedDate);
        }
    }

    public List<? extends LoggerDeployment2> getDeploymentsInProject() {
        return sampleStats.findDeploymentsForProject(projectId);
    }

    public List<? extends RepeaterDeployment2> getRepeaterDeployments() {
        if (areaId != null) {
            return getDatabaseManager().getDb().getRepeaterDeploymentDao().
                    findCurrentConnectedRepeaterDeploymentsForArea(areaId);
        } else {
            return trendStats.findDeploymentsForProject(projectId);
        }
    }

    /**
     * Unlike getMeasurementsAt, this ignores the selected day; with an area it asks for that
     * area's current deployments.
     */
    public List<? extends NodeDeployment> getMeasurements() {
        if (areaId != null) {
            return timelineStats.findCurrentDeploymentsForArea(areaId);
        } else {
            return timelineStats.findDeploymentsForProject(projectId);
        }
    }

    public List<? extends NodeDeployment> getMeasurementsAt() {
        if (selectedDate == null) {
            return null;
        } else if (measStartTime != null) {
            if (areaId != null) {
                return timelineStats.findDeploymentsForAreaAndTime(areaId, measStartTime);
            } else {
                return timelineStats.findDeploymentsForProjectAndTime(projectId, measStartTime);
            }
        } else {
            if (areaId != null) {
                return timelineStats.findDeploymentsForAreaAndDate(areaId, selectedDate);
            } else {
                return timelineStats.findDeploymentsForProjectAndDate(projectId, selectedDate);
            }
        }
    }

    /**
     * Returns null with no day selected. With an exact start time T, the half-open slot from T to
     * T plus one millisecond is queried, for example 1000 to 1001 in epoch milliseconds, which
     * selects only the measurement starting at T.
     */
    public measurement.signal.Measurement2<Date, Date> getTimeSeries(int timeSeriesId) {
        if (this.selectedDate == null) {
            return null;
        } else if (this.measStartTime != null) {
            // range of one millisecond starting at the measurement start time
            Date rangeStart = this.measStartTime;
            long lTime = rangeStart.getTime();
            Date rangeEnd = new Date(++lTime);
            return intervalStats.getMeasurementInTimeSlot(timeSeriesId, rangeStart, rangeEnd);
        } else {
            return intervalStats.getMeasurementForDeploymentAndDate(timeSeriesId, this.selectedDate);
        }
    }

    /**
     * Reads the preferences and the record store through the singleton rather than through this
     * object. It returns null when no name is stored or the named project no longer exists, and
     * applies the project otherwise.
     */
    public Project2 loadStoredProject() {
        String storedName = readStoredString(getInstance().preferences, "clientmodel.selected.project", null);
        if (storedName != null && !storedName.isEmpty()) {
            Project2<Date> project = getInstance().measStore.findProjectByName(storedName);
            if (project == null) {
                return null;
            }
            // applyProject runs without clearing deployment, measurement or correlation and
            // without notifying listeners.
            getInstance().applyProject(project);
            return project;
        }
        LOG.error("StoredProjectName is null");
        return null;
    }

    public Project2 getCurrentProject() {
        if (projectName == null) {
            return null;
        }
        return (Project2) measStore.findProjectByName(projectName);
    }

    /**
     * The result type is chosen by the caller; with no project the method returns null without
     * querying.
     */
    public <X> X getStoredValue(String key) {
        return projectId == null ? null : measStore.getProjectSetting(projectId, key);
    }

    public List<? extends RepeaterDeployment2> getRepeatersInRange() {
        if (selectedDate == null) {
            return null;
        } else if (areaId != null) {
            return trendStats.findDeploymentsForAreaAndDate(areaId, selectedDate);
        } else {
            return trendStats.findDeploymentsForProjectAndDate(projectId, selectedDate);
        }
    }

    /**
     * Returns a freshly loaded copy of the selected correlation, looked up by its id, rather than
     * the object that was passed to setCorrelation.
     */
    public SignalPair getCorrelation() {
        if (projectId != null && correlation != null) {
            return aggregateStats.findCorrelation(correlation.getId());
        } else {
            return null;
        }
    }

    /**
     * Reloads the selected deployment by id through the DAO that matches its type, so callers get
     * the stored state rather than the object passed in.
     */
    public Deployment getDeployment() {
        if (projectId != null && deployment != null) {
            EntityDao dao = getActiveDataSource();
            if (dao != null) {
                return dao.getDeployment(deployment.getId());
            }
        }
        return null;
    }

    public void removeListener(SelectionListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Writes the selection to the current project's records: the area, the day under both the
     * area-specific and the plain date key, and the deployment and measurement ids. Example: area
     * "North" and day D give "proj.selected.area" set to "North", "proj.selected.dateNorth" set to
     * D and "proj.selected.date" set to D.
     */
    public synchronized void saveSelection() {
        if (!dirty || projectId == null || projectName == null || projectName.length() == 0) {
            return;
        }
        Records records = getMeasStore().getProjectSettings(projectId);
        if (areaName != null) {
            records.put("proj.selected.area", areaName);
            if (selectedDate != null) {
                records.put("proj.selected.date" + areaName, selectedDate);
            }
        } else {
            // With no area, the area record is marked deleted, so the next applyProject restores a
            // project-wide selection.
            records.markDeleted("proj.selected.area");
        }
        if (selectedDate != null) {
            records.put("proj.selected.date", selectedDate);
        }
        if (deployment != null) {
            records.put("proj.selected.loggerdeployment", deployment.getId());
        }
        if (measurement != null) {
            records.put("proj.selected.measurement", measurement.getId());
        }
        measStore.putRecords(projectId, records);
        dirty = false;
    }

    public void setArea(String areaName) {
        synchronized (this) {
            if ((areaName == null && this.areaName == null) ||
                    (areaName != null && areaName.equals(this.areaName))) {
                return;
            } else {
                // Before switching, the current day is saved at once under the outgoing area's own
                // key, so returning to that area later restores the day through resolveDate.
                Records records = measStore.getProjectSettings(projectId);
                if (this.areaName != null && selectedDate != null) {
                    if (dayStats.findAreaForProjectAndName(projectId, this.areaName) != null) {
                        records.put("proj.selected.date" + this.areaName, selectedDate);
                        getMeasStore().putRecords(projectId, records);
                    }
                }
                dirty = true;
                if (areaName != null) {
                    AreaRecord ar = dayStats.findAreaForProjectAndName(projectId, areaName);
                    if (ar == null) {
                        // An unknown area throws after dirty has already been set and the outgoing
                        // area's date has already been written.
                        throw new IllegalArgumentException("Area [" + areaName + "] not in project");
                    }
                    areaId = ar.getId();
                } else {
                    areaId = null;
                }
                // The date is resolved with the new area name passed as a parameter, because
                // this.areaName is updated only after this call.
                this.selectedDate = resolveDate(areaId, areaName, projectId, records);
                this.measStartTime = null;

                this.areaName = areaName;
                this.deployment = null;
                this.measurement = null;
                this.correlation = null;

                setMapPosition(null);

                String dbgDate = (selectedDate != null ? selectedDate.toString() : null);
                LOG.info("Set area [{}] date [{}] in project [{}]", areaName, dbgDate, this.projectName);
            }
        }
        // Listeners are notified outside the synchronized block, so a listener that calls back
        // into the manager cannot deadlock on the instance lock.
        notifyProjectListeners();
    }

    @Override
    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    public void setDate(@Nullable Date date) {
        synchronized (this) {
            // updateMeasStart returns false for a null date or an unchanged selection; in those
            // cases no listener is notified.
            if (!updateMeasStart(date)) {
                return;
            }
        }
        notifyProjectListeners();
    }

    @Override
    public CookieManager getCookieManager() {
        return cookieManager;
    }

    public void addListener(SelectionListener listener) {
        synchronized (this.listeners) {
            // Null and duplicate listeners are ignored, so each listener is called at most once
            // per change.
            if (listener != null && !listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }


    /**
     * Only the project name and id are cleared, without locking and without notifying. Area, date
     * and measurement selections keep their values, and saveSelection skips writing while no
     * project id is set.
     */
    public void clearProject() {
        this.projectName = null;
        this.projectId = null;
    }

    public void setProject(String projectName) {
        synchronized (this) {
            // A null or empty name throws, while the current name returns without any change or
            // notification.
            if (projectName == null || projectName.length() == 0) {
                throw new IllegalArgumentException();
            } else if (projectName.equals(this.projectName)) {
                return;
            }
            Project2<Date> project = measStore.findProjectByName(projectName);
            if (project == null) {
                throw new IllegalStateException("Could not load project [" + projectName + "]");
            }
            this.deployment = null;
            this.measurement = null;
            this.correlation = null;
            setMapPosition(null);

            // dirty is forced to true so that saveSelection writes the outgoing project's
            // selection before applyProject replaces the project id. The flag is reset afterwards
            // for the incoming project.
            this.dirty = true;
            this.saveSelection();
            this.dirty = false;

            applyProject(project);
        }
        notifyProjectListeners();
    }

    /**
     * A correlation and a deployment/measurement pair are mutually exclusive, so choosing one
     * clears the other. Only a null-to-null change is skipped; choosing the same correlation again
     * still notifies listeners.
     */
    public void setCorrelation(SignalPair correlation) {
        synchronized (this) {
            if (correlation == null && this.correlation == null) {
                return;
            } else {
                dirty = true;
                this.correlation = correlation;
                this.deployment = null;
                this.measurement = null;

                LOG.info("Selected correlation ID [{}]", correlation != null ? correlation.getId() : "");
            }
        }
        notifyMeasurementListeners();
    }

    public void setDeploymentAndMeasurement(Deployment deployment, Measurement2 measurement) {
        synchronized (this) {
            // The early return checks only the deployment, so changing the measurement while the
            // deployment stays null is ignored.
            if (deployment == null && this.deployment == null) {
                return;
            } else {
                dirty = true;
                this.measurement = measurement;
                this.deployment = deployment;
                this.correlation = null;

                LOG.info("Selected deployment ID [{}] and measurement ID [{}]", deployment != null ? deployment.getId() : "",
                        measurement != null ? measurement.getId() : "");
            }
        }
        notifyMeasurementListeners();
    }

    public LinkDao<?, Date, Date> getSampleStats() {
        return sampleStats;
    }

    public MapDao<Date, Date> getRateStats() {
        return rateStats;
    }

    public synchronized void setMapPosition(MapPosition mapPosition) {
        this.mapPosition = mapPosition;
    }

    public ProjectDao<Date> getPointStats() {
        return pointStats;
    }

    /**
     * The settings are loaded and stored through the project-settings calls, using deployId as
     * their key. A null value adds nothing, but the loaded records are still written back.
     */
    public <X> void storeDeploymentValue(Integer deployId, String key, X value) {
        Records records = getMeasStore().getProjectSettings(deployId);
        if (value != null) {
            records.put(key, value);
        }
        getMeasStore().putRecords(deployId, records);
    }

    public synchronized Integer getAreaId() {
        return areaId;
    }

    public <X> void storeProjectValue(String key, X value) {
        // Project values are stored through the same record store, keyed by the project id; with
        // no project there is nothing to store them with (as getStoredValue finds nothing).
        if (this.projectId != null)
            storeDeploymentValue(this.projectId, key, value);
    }

    public synchronized String getAreaName() {
        return this.areaName;
    }

    public SourceDao getDayStats() {
        return this.dayStats;
    }

    public QueryDao<Date, Date> getAggregateStats() {
        return this.aggregateStats;
    }


    public synchronized Date getSelectedDate() {
        return this.selectedDate;
    }

    public SeriesDao<?, Date, Date, Date> getTimelineStats() {
        return timelineStats;
    }

    public TimelineDao<Date, Date, Date> getIntervalStats() {
        return this.intervalStats;
    }

    public ValueDao<Date, Date> getSpanStats() {
        return spanStats;
    }

    @Nullable
    public Date getMeasStartTime() {
        return this.measStartTime;
    }

    public PipeDao<Date> getBucketStats() {
        return bucketStats;
    }

    /**
     * Reads the field from the static instance rather than from this object, under this object's
     * lock.
     */
    public synchronized Integer getProjectId() {
        return instance.projectId;
    }

    public synchronized String getProjectName() {
        return instance.projectName;
    }

    public RangeDao<Date> getMeasStore() {
        return this.measStore;
    }

    @Override
    public String toString() {
        return "project: " + getProjectName() + "  area: " + getAreaName() + "  date: " + getSelectedDate();
    }

}

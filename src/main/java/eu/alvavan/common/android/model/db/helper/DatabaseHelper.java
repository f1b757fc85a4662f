/*
 * Opens the app's SQLite database, creates any missing table for the entity classes and hands out
 * one DAO per entity. onConfigure turns on foreign key enforcement before the schema callbacks
 * run, and onCreate and onUpgrade both just create absent tables. Most getters go through
 * runtimeDao or getCachedDao, which build a DAO once per entity class under the helper's lock and
 * keep it in a map. Later calls therefore return the same instance, and an SQLException during
 * creation surfaces as a RuntimeException. The last three getters use the base helper's own
 * RuntimeExceptionDao lookup instead.
 */
package eu.alvavan.common.android.model.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.pipe.config.PrefsUtil;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.AlphaMeasurement;
import eu.alvavan.common.android.model.db.AlphaPicture;
import eu.alvavan.common.android.model.db.AlphaSetting;
import eu.alvavan.common.android.model.db.AppSetting;
import eu.alvavan.common.android.model.db.Area;
import eu.alvavan.common.android.model.db.CalculationStatus;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.CorrelationCoherenceSpectrum;
import eu.alvavan.common.android.model.db.CorrelationCurve;
import eu.alvavan.common.android.model.db.CorrelationMetaInfo;
import eu.alvavan.common.android.model.db.CorrelationSpectrum;
import eu.alvavan.common.android.model.db.DeviceSet;
import eu.alvavan.common.android.model.db.Event;
import eu.alvavan.common.android.model.db.FilterBand;
import eu.alvavan.common.android.model.db.FilterBand2;
import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerConnection;
import eu.alvavan.common.android.model.db.LoggerConnectionEntry;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.LoggerPicture;
import eu.alvavan.common.android.model.db.LoggerSetEntry;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.MeasurementEventEntry;
import eu.alvavan.common.android.model.db.MeasurementHistogram;
import eu.alvavan.common.android.model.db.MeasurementPeriod;
import eu.alvavan.common.android.model.db.PipeLayer;
import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.ProjectSetting;
import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.RepeaterMeasurement;
import eu.alvavan.common.android.model.db.RepeaterPicture;
import eu.alvavan.common.android.model.db.SignalMeasBlock;
import eu.alvavan.common.android.model.db.SoundSignal;
import eu.alvavan.common.android.model.db.dao.impl.AlphaDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaMeasurementDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaPictureDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AlphaSettingDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.AreaDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.CorrelationDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.DeviceSetDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.EventDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.FilterBand2DaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerConnectionDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerPictureDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.LoggerSetEntryDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.MeasurementDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.MeasurementPeriodDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.PipeLayerDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.PipeNodeDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.PipeSegmentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.ProjectDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.ProjectSettingDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterDeploymentDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterMeasurementDaoImpl;
import eu.alvavan.common.android.model.db.dao.impl.RepeaterPictureDaoImpl;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The app's SQLite database (file name from {@link PrefsUtil#getDatabaseName}) with one table per
 * entity of {@code eu.alvavan.common.android.model.db} and one DAO getter per table. Foreign keys
 * are enforced, so the {@code on delete cascade} columns delete dependent rows.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The open helper calls onUpgrade only when this number is higher than the version stored in
     * the database file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every entity listed here gets a table on create and upgrade; an entity left out of this
     * array has no table, and queries on it fail.
     */
    private static final Class<?>[] TABLES = {
            Alpha.class,
            AlphaDeployment.class,
            AlphaMeasurement.class,
            AlphaPicture.class,
            AlphaSetting.class,
            AppSetting.class,
            Area.class,
            CalculationStatus.class,
            Correlation.class,
            CorrelationCoherenceSpectrum.class,
            CorrelationCurve.class,
            CorrelationMetaInfo.class,
            CorrelationSpectrum.class,
            DeviceSet.class,
            Event.class,
            FilterBand.class,
            FilterBand2.class,
            Logger.class,
            LoggerConnection.class,
            LoggerConnectionEntry.class,
            LoggerDeployment.class,
            LoggerPicture.class,
            LoggerSetEntry.class,
            Measurement.class,
            MeasurementEventEntry.class,
            MeasurementHistogram.class,
            MeasurementPeriod.class,
            PipeLayer.class,
            PipeNode.class,
            PipeSegment.class,
            Project.class,
            ProjectSetting.class,
            Repeater.class,
            RepeaterDeployment.class,
            RepeaterMeasurement.class,
            RepeaterPicture.class,
            SignalMeasBlock.class,
            SoundSignal.class
    };

    /**
     * Keyed by entity class and holding the DAO built for it; only getCachedDao touches it, under
     * that method's lock.
     */
    private final Map<Class<?>, Object> daos = new HashMap<>();

    public DatabaseHelper(Context context) {
        // The file name comes from preferences, so different names open separate databases; the
        // null cursor factory selects the default one.
        super(context, PrefsUtil.getDatabaseName(context), null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Set here because Android calls onConfigure before onCreate, onUpgrade and onOpen, and
        // SQLite ignores this setting inside a transaction. Without it, the on delete cascade
        // columns would not remove dependent rows.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // createTableIfNotExists leaves existing tables untouched, so a repeated run only adds
            // the tables that are missing.
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // A failed creation is rethrown unchecked, which stops the loop before the remaining
            // tables in the array.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Upgrading reruns table creation: tables for new entities appear, while tables that
        // already exist keep the columns they had.
        onCreate(database, connectionSource);
    }

    /**
     * A creator that may throw SQLException, so getCachedDao can catch it in one place.
     */
    private interface DaoFactory<D> {
        D create() throws SQLException;
    }

    /**
     * Synchronized so two threads asking for the same entity cannot both build and store a DAO;
     * the factory runs while the lock is held. If creation throws, nothing is stored and the next
     * call tries again.
     */
    private synchronized Object getCachedDao(Class<?> clazz, DaoFactory<?> factory) {
        Object dao = daos.get(clazz);
        if (dao == null) {
            try {
                dao = factory.create();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            daos.put(clazz, dao);
        }
        return dao;
    }

    @SuppressWarnings("unchecked")
    private <T, D extends RuntimeExceptionDao<T, Integer>> D runtimeDao(Class<T> clazz, Function<Dao<T, Integer>, D> wrapper) {
        // getDao returns ORMLite's plain DAO for the entity, and the wrapper constructor adapts
        // it. The map is keyed by entity class alone, so the unchecked cast holds only while each
        // entity class is requested with a single wrapper type.
        return (D) getCachedDao(clazz, () -> wrapper.apply(getDao(clazz)));
    }

    public AlphaDaoImpl getAlphaDao() {
        // Every call after the first returns the cached AlphaDaoImpl rather than a new one; the
        // same holds for the getters below.
        return runtimeDao(Alpha.class, AlphaDaoImpl::new);
    }

    public AlphaDeploymentDaoImpl getAlphaDeploymentDao() {
        return runtimeDao(AlphaDeployment.class, AlphaDeploymentDaoImpl::new);
    }

    public AlphaMeasurementDaoImpl getAlphaMeasurementDao() {
        return runtimeDao(AlphaMeasurement.class, AlphaMeasurementDaoImpl::new);
    }

    public AlphaPictureDaoImpl getAlphaPictureDao() {
        return runtimeDao(AlphaPicture.class, AlphaPictureDaoImpl::new);
    }

    public AlphaSettingDaoImpl getAlphaSettingDao() {
        return runtimeDao(AlphaSetting.class, AlphaSettingDaoImpl::new);
    }

    public AreaDaoImpl getAreaDao() {
        return runtimeDao(Area.class, AreaDaoImpl::new);
    }

    public CorrelationDaoImpl getCorrelationDao() {
        return runtimeDao(Correlation.class, CorrelationDaoImpl::new);
    }

    public DeviceSetDaoImpl getDeviceSetDao() {
        return runtimeDao(DeviceSet.class, DeviceSetDaoImpl::new);
    }

    public EventDaoImpl getEventDao() {
        return runtimeDao(Event.class, EventDaoImpl::new);
    }

    public FilterBand2DaoImpl getFilterBand2Dao() {
        return runtimeDao(FilterBand2.class, FilterBand2DaoImpl::new);
    }

    public LoggerDaoImpl getLoggerDao() {
        return runtimeDao(Logger.class, LoggerDaoImpl::new);
    }

    public LoggerConnectionDaoImpl getLoggerConnectionDao() {
        return runtimeDao(LoggerConnection.class, LoggerConnectionDaoImpl::new);
    }

    public LoggerDeploymentDaoImpl getLoggerDeploymentDao() {
        return runtimeDao(LoggerDeployment.class, LoggerDeploymentDaoImpl::new);
    }

    public LoggerPictureDaoImpl getLoggerPictureDao() {
        return runtimeDao(LoggerPicture.class, LoggerPictureDaoImpl::new);
    }

    public LoggerSetEntryDaoImpl getLoggerSetEntryDao() {
        return runtimeDao(LoggerSetEntry.class, LoggerSetEntryDaoImpl::new);
    }

    public MeasurementDaoImpl getMeasurementDao() {
        // MeasurementDaoImpl's constructor supplies its own deployment column and class to its
        // base, so its one-argument constructor still fits the wrapper function.
        return runtimeDao(Measurement.class, MeasurementDaoImpl::new);
    }

    public PipeLayerDaoImpl getPipeLayerDao() {
        return runtimeDao(PipeLayer.class, PipeLayerDaoImpl::new);
    }

    public PipeNodeDaoImpl getPipeNodeDao() {
        return runtimeDao(PipeNode.class, PipeNodeDaoImpl::new);
    }

    public PipeSegmentDaoImpl getPipeSegmentDao() {
        return runtimeDao(PipeSegment.class, PipeSegmentDaoImpl::new);
    }

    public ProjectDaoImpl getProjectDao() {
        return runtimeDao(Project.class, ProjectDaoImpl::new);
    }

    public ProjectSettingDaoImpl getProjectSettingDao() {
        return runtimeDao(ProjectSetting.class, ProjectSettingDaoImpl::new);
    }

    public RepeaterDaoImpl getRepeaterDao() {
        return runtimeDao(Repeater.class, RepeaterDaoImpl::new);
    }

    public RepeaterDeploymentDaoImpl getRepeaterDeploymentDao() {
        return runtimeDao(RepeaterDeployment.class, RepeaterDeploymentDaoImpl::new);
    }

    public RepeaterMeasurementDaoImpl getRepeaterMeasurementDao() {
        return runtimeDao(RepeaterMeasurement.class, RepeaterMeasurementDaoImpl::new);
    }

    public RepeaterPictureDaoImpl getRepeaterPictureDao() {
        return runtimeDao(RepeaterPicture.class, RepeaterPictureDaoImpl::new);
    }

    public MeasurementPeriodDaoImpl getMeasurementPeriodDao() {
        // MeasurementPeriodDaoImpl extends BaseDaoImpl rather than wrapping a DAO, so it is built
        // from the connection source, yet it is cached in the same map under
        // MeasurementPeriod.class.
        return (MeasurementPeriodDaoImpl) getCachedDao(MeasurementPeriod.class, () -> new MeasurementPeriodDaoImpl(getConnectionSource()));
    }

    public RuntimeExceptionDao<MeasurementHistogram, Integer> getMeasurementHistogramDao() {
        // Served by the base helper's own lookup rather than the daos map, as a plain
        // RuntimeExceptionDao without custom finders; the next two getters work the same way.
        return getRuntimeExceptionDao(MeasurementHistogram.class);
    }

    public RuntimeExceptionDao<SignalMeasBlock, Integer> getSignalMeasBlockDao() {
        return getRuntimeExceptionDao(SignalMeasBlock.class);
    }

    public RuntimeExceptionDao<SoundSignal, Integer> getSoundSignalDao() {
        return getRuntimeExceptionDao(SoundSignal.class);
    }
}

package app.db.repo;

import androidx.annotation.NonNull;

import app.db.repo.dao.ChartDao;
import app.db.repo.dao.ColumnDao;
import app.db.repo.dao.EventDao;
import app.db.repo.dao.LinkDao;
import app.db.repo.dao.MapDao;
import app.db.repo.dao.OptionsDao;
import app.db.repo.dao.PageDao;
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
import app.sensor.deployment.Project2;
import datetime.PackedDateTimeAdapter;

import java.util.TimeZone;

/**
 * Base for database instances chosen by time zone id or numeric id through one static provider.
 * DAO getters that are not overridden throw UnsupportedOperationException.
 */
public abstract class Database<DA, DT, TI> {

    /**
     * Must be set through setProvider before any static lookup, or those lookups throw
     * NullPointerException.
     */
    private static DatabaseProvider instance;

    protected Database() {
    }

    @Deprecated
    public static final <DA, DT, TI> Database<DA, DT, TI> forDefaultZone() {
        // Reads the default zone at each call, so a later change to the default picks a different
        // database.
        return forTimeZone(TimeZone.getDefault().getID());
    }

    public static final <DA, DT, TI> Database<DA, DT, TI> forId(final int id) {
        return (Database<DA, DT, TI>) instance.byId(id);
    }

    public static final <DA, DT, TI> Database<DA, DT, TI> forCalendar(final Project2<?> project) {
        // Selects by the project's time zone id, so projects in different zones get different
        // databases.
        return forTimeZone(project.getTimeZoneId());
    }

    /**
     * The cast is unchecked; a wrong type argument fails only where a returned value is used.
     */
    public static final <DA, DT, TI> Database<DA, DT, TI> forTimeZone(final String timeZoneId) {
        return (Database<DA, DT, TI>) instance.byName(timeZoneId);
    }

    public static void setProvider(final DatabaseProvider provider) {
        // Replaces any earlier provider, and all later lookups go through the new one.
        instance = provider;
    }

    /**
     * Throws unless a subclass overrides it, as does pageDao.
     */
    public OptionsDao<DT> optionsDao() {
        throw new UnsupportedOperationException();
    }

    public PageDao<DT> pageDao() {
        throw new UnsupportedOperationException();
    }

    public abstract LinkDao<?, DA, DT> linkDao();

    public abstract MapDao<DA, DT> mapDao();

    public abstract ProjectDao<DT> projectDao();

    public abstract SourceDao sourceDao();

    public abstract ColumnDao<DA> columnDao();

    public abstract QueryDao<DA, DT> queryDao();

    @NonNull
    public abstract PackedDateTimeAdapter<DA, DT, TI> dateTimeAdapter();

    public abstract EventDao<DT> eventDao();

    public abstract SeriesDao<?, DA, DT, TI> seriesDao();

    public abstract TimelineDao<DA, DT, TI> timelineDao();

    public abstract ValueDao<DT, TI> valueDao();

    public abstract PipeDao<DT> pipeDao();

    public abstract RangeDao<DT> rangeDao();

    public abstract TrackDao<?, DA, DT, TI> trackDao();

    public abstract ChartDao<DA, DT> chartDao();

    public abstract StreamDao<DT, TI> streamDao();

}

/*
 * Picks a store for a time zone or an integer id through one static provider, then hands out that
 * store's data-access objects. setProvider must run before any lookup, because every static
 * factory delegates to the stored provider. forDefaultZone and forCalendar both resolve a
 * time-zone id and then call forTimeZone. The type parameters DA, DT and TI are passed unchanged
 * to the date-time adapter and to each DAO accessor, so one store's accessors agree on them.
 * initialize and connect do nothing here; a subclass overrides them.
 */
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

public abstract class Database<DA, DT, TI> {

    /**
     * Shared by every lookup; it stays null until setProvider runs, so a lookup before that throws
     * NullPointerException.
     */
    private static DatabaseProvider instance;

    protected Database() {
    }

    @Deprecated
    public static final <DA, DT, TI> Database<DA, DT, TI> forDefaultZone() {
        // Uses the JVM's current default zone id, so the result changes if the default zone is
        // changed at runtime.
        return forTimeZone(TimeZone.getDefault().getID());
    }

    public static final <DA, DT, TI> Database<DA, DT, TI> forId(final int id) {
        // The provider returns a wildcard store, so the caller's type arguments are only checked
        // here by an unchecked cast.
        return (Database<DA, DT, TI>) instance.byId(id);
    }

    public static final <DA, DT, TI> Database<DA, DT, TI> forCalendar(final Project2<?> project) {
        // The project's own zone id selects the store, so two projects in the same zone share one
        // store.
        return forTimeZone(project.getTimeZoneId());
    }

    public static final <DA, DT, TI> Database<DA, DT, TI> forTimeZone(final String timeZoneId) {
        return (Database<DA, DT, TI>) instance.byName(timeZoneId);
    }

    public static void setProvider(final DatabaseProvider provider) {
        // A later call replaces the provider for all subsequent lookups.
        instance = provider;
    }

    public OptionsDao<DT> optionsDao() {
        // The base class throws; only a subclass that overrides this accessor can return an
        // options DAO.
        throw new UnsupportedOperationException();
    }

    public PageDao<DT> pageDao() {
        // Throws the same way as optionsDao unless a subclass overrides it.
        throw new UnsupportedOperationException();
    }

    public abstract LinkDao<?, DA, DT> getLinkDao();

    public abstract MapDao<DA, DT> getMapDao();

    public abstract ProjectDao<DT> getProjectDao();

    public abstract SourceDao getSourceDao();

    public abstract ColumnDao<DA> getColumnDao();

    public abstract QueryDao<DA, DT> getQueryDao();

    @NonNull
    public abstract PackedDateTimeAdapter<DA, DT, TI> getDateTimeAdapter();

    public abstract EventDao<DT> getEventDao();

    public abstract SeriesDao<?, DA, DT, TI> getSeriesDao();

    public abstract TimelineDao<DA, DT, TI> getTimelineDao();

    public abstract ValueDao<DT, TI> getValueDao();

    public abstract PipeDao<DT> getPipeDao();

    public abstract RangeDao<DT> getRangeDao();

    public abstract TrackDao<?, DA, DT, TI> getTrackDao();

    public abstract ChartDao<DA, DT> getChartDao();

    public abstract StreamDao<DT, TI> getStreamDao();


    /** Called once when the selection starts; a store that needs setup overrides it. */
    public void initialize() {
    }

    /** Called once after {@link #initialize()}; a store that opens a connection overrides it. */
    public void connect() {
    }
}

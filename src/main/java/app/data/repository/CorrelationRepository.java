/*
 * Looks up Correlation rows and filter bands by area, project or device together with a date or
 * time range. Every method gets the database from SelectionManager and hands its arguments,
 * unchanged and in order, to a single DAO query. The result is returned as is; nothing is cached
 * or combined.
 */
package app.data.repository;

import androidx.annotation.NonNull;

import app.selection.SelectionManager;
import app.model.filter.Filter2;
import app.db.repo.dao.QueryDao;

import eu.alvavan.common.android.model.db.Correlation;

import java.util.Date;
import java.util.List;

/**
 * Both type arguments of QueryDao are Date, so every date and time bound taken by these methods is
 * a java.util.Date.
 */
public class CorrelationRepository implements QueryDao<Date, Date> {

    /** @inheritDoc */
    @Override
    public Correlation findCorrelation(int correlation) {
        // The int id is autoboxed for queryForId.
        return SelectionManager.getDatabaseManager().getDb().getCorrelationDao().queryForId(correlation);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Correlation> findCorrelationsForAreaAndDate(int gap, Date area) {
        // Forwarded positionally: the int argument becomes the DAO's first argument and the Date
        // its second, whatever they are called here.
        return SelectionManager.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForAreaAndDate(gap, area);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Correlation> findCorrelationsForAreaAtMeasurementTime(int startAt, Date areas) {
        return SelectionManager.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForAreaAtMeasurementTime(startAt, areas);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Correlation> findCorrelationsForAreaInTimeSlot(int areas, Date startAt, Date endAt) {
        // The two Dates are passed as the slot's start and end in that order, and no check is made
        // here that startAt precedes endAt.
        return SelectionManager.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForAreaInTimeSlot(areas, startAt, endAt);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Correlation> findCorrelationsForProjectAndDate(int startAt, Date end) {
        return SelectionManager.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForProjectAndDate(startAt, end);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Correlation> findCorrelationsForProjectAtMeasurementTime(int startAt, Date end) {
        return SelectionManager.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForProjectAtMeasurementTime(startAt, end);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Correlation> findCorrelationsForProjectInTimeSlot(int startAt, Date endAt, Date end) {
        return SelectionManager.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForProjectInTimeSlot(startAt, endAt, end);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<Correlation> findCorrelationsForDevice(int loggerId, Date from, Date until) {
        return SelectionManager.getDatabaseManager().getDb().getCorrelationDao().findCorrelationsForDevice(loggerId, from, until);
    }

    /** @inheritDoc */
    @NonNull
    @Override
    public List<? extends Filter2<Date>> findFilterBandsForLoggerDeploymentsAndDate(int startAt, int endAt, Date projectId) {
        // Unlike the other queries in this class, this one goes to the filter band DAO, and its
        // bands are returned typed as Filter2 of Date.
        return SelectionManager.getDatabaseManager().getDb().getFilterBand2Dao().findFilterBandsForLoggerDeploymentsAndDate(startAt, endAt, projectId);
    }
}

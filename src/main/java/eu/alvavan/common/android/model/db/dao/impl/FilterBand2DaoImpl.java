/*
 * Reads FilterBand2 rows for an ordered pair of logger deployments.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.FilterBand2;

import java.util.Date;
import java.util.List;

/**
 * DAO of {@link FilterBand2} rows with the finders its callers use.
 */
public class FilterBand2DaoImpl extends RuntimeDaoSupport<FilterBand2> {

    public FilterBand2DaoImpl(Dao<FilterBand2, Integer> dao) {
        super(dao);
    }

    /** The filter bands of a pair of logger deployments for the correlations of one day. */
    public List<FilterBand2> findFilterBandsForLoggerDeploymentsAndDate(int loggerDeploymentId1, int loggerDeploymentId2, Date date) {
        // Each id is tied to one column, so swapping the two deployment ids finds a different set
        // of rows; the day is half-open, from its start to the next day's start.
        return list(null, true, w -> w.eq("loggerDeployment1_id", loggerDeploymentId1),
                w -> w.eq("loggerDeployment2_id", loggerDeploymentId2),
                w -> w.and(w.ge("corrStartTime", dayStart(date)), w.lt("corrStartTime", nextDayStart(date))));
    }
}

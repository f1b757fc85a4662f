/*
 * Builds the query clauses that the measurement DAOs share, plus their two ways of fetching rows.
 * Subclasses supply the column that links a row to its deployment and the deployment entity class.
 * The area and project clauses match that column against the id sub-queries from
 * DeploymentDaoSupport's idsInArea and idsInProject.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import java.util.Date;
import java.util.List;

/**
 * Finders shared by the logger, alpha and repeater measurement tables: each row belongs to one
 * deployment and has a start time and the day of that start time.
 */
abstract class MeasurementDaoSupport<T> extends RuntimeDaoSupport<T> {

    static final String START = "measStartTime";
    static final String DAY = "measDate";

    /**
     * Column of this table that holds the deployment id, used by every deployment, area and
     * project clause.
     */
    private final String deploymentColumn;
    private final Class<?> deploymentClass;

    MeasurementDaoSupport(Dao<T, Integer> dao, String deploymentColumn, Class<?> deploymentClass) {
        super(dao);
        this.deploymentColumn = deploymentColumn;
        this.deploymentClass = deploymentClass;
    }

    Clause<T> ofDeployment(int deploymentId) {
        return w -> w.eq(deploymentColumn, deploymentId);
    }

    Clause<T> inArea(int areaId) {
        return w -> w.in(deploymentColumn, DeploymentDaoSupport.idsInArea(this, deploymentClass, areaId));
    }

    Clause<T> inProject(int projectId) {
        return w -> w.in(deploymentColumn, DeploymentDaoSupport.idsInProject(this, deploymentClass, projectId));
    }

    Clause<T> onDay(Date date) {
        // Half-open day window: for 7 March 15:30 it keeps starts from 7 March 00:00 up to but
        // excluding 8 March 00:00. The two bounds are joined into one condition, so the caller's
        // AND count stays right.
        return w -> w.and(w.ge(START, dayStart(date)), w.lt(START, nextDayStart(date)));
    }

    /** Started at or after {@code from} and before {@code until}. */
    Clause<T> between(Date from, Date until) {
        return w -> w.and(w.ge(START, from), w.lt(START, until));
    }

    List<T> byStart(Clause<T>... clauses) {
        return list(START, true, clauses);
    }

    /**
     * Sorts by start time descending and takes the first row, so the result is null when nothing
     * matches.
     */
    T latest(Clause<T>... clauses) {
        return first(START, false, clauses);
    }
}

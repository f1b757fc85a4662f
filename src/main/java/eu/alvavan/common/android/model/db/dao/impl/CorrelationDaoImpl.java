/*
 * Correlation finders that combine a place filter (area or project, through the first logger
 * deployment) with a time filter on measDate or on the first sound signal's start time. No order
 * column is given, so lists come in database order.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.SoundSignal;

import java.util.Date;
import java.util.List;

/**
 * DAO of {@link Correlation} rows with the finders its callers use.
 */
public class CorrelationDaoImpl extends RuntimeDaoSupport<Correlation> {

    public CorrelationDaoImpl(Dao<Correlation, Integer> dao) {
        super(dao);
    }

    public List<Correlation> findCorrelationsForAreaAndDate(int areaId, Date date) {
        return list(null, true, inArea(areaId), onDay(date));
    }

    public List<Correlation> findCorrelationsForProjectAndDate(int projectId, Date date) {
        return list(null, true, inProject(projectId), onDay(date));
    }

    public List<Correlation> findCorrelationsForAreaAtMeasurementTime(int areaId, Date measStartTime) {
        return list(null, true, inArea(areaId), at(measStartTime));
    }

    public List<Correlation> findCorrelationsForProjectAtMeasurementTime(int projectId, Date measStartTime) {
        return list(null, true, inProject(projectId), at(measStartTime));
    }

    public List<Correlation> findCorrelationsForAreaInTimeSlot(int areaId, Date from, Date until) {
        return list(null, true, inArea(areaId), slot(from, until));
    }

    public List<Correlation> findCorrelationsForProjectInTimeSlot(int projectId, Date from, Date until) {
        return list(null, true, inProject(projectId), slot(from, until));
    }

    /** Correlations in the time slot in which either logger deployment is one of the logger's. */
    public List<Correlation> findCorrelationsForDevice(int loggerId, Date from, Date until) {
        // Unlike the area and project filters, both deployment columns are checked here, so a
        // correlation is found whichever side the logger is on.
        return list(null, true, w -> w.or(w.in("loggerDeployment1_id", idsWhere(LoggerDeployment.class, "logger_id", loggerId)),
                w.in("loggerDeployment2_id", idsWhere(LoggerDeployment.class, "logger_id", loggerId))), slot(from, until));
    }

    private Clause<Correlation> inArea(int areaId) {
        // Only loggerDeployment1 is tested, so a correlation belongs to the area of its first
        // deployment.
        return w -> w.in("loggerDeployment1_id", DeploymentDaoSupport.idsInArea(this, LoggerDeployment.class, areaId));
    }

    private Clause<Correlation> inProject(int projectId) {
        return w -> w.in("loggerDeployment1_id", DeploymentDaoSupport.idsInProject(this, LoggerDeployment.class, projectId));
    }

    private Clause<Correlation> onDay(Date date) {
        // The same half-open slot as the time-slot finders, from the day's start up to the next
        // day's start.
        return slot(dayStart(date), nextDayStart(date));
    }

    private Clause<Correlation> slot(Date from, Date until) {
        // ge and lt make the slot half-open: a correlation exactly at until falls in the next
        // slot, so back-to-back slots never count it twice.
        return w -> w.and(w.ge("measDate", from), w.lt("measDate", until));
    }

    /** Correlations of the sound signals that started at the given time. */
    private Clause<Correlation> at(Date measStartTime) {
        // Exact equality on the first sound signal's start time; the second signal is not checked.
        return w -> w.in("soundSignal1_id", idsWhere(SoundSignal.class, "measStartTime", measStartTime));
    }
}

/*
 * Answers queries on logger measurements, each tied to a logger deployment through
 * loggerDeployment_id. Every finder combines clauses from MeasurementDaoSupport: ofDeployment,
 * inArea or inProject choose the deployments, and onDay or between bound the start time. The
 * result is either a list in ascending start time or the single row with the latest start. The min
 * and max day finders sort by start time and cut the winning start down to midnight.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.LoggerDeployment;

import java.util.Date;
import java.util.List;

/**
 * DAO of {@link Measurement} rows with the finders its callers use.
 */
public class MeasurementDaoImpl extends MeasurementDaoSupport<Measurement> {

    public MeasurementDaoImpl(Dao<Measurement, Integer> dao) {
        // Binds the shared clauses to this table's deployment column and to LoggerDeployment,
        // whose ids the area and project clauses select.
        super(dao, "loggerDeployment_id", LoggerDeployment.class);
    }

    public List<Measurement> findMeasurementsForProjectAndDate(int projectId, Date date) {
        return byStart(inProject(projectId), onDay(date));
    }

    /**
     * With several measurements that day, the one with the latest start time wins; null if there
     * are none.
     */
    public Measurement findMeasurementForLoggerDeploymentAndDate(int deploymentId, Date date) {
        return latest(ofDeployment(deploymentId), onDay(date));
    }

    public Measurement findMeasurementForLoggerDeploymentInTimeSlot(int deploymentId, Date from, Date until) {
        return latest(ofDeployment(deploymentId), between(from, until));
    }

    public List<Measurement> findMeasurementsForLoggerDeploymentBetweenDates(int deploymentId, Date from, Date until) {
        // A half-open window, so a measurement starting exactly at until belongs to the next
        // window and is not counted twice.
        return byStart(ofDeployment(deploymentId), between(from, until));
    }

    public List<Measurement> findMeasurementsForAreaInTimeSlot(int areaId, Date from, Date until) {
        return byStart(inArea(areaId), between(from, until));
    }

    /** The start time of the deployment's latest measurement, or null. */
    public Date findMaxMeasurementDateForLoggerDeployment(int deploymentId) {
        Measurement measurement = latest(ofDeployment(deploymentId));
        return measurement == null ? null : measurement.getMeasStartTime();
    }

    public Date findMinMeasurementDateForProject(int projectId) {
        return day(true, inProject(projectId));
    }

    public Date findMaxMeasurementDateForProject(int projectId) {
        return day(false, inProject(projectId));
    }

    public Date findMinMeasurementDateForArea(int areaId) {
        return day(true, inArea(areaId));
    }

    public Date findMaxMeasurementDateForArea(int areaId) {
        return day(false, inArea(areaId));
    }

    /** The earliest (or latest) measurement day, or null without measurements. */
    private Date day(boolean earliest, Clause<Measurement> clause) {
        // Ascending order puts the first start on top and descending the last; with starts on 3
        // May 14:20 and 9 May 08:05, earliest gives 3 May 00:00 and latest gives 9 May 00:00.
        Measurement measurement = first(START, earliest, clause);
        return measurement == null ? null : dayStart(measurement.getMeasStartTime());
    }
}

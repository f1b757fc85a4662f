/*
 * Answers queries on repeater measurements, each linked through repeaterDeployment_id to a
 * RepeaterDeployment row. The finders mirror the logger measurement ones: lists come back in
 * ascending start time, and single results are the match with the latest start.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.RepeaterMeasurement;
import eu.alvavan.common.android.model.db.RepeaterDeployment;

import java.util.Date;
import java.util.List;

/**
 * DAO of {@link RepeaterMeasurement} rows with the finders its callers use.
 */
public class RepeaterMeasurementDaoImpl extends MeasurementDaoSupport<RepeaterMeasurement> {

    public RepeaterMeasurementDaoImpl(Dao<RepeaterMeasurement, Integer> dao) {
        // These two arguments are all that separates this DAO's deployment, area and project
        // clauses from the logger version.
        super(dao, "repeaterDeployment_id", RepeaterDeployment.class);
    }

    public List<RepeaterMeasurement> findMeasurementsForProjectAndDate(int projectId, Date date) {
        return byStart(inProject(projectId), onDay(date));
    }

    public RepeaterMeasurement findMeasurementForRepeaterDeploymentAndDate(int deploymentId, Date date) {
        return latest(ofDeployment(deploymentId), onDay(date));
    }

    public RepeaterMeasurement findMeasurementForRepeaterDeploymentInTimeSlot(int deploymentId, Date from, Date until) {
        // The slot is half-open: from 10:00 until 10:15 includes a measurement starting at 10:00
        // but not one at 10:15, and of several matches the latest is returned.
        return latest(ofDeployment(deploymentId), between(from, until));
    }

    public List<RepeaterMeasurement> findMeasurementsForRepeaterDeploymentBetweenDates(int deploymentId, Date from, Date until) {
        return byStart(ofDeployment(deploymentId), between(from, until));
    }

    public List<RepeaterMeasurement> findMeasurementsForAreaInTimeSlot(int areaId, Date from, Date until) {
        // Area membership is checked through the ids of repeater deployments in that area, not
        // logger deployments.
        return byStart(inArea(areaId), between(from, until));
    }

    /** The start time of the deployment's latest measurement, or null. */
    public Date findMaxMeasurementDateForRepeaterDeployment(int deploymentId) {
        RepeaterMeasurement measurement = latest(ofDeployment(deploymentId));
        return measurement == null ? null : measurement.getMeasStartTime();
    }
}

/*
 * Alpha measurement finders composed from MeasurementDaoSupport helpers. At construction these
 * helpers are told which column links a measurement to its deployment and which deployment class
 * it belongs to.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.AlphaMeasurement;
import eu.alvavan.common.android.model.db.AlphaDeployment;

import java.util.Date;
import java.util.List;

/**
 * DAO of {@link AlphaMeasurement} rows with the finders its callers use.
 */
public class AlphaMeasurementDaoImpl extends MeasurementDaoSupport<AlphaMeasurement> {

    public AlphaMeasurementDaoImpl(Dao<AlphaMeasurement, Integer> dao) {
        // alphaDeployment_id is the column that ties a measurement to an AlphaDeployment row.
        super(dao, "alphaDeployment_id", AlphaDeployment.class);
    }

    public List<AlphaMeasurement> findMeasurementsForProjectAndDate(int projectId, Date date) {
        return byStart(inProject(projectId), onDay(date));
    }

    public AlphaMeasurement findMeasurementForAlphaDeploymentAndDate(int deploymentId, Date date) {
        return latest(ofDeployment(deploymentId), onDay(date));
    }

    public AlphaMeasurement findMeasurementForAlphaDeploymentInTimeSlot(int deploymentId, Date from, Date until) {
        return latest(ofDeployment(deploymentId), between(from, until));
    }

    public List<AlphaMeasurement> findMeasurementsForAlphaDeploymentBetweenDates(int deploymentId, Date from, Date until) {
        return byStart(ofDeployment(deploymentId), between(from, until));
    }

    public List<AlphaMeasurement> findMeasurementsForAreaInTimeSlot(int areaId, Date from, Date until) {
        return byStart(inArea(areaId), between(from, until));
    }

    /** The start time of the deployment's latest measurement, or null. */
    public Date findMaxMeasurementDateForAlphaDeployment(int deploymentId) {
        // With only the deployment filter, latest looks across all days; a null result means the
        // deployment has no measurement and is passed on as null.
        AlphaMeasurement measurement = latest(ofDeployment(deploymentId));
        return measurement == null ? null : measurement.getMeasStartTime();
    }
}

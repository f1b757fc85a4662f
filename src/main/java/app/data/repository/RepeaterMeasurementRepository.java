/*
 * Implements ChartDao<Date, Date> for repeater measurements, fetching the repeater measurement DAO
 * from SelectionManager's database helper on every call and keeping no instance state. Reads cover
 * a deployment between dates or within a time slot, an area's time slot, a project at a given
 * time, the latest reading, and lookup by id. Writes are either a plain upsert or an upsert that
 * first removes rows duplicating the incoming measurement. getCounts always returns an empty map.
 */
package app.data.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db.repo.dao.ChartDao;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import measurement.repeater.RssiHolder;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import eu.alvavan.common.android.model.db.RepeaterMeasurement;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepeaterMeasurementRepository implements ChartDao<Date, Date> {

    @Override
    @NonNull
    public List<RepeaterMeasurement> getMeasurementsForDeploymentBetween(int deviceId, Date beginDate, Date endDate) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementsForRepeaterDeploymentBetweenDates(deviceId, beginDate, endDate);
    }

    @Override
    @NonNull
    public Map<Integer, RepeaterMeasurement> getMeasurementMapForProject(int projectId, Date measurementTime) {
        // The map is keyed by each measurement's own id, not by its deployment.
        Map<Integer, RepeaterMeasurement> map = new HashMap<>();
        for (RepeaterMeasurement m : SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementsForProjectAndDate(projectId, measurementTime)) {
            map.put(m.getId(), m);
        }
        return map;
    }

    @Override
    public RepeaterMeasurement createMeasurement(@NonNull Project2<?> project) {
        return new RepeaterMeasurement();
    }

    @Override
    public Map<Date, Integer> getCounts(int id) {
        // Always returns the shared immutable empty map, so callers cannot add to the result.
        return Collections.emptyMap();
    }

    @Override
    public void saveMeasurement(RssiHolder<Date> measurement) {
        RuntimeExceptionDao<RepeaterMeasurement, Integer> dao = SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao();
        RepeaterMeasurement repeaterMeasurement = (RepeaterMeasurement) measurement;
        RepeaterMeasurement existing = dao.queryForId(repeaterMeasurement.getId());
        if (existing != null) {
            dao.update(repeaterMeasurement);
        } else {
            dao.create(repeaterMeasurement);
        }
    }

    @Override
    public int replaceDuplicateMeasurements(@NonNull RssiHolder<Date> measurement) {
        RuntimeExceptionDao<RepeaterMeasurement, Integer> dao = SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao();
        int deploymentId = measurement.getDeploymentId();
        RepeaterMeasurement repeaterMeasurement = (RepeaterMeasurement) measurement;
        int numRemovedDupes = 0;
        List<RepeaterMeasurement> existingPossibleDuplicates = getMeasurementsForDeploymentBetween(deploymentId, repeaterMeasurement.getMeasDate(), repeaterMeasurement.getMeasDate());
        for (RepeaterMeasurement possibleDbDupe : existingPossibleDuplicates) {
            // The incoming row itself is skipped here, so it is not deleted just before
            // createOrUpdate writes it.
            if (!possibleDbDupe.getId().equals(measurement.getId())) {
                if (!possibleDbDupe.getMeasStartTime().equals(measurement.getMeasStartTime())) {
                    continue;
                }
                dao.delete(possibleDbDupe);
                ++numRemovedDupes;
            } else {
                continue;
            }
        }
        dao.createOrUpdate(repeaterMeasurement);
        return numRemovedDupes;
    }

    @Override
    @Nullable
    public RepeaterMeasurement getLatestMeasurement(int deploymentId) {
        // Takes two queries: one for the newest measurement date of the deployment, then one for
        // the row at that date. It returns null when the deployment has no measurements.
        Date latestMeasDate = SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMaxMeasurementDateForRepeaterDeployment(deploymentId);
        if (latestMeasDate == null) {
            return null;
        }
        return SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementForRepeaterDeploymentAndDate(deploymentId, latestMeasDate);
    }

    @Override
    @Nullable
    public RepeaterMeasurement getMeasurementForDeploymentAndDate(int repeaterIdentifier, Date measurementTime) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementForRepeaterDeploymentAndDate(repeaterIdentifier, measurementTime);
    }

    @Override
    @Nullable
    public RepeaterMeasurement getMeasurementInTimeSlot(int deviceId, Date time1, Date time2) {
        // The deviceId argument is used as the repeater deployment id for the time-slot lookup.
        return SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementForRepeaterDeploymentInTimeSlot(deviceId, time1, time2);
    }

    @Override
    @Nullable
    public RepeaterMeasurement getMeasurementById(int identifier) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao().queryForId(identifier);
    }

    @Override
    @NonNull
    public List<RepeaterMeasurement> getMeasurementsForAreaInTimeSlot(int areaIdentifier, Date beginTime, Date endTime) {
        return SelectionManager.getDatabaseManager().getDb().getRepeaterMeasurementDao().findMeasurementsForAreaInTimeSlot(areaIdentifier, beginTime, endTime);
    }

}

/*
 * Stores and reads the measurements taken by Alpha deployments, delegating each query to the
 * AlphaMeasurement DAO reached through SelectionManager. There are two kinds of write.
 * saveMeasurement upserts by id. replaceDuplicateMeasurements first removes other rows with the
 * same deployment and start time, then saves. getLatestMeasurement chains two queries: it finds
 * the newest date, then the row at that date.
 */
package app.data.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.logger.LoggerStatus;
import app.db.repo.dao.MapDao;
import eu.alvavan.common.android.model.db.AlphaMeasurement;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlphaMeasurementRepository implements MapDao<Date, Date> {
	@NonNull
	@Override
	public List<AlphaMeasurement> getMeasurementsForDeploymentBetween(int deploymentId,
																	  Date startDate, Date endDate) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaMeasurementDao()
				.findMeasurementsForAlphaDeploymentBetweenDates(deploymentId, startDate, endDate);
	}

	@NonNull
	@Override
	public Map<Integer, AlphaMeasurement> getMeasurementMapForProject(int projectId, Date date) {
		// The map is keyed by measurement id, not by deployment. An empty query result gives an
		// empty map.
		Map<Integer, AlphaMeasurement> result = new HashMap<>();
		List<AlphaMeasurement> alphaMeasurements =
				SelectionManager.getDatabaseManager().getDb().getAlphaMeasurementDao()
						.findMeasurementsForProjectAndDate(projectId, date);
		for (AlphaMeasurement measurement : alphaMeasurements) {
			result.put(measurement.getId(), measurement);
		}
		return result;
	}

	/**
	 * Returns a fresh, unsaved AlphaMeasurement that callers must fill in and save.
	 */
	@Override
	public AlphaMeasurement createMeasurement(@NonNull Project2<?> project) {
		return new AlphaMeasurement();
	}

	/**
	 * Always returns an immutable empty map, whatever the deployment id.
	 */
	@Override
	public Map<Date, Integer> getCounts(int deploymentId) {
		return Collections.emptyMap();
	}

	/**
	 * The id lookup decides between update and create. The argument must be an AlphaMeasurement
	 * for the cast to succeed.
	 */
	@Override
	public void saveMeasurement(LoggerStatus<Date> measurement) {
		RuntimeExceptionDao<AlphaMeasurement, Integer> dao = SelectionManager.getDatabaseManager()
				.getDb().getAlphaMeasurementDao();
		AlphaMeasurement toSave = (AlphaMeasurement) measurement;
		AlphaMeasurement m2 = dao.queryForId(toSave.getId());
		if (m2 != null) {
			dao.update(toSave);
		} else {
			dao.create(toSave);
		}
	}

	/**
	 * The candidates are the deployment's measurements between the measurement's date and that
	 * same date, so only that instant matches. Each candidate with a different id but an equal
	 * start time is deleted, then the given measurement is created or updated. Example: rows 5 and
	 * 8 share its start time and row 9 is the measurement itself; rows 5 and 8 are deleted, row 9
	 * is saved and 2 is returned.
	 */
	@Override
	public int replaceDuplicateMeasurements(@NonNull LoggerStatus<Date> measurement) {
		RuntimeExceptionDao<AlphaMeasurement, Integer> dao = SelectionManager.getDatabaseManager()
				.getDb().getAlphaMeasurementDao();
		int deletionCount = 0;
		List<AlphaMeasurement> possibleDuplicates = getMeasurementsForDeploymentBetween(
				measurement.getDeploymentId(), ((AlphaMeasurement)measurement).getMeasDate(),
				((AlphaMeasurement)measurement).getMeasDate());
		for (AlphaMeasurement measurement1 : possibleDuplicates) {
			// Skipping the measurement's own id keeps it from being deleted before the
			// createOrUpdate below.
			if (!measurement1.getId().equals(measurement.getId()) && measurement1
					.getMeasStartTime().equals(measurement.getMeasStartTime())) {
				dao.delete(measurement1);
				deletionCount++;
			}
		}
		dao.createOrUpdate((AlphaMeasurement)measurement);
		return deletionCount;
	}

	@Nullable
	@Override
	public AlphaMeasurement getLatestMeasurement(int deploymentId) {
		Date latestMeasurementDate = SelectionManager.getDatabaseManager().getDb()
				.getAlphaMeasurementDao().findMaxMeasurementDateForAlphaDeployment(deploymentId);
		// With no dated measurement for the deployment there is nothing to fetch, so the second
		// query is skipped.
		if (latestMeasurementDate == null) {
			return null;
		}
		return SelectionManager.getDatabaseManager().getDb().getAlphaMeasurementDao()
				.findMeasurementForAlphaDeploymentAndDate(deploymentId, latestMeasurementDate);
	}

	@Nullable
	@Override
	public AlphaMeasurement getMeasurementForDeploymentAndDate(int deploymentId, Date date) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaMeasurementDao()
				.findMeasurementForAlphaDeploymentAndDate(deploymentId, date);
	}

	@Nullable
	@Override
	public AlphaMeasurement getMeasurementInTimeSlot(int deploymentId, Date startDate,
													 Date endDate) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaMeasurementDao()
				.findMeasurementForAlphaDeploymentInTimeSlot(deploymentId, startDate, endDate);
	}

	@Nullable
	@Override
	public AlphaMeasurement getMeasurementById(int id) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaMeasurementDao()
				.queryForId(id);
	}

	@NonNull
	@Override
	public List<AlphaMeasurement> getMeasurementsForAreaInTimeSlot(int areaId, Date startDate,
																   Date endDate) {
		return SelectionManager.getDatabaseManager().getDb().getAlphaMeasurementDao()
				.findMeasurementsForAreaInTimeSlot(areaId, startDate, endDate);
	}
}

/*
 * Generic measurement store that ChartDao, MapDao and TimelineDao extend, each fixing M to its own
 * measurement type. Measurements are read per deployment, project or area, by DA dates or DT time
 * slots, singly, as lists or as maps. createMeasurement only builds the object for a project.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Measurement2;

import java.util.List;
import java.util.Map;

public interface ModelDao<M extends Measurement2<DT>, DA, DT> {

    /**
     * Both DA bounds must be non-null; the result is never null.
     */
    @NonNull
    List<? extends M> getMeasurementsForDeploymentBetween(int deploymentId, @NonNull DA from, @NonNull DA until);

    /**
     * The result is keyed by Integer, which lets a caller look up a measurement per id for one
     * date.
     */
    @NonNull
    Map<Integer, ? extends M> getMeasurementMapForProject(int projectId, DA date);

    /** A new measurement that is not saved yet. */
    M createMeasurement(@NonNull final Project2<?> project);

    @Nullable
    M getLatestMeasurement(int deploymentId);

    @Nullable
    M getMeasurementForDeploymentAndDate(int deploymentId, DA date);

    @Nullable
    M getMeasurementInTimeSlot(int deploymentId, DT from, DT until);

    @Nullable
    M getMeasurementById(int id);

    @NonNull
    List<? extends M> getMeasurementsForAreaInTimeSlot(int areaId, DT from, DT until);

    /**
     * Takes a non-null measurement and returns an int.
     */
    int replaceDuplicateMeasurements(@NonNull M measurement);
}

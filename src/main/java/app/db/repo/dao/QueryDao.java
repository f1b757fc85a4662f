/*
 * Finds correlations, as SignalPair items, by id, or for an area or project. Area and project
 * lookups take a DA date, a DT measurement start time, or a DT slot with from and until. It also
 * reads the filter bands for a pair of logger deployments on one date.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.filter.Filter2;
import app.sensor.deployment.device.node.geometry.SignalPair;

import java.util.List;

public interface QueryDao<DA, DT> {

    @Nullable
    SignalPair<DT> findCorrelation(final int id);

    @NonNull
    List<? extends SignalPair<DT>> findCorrelationsForAreaAndDate(int areaId, DA date);

    @NonNull
    List<? extends SignalPair<DT>> findCorrelationsForAreaAtMeasurementTime(int areaId, DT measStartTime);

    @NonNull
    List<? extends SignalPair<DT>> findCorrelationsForAreaInTimeSlot(int areaId, DT from, DT until);

    @NonNull
    List<? extends SignalPair<DT>> findCorrelationsForProjectAndDate(int projectId, DA date);

    @NonNull
    List<? extends SignalPair<DT>> findCorrelationsForProjectAtMeasurementTime(int projectId, DT measStartTime);

    @NonNull
    List<? extends SignalPair<DT>> findCorrelationsForProjectInTimeSlot(int projectId, DT from, DT until);

    /**
     * Keyed by logger id and a DT slot rather than by area or project.
     */
    @NonNull
    List<? extends SignalPair<DT>> findCorrelationsForDevice(int loggerId, DT from, DT until);

    /**
     * Takes two logger deployment ids and a non-null date, and returns Filter2 bands.
     */
    @NonNull
    List<? extends Filter2<DT>> findFilterBandsForLoggerDeploymentsAndDate(int loggerDeploymentId1, int loggerDeploymentId2, @NonNull DA date);
}

package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.deployment.device.node.NodeDeployment;

import java.util.Date;
import java.util.List;

/**
 * Node deployments, adding series lookups on top of EntityDao.
 */
public interface SeriesDao<DD extends NodeDeployment<DT, TI>, DA, DT, TI> extends EntityDao<DD, DA, DT> {

    @Nullable
    NodeDeployment<DT, ?> findBlock(final int projectId, final int dueDate, final DT date);

    /**
     * getSeries and getAllSeries are nullable, so a null result must be handled as well as an
     * empty one.
     */
    @Nullable
    List<? extends NodeDeployment<DT, TI>> getSeries(int projectId);

    @Nullable
    NodeDeployment<DT, ?> findSeriesAt(final int projectId, final int addr);

    /**
     * Since and Until take a Date, while getSeriesBetween takes DA bounds that must both be
     * non-null.
     */
    @NonNull
    List<? extends NodeDeployment<DT, ?>> getSeriesSince(final int projectId, Date dueDate);

    @NonNull
    List<? extends NodeDeployment<DT, ?>> getSeriesUntil(final int projectId, Date dueDate);

    @NonNull
    List<? extends NodeDeployment<DT, TI>> getSeriesBetween(final int projectId, @NonNull DA from, @NonNull DA until);

    @Nullable
    List<? extends NodeDeployment<DT, ?>> getAllSeries(int projectId);

}

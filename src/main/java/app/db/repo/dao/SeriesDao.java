/*
 * Deployment store for NodeDeployment items, keyed by logger ids for deploying and for transfer.
 * It also offers lookups by alpha or repeater deployment, latest or at-time lookups by serial
 * number, and lookups by area or project for one time or a date range.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.geo.model.Coordinate;
import app.sensor.deployment.device.node.NodeDeployment;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SeriesDao<DD extends NodeDeployment<DT, TI>, DA, DT, TI> extends EntityDao<DD, DA, DT> {

    @NonNull
    DD deployLogger(int loggerId, int areaId, Coordinate coord, DT deployTime);

    /**
     * Nullable, so callers must check the result of a transfer.
     */
    @Nullable
    DD transferDeployment(int loggerId, int transferToId, DT transferTime);

    @NonNull
    Map<Integer, ? extends DD> findLoggerDeploymentsForIds(Collection<Integer> ids);

    /**
     * This list and the repeater one may be null, unlike the non-null lists elsewhere in this
     * interface.
     */
    @Nullable
    List<? extends DD> findDeploymentsForAlpha(int alphaDeploymentId);

    @Nullable
    List<? extends DD> findDeploymentsForRepeater(int repeaterDeploymentId);

    @Nullable
    DD findLatestDeploymentForProjectAndSerialNo(int projectId, int serialNo);

    /**
     * Matches a DT time, whereas findDeploymentForProjectAndSerialNoAtExactDeployTime matches an
     * exact deploy time.
     */
    @Nullable
    DD findDeploymentForProjectAndSerialNoAtTime(int projectId, int serialNo, DT time);

    @NonNull
    List<? extends DD> findDeploymentsForAreaAndTime(int areaId, DT time);

    @NonNull
    List<? extends DD> findDeploymentsForProjectAndTime(int projectId, DT time);

    /**
     * Both DA bounds must be non-null.
     */
    @NonNull
    List<? extends DD> findDeploymentsForAreaInDateRange(int areaId, @NonNull DA start, @NonNull DA end);
}

package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.geo.model.Coordinate;
import measurement.repeater.RepeaterDeployment2;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Deployment store for RepeaterDeployment2 items, keyed by repeater ids for deploying and
 * redeploying, with a bulk lookup by id and a series read.
 */
public interface TrackDao<DD extends RepeaterDeployment2<DT, TI>, DA, DT, TI> extends EntityDao<DD, DA, DT> {

    @NonNull
    DD deployRepeater(int repeaterId, int areaId, Coordinate coord, DT deployTime);

    /**
     * Nullable, unlike deployRepeater.
     */
    @Nullable
    DD redeployRepeater(int repeaterId, int newRepeaterId, DT deployTime);

    @NonNull
    Map<Integer, ? extends DD> findDeploymentsByIds(Collection<Integer> ids);

    /**
     * Nullable list whose items use a wildcard TI.
     */
    @Nullable
    List<? extends RepeaterDeployment2<DT, ?>> getSeries(int id);
}

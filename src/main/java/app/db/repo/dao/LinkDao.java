/*
 * Deployment store for LoggerDeployment2 items, keyed by alpha ids for deploying and redeploying.
 * It also offers a bulk lookup by id and a swap of one link for another.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.geo.model.Coordinate;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import java.util.Collection;
import java.util.Map;

public interface LinkDao<DD extends LoggerDeployment2<DT>, DA, DT> extends EntityDao<DD, DA, DT> {

    @NonNull
    DD deployAlpha(int alphaId, int areaId, Coordinate coord, DT deployTime);

    /**
     * Nullable, unlike deployAlpha, so callers must check the result of a redeploy.
     */
    @Nullable
    DD redeployAlpha(int oldAlphaId, int newAlphaId, DT deployTime);

    /**
     * The result is keyed by Integer id, so ids with no deployment have no entry.
     */
    @NonNull
    Map<Integer, ? extends DD> findAlphaDeploymentsForIds(Collection<Integer> ids);

    void replaceItem(final LoggerDeployment2<DT> oldLoggerLink, final LoggerDeployment2<DT> newLoggerLinq);
}

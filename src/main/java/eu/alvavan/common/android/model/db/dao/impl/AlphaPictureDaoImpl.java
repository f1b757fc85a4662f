/*
 * Looks up alpha pictures by the alpha deployment they belong to.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.AlphaPicture;

/**
 * DAO of {@link AlphaPicture} rows with the finders its callers use.
 */
public class AlphaPictureDaoImpl extends RuntimeDaoSupport<AlphaPicture> {

    public AlphaPictureDaoImpl(Dao<AlphaPicture, Integer> dao) {
        super(dao);
    }

    public AlphaPicture findAlphaPictureForDeployment(int deploymentId) {
        // An unordered first match, so with several pictures per deployment the query does not fix
        // which one comes back.
        return first(null, true, w -> w.eq("alphaDeployment_id", deploymentId));
    }
}

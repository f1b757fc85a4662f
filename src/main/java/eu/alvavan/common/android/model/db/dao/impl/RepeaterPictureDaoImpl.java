/*
 * Looks up the picture row stored for a repeater deployment.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.RepeaterPicture;

/**
 * DAO of {@link RepeaterPicture} rows with the finders its callers use.
 */
public class RepeaterPictureDaoImpl extends RuntimeDaoSupport<RepeaterPicture> {

    public RepeaterPictureDaoImpl(Dao<RepeaterPicture, Integer> dao) {
        super(dao);
    }

    public RepeaterPicture findRepeaterPictureForDeployment(int deploymentId) {
        // Null when there is none; the query is unordered, so with several pictures any one of
        // them may be returned.
        return first(null, true, w -> w.eq("repeaterDeployment_id", deploymentId));
    }
}

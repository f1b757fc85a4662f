/*
 * Looks up the picture row stored for a logger deployment through the shared clause helpers.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerPicture;

/**
 * DAO of {@link LoggerPicture} rows with the finders its callers use.
 */
public class LoggerPictureDaoImpl extends RuntimeDaoSupport<LoggerPicture> {

    public LoggerPictureDaoImpl(Dao<LoggerPicture, Integer> dao) {
        super(dao);
    }

    /**
     * Null when the deployment has no picture; with several, the unordered query hands back
     * whichever row comes first.
     */
    public LoggerPicture findLoggerPictureForDeployment(int deploymentId) {
        return first(null, true, w -> w.eq("loggerDeployment_id", deploymentId));
    }
}

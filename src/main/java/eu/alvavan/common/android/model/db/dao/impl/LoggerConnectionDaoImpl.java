/*
 * Bulk removal of the logger connections that belong to a project.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerConnection;
import eu.alvavan.common.android.model.db.LoggerDeployment;

/**
 * DAO of {@link LoggerConnection} rows with the finders its callers use.
 */
public class LoggerConnectionDaoImpl extends RuntimeDaoSupport<LoggerConnection> {

    public LoggerConnectionDaoImpl(Dao<LoggerConnection, Integer> dao) {
        super(dao);
    }

    public void deleteLoggerConnectionsForProject(int projectId) {
        // Only loggerDeployment1 is checked against the project's deployment ids, which come from
        // a nested area-id sub-query; the count returned by deleteWhere is ignored.
        deleteWhere(w -> w.in("loggerDeployment1_id", DeploymentDaoSupport.idsInProject(this, LoggerDeployment.class, projectId)));
    }
}

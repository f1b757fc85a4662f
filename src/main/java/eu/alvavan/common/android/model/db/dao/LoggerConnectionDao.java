package eu.alvavan.common.android.model.db.dao;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerConnection;

import java.util.List;

/**
 * @see LoggerConnection
 */
public interface LoggerConnectionDao extends Dao<LoggerConnection, Integer>
{
    /**
     * @param projectId
     *            The id of the project to search for, not null
     * @return List with logger connections or empty list.
     */
    List<LoggerConnection> findLoggerConnectionsForProject( final int projectId );

    /**
     * @param firstDeploymentId The id of a logger deployment
     * @param secondDeploymentId The id of a logger deployment
     * @return List with logger connections or empty list.
     */
    List<LoggerConnection> findLoggerConnectionsForDeployments( final int firstDeploymentId, final int secondDeploymentId );

    /**
     * Takes a project id. The return type is void, so callers get no count of removed rows.
     */
    void deleteLoggerConnectionsForProject( int projectId );
}

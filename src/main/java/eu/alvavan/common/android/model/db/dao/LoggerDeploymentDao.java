package eu.alvavan.common.android.model.db.dao;

import app.geo.model.BoundingBox2;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.LoggerDeployment;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @see LoggerDeployment
 */
public interface LoggerDeploymentDao extends Dao<LoggerDeployment, Integer>
{
    /**
     * @param areaId The id of the area to search for, not null
     * @return List with logger deployments ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findLoggerDeploymentsForArea( final int areaId );

    /**
     * @param projectId The id of the project to search for, not null
     * @return List with logger deployments ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findLoggerDeploymentsForProject( final int projectId );

    /**
     * @param areaId The id of the area to search for, not null
     * @param startDate the start date of the time range to search for, not null
     * @return List with logger deployments ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findLoggerDeploymentsForAreaAndDate( int areaId, Date startDate );

    /**
     * @param projectId The id of the project to search for, not null
     * @param startDate the start date of the time range to search for, not null
     * @return List with logger deployments ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findLoggerDeploymentsForProjectAndDate( int projectId, Date startDate );

    /**
     * @param projectId The id of the project to search for, not null
     * @param time the time of the time range to search for, not null
     * @return List with logger deployments ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findLoggerDeploymentsForProjectAndTime( int projectId, Date time );

    /**
     * @param projectId The id of the project to search for, not null
     * @param start the start date of the time range to search for, not null
     * @return List with logger deployments ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findLoggerDeploymentsForProjectInDateRange( int projectId, Date start, Date end );

    /**
     *
     * @param projectId the project id
     * @param start the start date for search period
     * @param end the end date for search period. If null the current date is taken as end date.
     * @param boundingBox the boundingBox for geo-filtering. Ignored if null.
     */
    List<LoggerDeployment> findLoggerDeploymentsForProjectOverlappingWithDateRange( int projectId, Date start, Date end, BoundingBox2 boundingBox );

    /**
     * Same date-range overlap search as the project variant, but keyed by serial number. There is
     * no bounding-box filter.
     */
    List<LoggerDeployment> findLoggerDeploymentsForSerialNoOverlappingWithDateRange( int serialNo, Date start, Date end );

    /**
     * @param areaId The id of the area to search for, not null
     * @param startDate the start date of the time range to search for, not null
     * @return List with logger deployments ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findLoggerDeploymentsForAreaAndTime( int areaId, Date startDate );

    /**
     * @param areaId The id of the area to search for, not null
     * @return List with current logger deployments (i.e. not revoked) ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findCurrentLoggerDeploymentsForArea( final int areaId );

    /**
     * @param areaId The id of the area to search for, not null
     * @return Number of current logger deployments (i.e. not revoked).
     */
    long findCurrentLoggerDeploymentsCountForArea( int areaId );

    /**
     * @param areaId The id of the area to search for, not null
     * @param loggerId Id of logger.
     * @return LoggerDeployment (i.e. not revoked) .
     */
    LoggerDeployment findCurrentLoggerDeploymentForAreaAndSerialNo( final int areaId, final int loggerId );

    /**
     * @param projectId The id of the project to search for, not null
     * @return List with current logger deployments (i.e. not revoked) ordered by deployTime descending or empty list.
     */
    List<LoggerDeployment> findCurrentLoggerDeploymentsForProject( final int projectId );

    /**
     * @param projectId The id of the project to search for, not null
     * @return Number of current logger deployments (i.e. not revoked).
     */
    long findCurrentLoggerDeploymentsCountForProject( int projectId );

    /**
     * @param projectID The id of the project to search for, not null
     * @param loggerId Id of logger.
     * @return LoggerDeployment (i.e. not revoked) .
     */
    LoggerDeployment findCurrentLoggerDeploymentForProjectAndSerialNo( final int projectID, final int loggerId );

    /**
     * @param projectID The id of the project to search for, not null
     * @param loggerId Id of logger.
     * @param deploymentTime deployTime
     * @return LoggerDeployment (exact deployment) .
     */
    LoggerDeployment findLoggerDeploymentForProjectAndSerialNoAtExactDeployTime( int projectID, int loggerId, Date deploymentTime );

    /**
     * @param projectID The id of the project to search for, not null
     * @param loggerId Id of logger.
     * @param deploymentTime deployTime
     * @return LoggerDeployment.
     */
    LoggerDeployment findLoggerDeploymentForProjectAndSerialNoAtTime( int projectID, int loggerId, Date deploymentTime );

    /**
     * @param loggerId Id of logger.
     * @return LoggerDeployment (i.e. not revoked) .
     */
    LoggerDeployment findCurrentLoggerDeploymentForLogger( int loggerId );

    /**
     * @param alphaId id of alpha
     * @return List with logger deployments.
     */
    List<LoggerDeployment> findLoggerDeploymentsForAlpha( int alphaId );

    /**
     * Repeater counterpart of findLoggerDeploymentsForAlpha. It takes a repeater id.
     */
    List<LoggerDeployment> findLoggerDeploymentsForRepeater( int repeaterId );

    /**
     * @param loggerId id of logger
     * @param projectID id of project
     * @return LoggerDeployment or null of not available.
     */
    LoggerDeployment findCurrentLoggerDeploymentForLoggerAndProject( int loggerId, int projectID );

    /**
     * @return List with current logger deployments (i.e. not revoked).
     */
    List<LoggerDeployment> findLoggerDeploymentsForPipeNode( int pipeNodeId );

    /**
     * @param loggerId Id of logger.
     * @return List with current logger deployments (i.e. not revoked).
     */
    List<LoggerDeployment> findCurrentLoggerDeploymentsForLogger( int loggerId );

    /**
     * Takes a serial number, like the findCurrent variants, but named Latest instead of Current.
     */
    LoggerDeployment findLatestLoggerDeploymentForProjectAndSerialNo( int projectID, int loggerId );
    /**
     * Area counterpart of findLatestLoggerDeploymentForProjectAndSerialNo.
     */
    LoggerDeployment findLatestLoggerDeploymentForAreaAndSerialNo( int areaId, int loggerId );

    /**
     * The result is a boxed Date for the whole project.
     */
    Date findMinDeploymentDateForProject( int projectId );

    Date findMaxDeploymentDateForProject( int projectId );

    /**
     * Returns int, whereas the current-count methods above return long.
     */
    int findNumDeployedLoggersForProject( int projectId );

    List<LoggerDeployment> findLoggerDeploymentsForAreaInDateRange( int areaId, Date start, Date end );

    /**
     * Accepts any Collection of measurement ids, not only a List.
     */
    List<LoggerDeployment> findLoggerDeploymentsForMeasurementIds( Collection<Integer> measIds );

    /**
     * Returns deployment ids only, not entities, for the given area and start time.
     */
    List<Integer> findCollectedLoggerDeploymentIdsForAreaSince( int areaId, Date since );

    int findNumCollectedLoggersForAreaSince( int areaId, Date since);

    int findNumCollectedLoggersForProjectSince( int projectId, Date since );

    /**
     * The argument lists deployment ids to keep. The int result is returned to the caller.
     */
    int deleteAllDeploymentsExcludingList( List<Integer> excludedDeploymentIds );

    /**
     * The argument is a list of measurement ids, not deployment ids.
     */
    int deleteAllDeploymentsAssociatedToMeasList( List<Integer> measListIds );

    /**
     * One key can map to several Integer values, so values are Collections rather than single ids.
     */
    Map<Integer, Collection<Integer>> findLoggerDeploymentsPerPipeNode( int projectId );

    /**
     * Project counterpart of findCollectedLoggerDeploymentIdsForAreaSince.
     */
    List<Integer> findCollectedLoggerDeploymentIdsForProjectSince( int projectId, Date since );
}

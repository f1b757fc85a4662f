package eu.alvavan.common.android.model.db.dao;

import app.pipe.PipeSegment2;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.PipeSegment;

import java.util.List;

public interface PipeSegmentDao extends Dao<PipeSegment, Integer>
{
    /**
     * Finds pipe segments for the given project. Optionally also for a given time interval
     *
     * @param projectId The id of the project, not null
     * @param startTime The start time of the time interval, may be null for no lower bound
     * @param endTime The end time of the time interval, may be null for no upper bound
     * @return all pipe segments which have a pipe layer which belongs to the given project and (optional) intersect the the given time interval
     */
    List<PipeSegment> findPipeSegmentsForProject( int projectId, Long startTime, Long endTime );

    /**
     * Takes a logger connection id, not a project id.
     */
    List<PipeSegment> findPipeSegmentsForLoggerConnection( int loggerConnectionId );

    /**
     * Returns a single PipeSegment, not a List, for the given layer.
     */
    PipeSegment findOnePipeSegmentsForLayer( int layerId );

    /**
     * @return List of pipe segments, which are drawn manually (i.e. no CAD data) for the given project. Not null
     */
    List<PipeSegment> findManuallyDrawnPipeSegmentsForProject( int projectId );

    List<PipeSegment> findPipeSegmentsForLayer( int pipeLayerId );

    /**
     * inputSource is passed as a plain String. Only pipes matching both project and input source
     * are targeted.
     */
    int deleteUnmodifiedPipesForProjectAndInputSource( int projectId, String inputSource );

    /**
     * nodes holds pipe node ids. pipeLayerId is a boxed Integer, so it can be null.
     */
    List<PipeSegment> findPipeSegmentsForNodes( List<Integer> nodes, Integer pipeLayerId );

    /**
     * Returns the PipeSegment2 type, not the PipeSegment entity. The uuid is looked up within one
     * project.
     */
    PipeSegment2 findPipeSegmentForUuid( int projectId, String uuid );

    /**
     * Takes both project and layer ids. The unmodified-only variant follows.
     */
    int deletePipesForProjectAndPipeLayer( int projectId, int pipeLayerId );

    int deleteUnmodifiedPipesForProjectAndPipeLayer( int projectId, int pipeLayerId );
}

package eu.alvavan.common.android.model.db.dao;

import app.geo.model.BoundingBox2;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.PipeNode;

import java.util.List;

public interface PipeNodeDao extends Dao<PipeNode, Integer>
{
    /**
     * Loads all pipe nodes in the database with the given project ID, ordered by {@code id} ascending.
     *
     * @param projectId Id of the project, not null
     * @return All representations from the given project, may be empty but not null
     */
    List<PipeNode> findPipeNodesForProject( final int projectId );

    /**
     * Returns PipeNode entities. pipeLayerId is a boxed Integer, so callers can pass null.
     */
    List<PipeNode> findPipeNodeIdsForProjectInGeoRect( int projectId, BoundingBox2 bbox, Integer pipeLayerId );

    /**
     * Takes a project id. Returns an int to the caller.
     */
    int deletePipeNodesForProject( int projectId );

    List<PipeNode> findPipeNodesForLayer( int layerId );

}

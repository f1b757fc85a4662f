/*
 * Pipe network store for a project. It builds or creates pipe segments and nodes, finds or creates
 * pipe layers by name, and saves nodes and segments in bulk. It also links nodes to node
 * deployments. Area reads use a bounding box, and deleteUnmodifiedPipesForProjectAndInputSource
 * removes pipes by project and input source.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.geo.model.BoundingBox2;
import app.geo.model.GeoCoord;
import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.segment.ImportableSegment;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.node.NodeDeployment;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface PipeDao<DT> {

    @NonNull
    PipeSegment2<DT> buildPipeSegment(@NonNull final Project2<?> project, @Nullable String uuid, @Nullable final Node2 node1, @Nullable final Node2 node2, @Nullable final Integer pipeLayerId);

    @NonNull
    PipeSegment2<DT> createPipeSegment(@Nullable final Node2 node1, @Nullable final Node2 node2, @Nullable final Integer pipeLayerId);

    @NonNull
    Node2 createPipeNode(final Project2<?> project, @NonNull final GeoCoord coord, @Nullable final Integer pipeLayerId);

    @NonNull
    ImportableSegment getOrCreatePipeLayer(final int projectId, @NonNull String name, @NonNull DT timeImported);

    @NonNull
    List<? extends ImportableSegment> getPipeLayersForProject(int projectId);

    @NonNull
    List<? extends PipeSegment2<DT>> getPipeSegmentsForProject(int projectId);

    /**
     * Scoped by both project and a non-null bounding box.
     */
    @NonNull
    List<? extends PipeSegment2<DT>> getPipeSegmentsInRect(final int projectId, @NonNull final BoundingBox2 boundingBox);

    void deleteUnmodifiedPipesForProjectAndInputSource(int projectId, @NonNull String inputSource);

    /**
     * Saves a whole list in one call and returns an int.
     */
    int savePipeNodes(@NonNull List<Node2> nodes);

    int savePipeSegments(@NonNull List<PipeSegment2<DT>> segments);

    @Nullable
    Node2 refreshPipeNode(@NonNull final NodeDeployment<?, ?> deployment);

    void updatePipeNode(@NonNull final Node2 node);

    /**
     * The node is nullable while the deployment is not.
     */
    void assignPipeNode(@Nullable final Node2 node, @NonNull final NodeDeployment<DT, ?> deployment);

    @NonNull
    List<? extends Node2> getPipeNodesForProject(final int projectId);

    @NonNull
    List<? extends NodeDeployment<DT, ?>> getDeploymentsForNode(@NonNull final Node2 node);

    /**
     * Maps each Integer key to a collection of Integers for one project.
     */
    @NonNull
    Map<Integer, Collection<Integer>> getDeploymentCountsPerNode(final int projectId);
}

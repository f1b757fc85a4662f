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

/**
 * Pipe network store: nodes, pipe segments and their links to node deployments.
 */
public interface PipeDao<DT> {

    /**
     * coord is required and addr is optional.
     */
    @NonNull
    Node2 createNode(final Project2<?> project, @NonNull final GeoCoord coord, @Nullable final Integer addr);

    @NonNull
    List<? extends ImportableSegment> getSegments(int id);

    @NonNull
    ImportableSegment findSegment(final int projectId, @NonNull String pipeTypeName, @NonNull DT name);

    @NonNull
    List<? extends PipeSegment2<DT>> getPipes(int projectId);

    void deleteUnmodifiedPipesForProjectAndInputSource(int projectId, @NonNull String inputSource);

    /**
     * Both save methods take a non-null list and return an int.
     */
    int saveNodes(@NonNull List<Node2> nodes);

    int savePipes(@NonNull List<PipeSegment2<DT>> segments);

    /**
     * Both ends and addr may be null.
     */
    @NonNull
    PipeSegment2<DT> createPipe(@Nullable final Node2 from, @Nullable final Node2 to, @Nullable final Integer addr);

    /**
     * Like createPipe, but bound to a non-null project; typeName may also be null.
     */
    @NonNull
    PipeSegment2<DT> createPipeForProject(@NonNull final Project2<?> project, @Nullable String typeName, @Nullable final Node2 from, @Nullable final Node2 to, @Nullable final Integer addr);

    /**
     * May return null, so check before use.
     */
    @Nullable
    Node2 findNodeFor(@NonNull final NodeDeployment<?, ?> NodeDeployment);

    void deleteNode(@NonNull final Node2 node);

    /**
     * node may be null while the deployment is required.
     */
    void linkNode(@Nullable final Node2 node, @NonNull final NodeDeployment<DT, ?> NodeDeployment);

    @NonNull
    List<? extends Node2> getNodes(final int projectId);

    @NonNull
    List<? extends NodeDeployment<DT, ?>> getDeployments(@NonNull final Node2 node);

    /**
     * Maps an Integer to a collection of Integers for the project; the result is never null.
     */
    @NonNull
    Map<Integer, Collection<Integer>> getNodeLinks(final int projectId);

    /**
     * area is required and the result list is never null.
     */
    @NonNull
    List<? extends PipeSegment2<DT>> getPipesIn(final int projectId, @NonNull final BoundingBox2 area);

}

/*
 * Stores and queries pipe layers, pipe nodes, pipe segments and the link between logger
 * deployments and nodes, fetching the DAOs from SelectionManager's database manager on each call.
 * Bulk saves upsert nodes by id and segments by project and UUID, and report only how many rows
 * were newly created. createPipeNode and buildPipeSegment return unsaved objects for callers to
 * persist through the save methods, whereas createPipeLayer and getOrCreatePipeLayer write
 * immediately. Interface types are cast to the concrete database entities, so callers must pass
 * those entities.
 */
package app.data.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db.repo.dao.PipeDao;
import app.geo.model.BoundingBox2;
import app.geo.model.GeoCoord;
import app.operating.Auditable;
import app.operating.AreaRecord;
import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.segment.ImportableSegment;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.node.NodeDeployment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.PipeLayer;
import eu.alvavan.common.android.model.db.PipeNode;
import eu.alvavan.common.android.model.db.PipeSegment;
import eu.alvavan.common.android.model.db.Project;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Repository for {@link PipeDao}, storing and retrieving pipe model elements in the database.
 */
public class PipeRepository implements PipeDao<Date> {

    private final Logger log = LoggerFactory.getLogger(PipeRepository.class);

    @NonNull
    @Override
    public List<PipeLayer> getPipeLayersForProject(final int projectId) {
        return SelectionManager.getDatabaseManager().getDb().getPipeLayerDao().findPipeLayersForProject(projectId);
    }

    @NonNull
    @Override
    public List<PipeSegment> getPipeSegmentsForProject(int projectId) {
        return SelectionManager.getDatabaseManager().getDb().getPipeSegmentDao().findPipeSegmentsForProject(projectId, null, null);
    }

    /**
     * Removes imported pipes in two passes. First it deletes by input source; then, when a layer
     * with the same name exists in the project, it deletes the unmodified pipes on that layer
     * followed by the layer itself.
     */
    @Override
    public void deleteUnmodifiedPipesForProjectAndInputSource(final int projectId,
                                                              @NonNull final String inputSource) {
        int pipesDeleted = SelectionManager.getDatabaseManager().getDb().getPipeSegmentDao()
                .deleteUnmodifiedPipesForProjectAndInputSource(projectId, inputSource);
        log.info("deleted " + pipesDeleted + " pipes from input source " + inputSource);

        AreaRecord pipeLayer = findPipeLayerByName(projectId, inputSource);
        if (pipeLayer != null) {
            int pipesDeleted2 = SelectionManager.getDatabaseManager().getDb().getPipeSegmentDao()
                    .deleteUnmodifiedPipesForProjectAndPipeLayer(projectId, pipeLayer.getId());
            log.info("deleted " + pipesDeleted2 + " pipes from input source " + inputSource + " using layer");

            // The layer row goes last, after its unmodified pipes have been removed; pipes that
            // count as modified are not deleted here.
            SelectionManager.getDatabaseManager().getDb().getPipeLayerDao().delete((PipeLayer) pipeLayer);
        }
    }

    /**
     * Upserts each node by id and counts only creations. For five nodes of which two are already
     * stored, two updates and three creates run and 3 is returned; an empty list returns 0.
     */
    @Override
    public int savePipeNodes(@NonNull final List<Node2> pipeNodes) {
        int added = 0;
        for (Node2 pipeNode : pipeNodes) {
            AreaRecord pipeNode2 = pipeNode;
            Node2 existing = findPipeNode(pipeNode2.getId());
            if (existing != null) {
                // Update
                SelectionManager.getDatabaseManager().getDb().getPipeNodeDao().update((PipeNode) pipeNode2);
            } else {
                // Create
                SelectionManager.getDatabaseManager().getDb().getPipeNodeDao().create((PipeNode) pipeNode2);
                added++;
            }
        }
        return added;
    }

    /**
     * Segments are matched by UUID within their own project, so each segment must have a project
     * set before this lookup; the return value counts only newly created rows.
     */
    @Override
    public int savePipeSegments(@NonNull final List<PipeSegment2<Date>> pipeSegments) {
        int added = 0;
        for (PipeSegment2<Date> pipeSegment2 : pipeSegments) {
            Auditable auditable = pipeSegment2;
            PipeSegment pipeSegment = (PipeSegment) pipeSegment2;

            PipeSegment existingPipe = findPipeSegmentByUuid(pipeSegment.getProject().getId(), auditable.getUuid());
            if (existingPipe != null) {
                // Update
                SelectionManager.getDatabaseManager().getDb().getPipeSegmentDao().update(pipeSegment);
            } else {
                // Create
                SelectionManager.getDatabaseManager().getDb().getPipeSegmentDao().create(pipeSegment);
                added++;
            }
        }
        return added;
    }

    /**
     * Reloads the deployment's linked node from the database and returns it, or returns null when
     * the deployment has no node.
     */
    @Override
    public Node2 refreshPipeNode(@NonNull final NodeDeployment loggerDeployment) {
        PipeNode node = (PipeNode) loggerDeployment.getPipeNode();

        if (node != null) {
            SelectionManager.getDatabaseManager().getDb().getPipeNodeDao().refresh(node);
        }
        return node;
    }

    @Override
    public void updatePipeNode(@NonNull Node2 node) {
        SelectionManager.getDatabaseManager().getDb().getPipeNodeDao().update((PipeNode) node);
    }

    /**
     * Only the deployment row is updated to carry the link; the node itself is not written here.
     */
    @Override
    public void assignPipeNode(Node2 node2, @NonNull NodeDeployment nodeDeployment) {
        PipeNode node = (PipeNode) node2;
        // Link deployment to pipe node and save it
        nodeDeployment.setPipeNode(node);
        SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update((LoggerDeployment) nodeDeployment);
    }

    @NonNull
    @Override
    public List<? extends Node2> getPipeNodesForProject(int projectId) {
        return SelectionManager.getDatabaseManager().getDb().getPipeNodeDao().findPipeNodesForProject(projectId);
    }

    @NonNull
    @Override
    public List<LoggerDeployment> getDeploymentsForNode(@NonNull final Node2 pipeNode) {
        return findDeploymentsForNode(pipeNode.getId());
    }

    @NonNull
    @Override
    public Map<Integer, Collection<Integer>> getDeploymentCountsPerNode(int projectId) {
        return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentsPerPipeNode(projectId);
    }

    @NonNull
    @Override
    public List<PipeSegment> getPipeSegmentsInRect(int projectId, @NonNull final BoundingBox2 boundingBox) {
        return SelectionManager.getDatabaseManager().getDb().getPipeSegmentDao().findPipeSegmentsForProjectAndRect(projectId, boundingBox);
    }

    /**
     * Reuses the project's layer with this name or creates one, then always stamps the import time
     * and updates the row. A newly created layer is therefore written twice.
     */
    @NonNull
    @Override
    public ImportableSegment getOrCreatePipeLayer(int projectId, @NonNull String name, @NonNull Date timeImported) {
        ImportableSegment pipeLayer = findPipeLayerByName(projectId, name);
        if (pipeLayer == null) {
            pipeLayer = createPipeLayer(projectId, name);
        }
        pipeLayer.setImported(timeImported);
        SelectionManager.getDatabaseManager().getDb().getPipeLayerDao().update((PipeLayer) pipeLayer);
        return pipeLayer;
    }

    /**
     * Looks up the project by id and stores the new layer immediately, unlike the node and segment
     * factories.
     */
    @NonNull
    public PipeLayer createPipeLayer(int projectId, @NonNull String pipeLayerName) {
        Project project = SelectionManager.getDatabaseManager().getDb().getProjectDao().queryForId(projectId);
        PipeLayer pipeLayer = new PipeLayer(pipeLayerName);
        pipeLayer.setProject(project);
        SelectionManager.getDatabaseManager().getDb().getPipeLayerDao().create(pipeLayer);
        return pipeLayer;
    }

    /**
     * A null DAO result becomes an empty list so callers can iterate without a null check.
     */
    @NonNull
    public List<LoggerDeployment> findDeploymentsForNode(final int pipeNodeId) {
        List<LoggerDeployment> deploymentList = SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao()
                .findLoggerDeploymentsForPipeNode(pipeNodeId);
        if (deploymentList == null) {
            deploymentList = Collections.emptyList();
        }
        return deploymentList;
    }

    /**
     * Returns null when the project has no layer with this name;
     * deleteUnmodifiedPipesForProjectAndInputSource and getOrCreatePipeLayer rely on that.
     */
    public ImportableSegment findPipeLayerByName(final int projectId, @NonNull String pipeLayerName) {
        return SelectionManager.getDatabaseManager().getDb().getPipeLayerDao().findPipeLayerForProjectAndName(projectId, pipeLayerName);
    }

    /**
     * Primary-key lookup used by savePipeNodes to choose between update and create.
     */
    public Node2 findPipeNode(final int id) {
        return SelectionManager.getDatabaseManager().getDb().getPipeNodeDao().queryForId(id);
    }

    /**
     * savePipeSegments treats a null result as a new segment.
     */
    public PipeSegment findPipeSegmentByUuid(final int projectId, @NonNull String uuid) {
        return SelectionManager.getDatabaseManager().getDb().getPipeSegmentDao().findPipeSegmentForUuid(projectId, uuid);
    }

    /**
     * Builds an unsaved node for the project at the given coordinate, attaching a layer only when
     * pipeLayerId is given.
     */
    @NonNull
    @Override
    public PipeNode createPipeNode(Project2 project, @NonNull GeoCoord coord, @Nullable Integer pipeLayerId) {
        PipeNode pipeNode = new PipeNode();
        pipeNode.setCoord(coord);
        pipeNode.setProject((Project) project);
        if (pipeLayerId != null) {
            PipeLayer pipeLayer = SelectionManager.getDatabaseManager().getDb().getPipeLayerDao().queryForId(pipeLayerId);
            pipeNode.setPipeLayer(pipeLayer);
        }
        return pipeNode;
    }

    /**
     * Resolves the project by id and delegates to buildPipeSegment; the segment is not saved.
     */
    @NonNull
    public PipeSegment createPipeSegmentInProject(int projectId, String uuid, Node2 node1, Node2 node2,
                                                  Integer pipeLayerId) {
        Project project = SelectionManager.getDatabaseManager().getDb().getProjectDao()
                .queryForId(projectId);
        return buildPipeSegment(project, uuid, node1, node2, pipeLayerId);
    }

    /**
     * Uses the currently selected project from SelectionManager and passes no UUID, so
     * buildPipeSegment may generate one.
     */
    @NonNull
    @Override
    public PipeSegment createPipeSegment(Node2 node1, Node2 node2, Integer pipeLayerId) {
        return createPipeSegmentInProject(SelectionManager.getInstance().getProjectId(), null, node1, node2, pipeLayerId);
    }

    /**
     * Builds an unsaved segment. A random UUID is generated only when none is passed and the new
     * segment reports none set. The length is computed from coordinates only when both end nodes
     * are present, and the layer is looked up only when its id is given.
     */
    @NonNull
    @Override
    public PipeSegment buildPipeSegment(@NonNull Project2 project, @Nullable String uuid,
                                        @Nullable Node2 node1, @Nullable Node2 node2, @Nullable Integer pipeLayerId) {
        PipeSegment pipe = new PipeSegment();
        pipe.setProject((Project) project);
        pipe.setNode1((PipeNode) node1);
        pipe.setNode2((PipeNode) node2);
        if (uuid == null && !pipe.isUuidSet()) {
            uuid = UUID.randomUUID().toString();
        }
        pipe.setUuid(uuid);
        if (node1 != null && node2 != null) {
            pipe.updatePipeLengthFromCoords();
        }
        if (pipeLayerId != null) {
            PipeLayer pipeLayer = SelectionManager.getDatabaseManager().getDb().getPipeLayerDao().queryForId(pipeLayerId);
            pipe.setPipeLayer(pipeLayer);
        }
        return pipe;
    }

}

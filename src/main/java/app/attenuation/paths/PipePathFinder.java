/*
 * Finds the lowest-attenuation pipe routes between the pipe nodes of two sensor deployments.
 * PathResult resolves both deployments to nodes, loads the segments inside a box around their
 * midpoint and starts one search per node. runSearches simplifies the graph while keeping the
 * deployment nodes, then runs the searches on a thread pool and waits for them. Each search grows
 * paths in attenuation bands and hands each path that reaches a start node to insertPath, which
 * keeps up to five per node pair in the shared, locked pathsByNodes. collectPaths then expands the
 * stored paths into ordered segment lists.
 */
package app.attenuation.paths;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.db.repo.Database;
import app.db.repo.dao.EntityDao;
import app.db.repo.dao.PipeDao;
import app.db.repo.dao.RangeDao;
import app.geo.model.BoundingBox2;
import app.geo.util.GeoUtils;
import app.operating.AreaRecord;
import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.pipe.PipeSegmentInfo;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.node.NodeDeployment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Utility class for finding paths in a pipe network model with the intent of computing the total
 * acoustic attenuation for those paths.
 * 
 * @param <T>
 *          the type of segments to traverse on paths found
 * 
 */
public class PipePathFinder<T extends PipeSegment2<?>> {
  private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(PipePathFinder.class);

  /**
   * Orders by ascending attenuation; insertPath keeps every stored list in this order so a binary
   * search finds the insertion point.
   */
  private static final Comparator<PartialPath> ATTENUATION_ORDER = new Comparator<PartialPath>() {
    @Override
    public int compare(PartialPath o1, PartialPath o2) {
      return Double.compare(o1.getAttenuationDb(), o2.getAttenuationDb());
    }
  };

  /**
   * Deployment IDs keyed by the pipe node they sit at; only the keys are read here, as nodes to
   * keep and nodes at which to record paths.
   */
  private final Map<Integer, Set<Integer>> neighbors;
  /**
   * Pipe nodes the searches start from; a path is recorded only when it ends at one of them.
   */
  private final Set<Integer> startNodeIds;

  /** Keeps track of paths found between node IDs: {fromNodeID: {toNodeID: [paths]}} */
  private final Map<Integer, Map<Integer, List<PartialPath>>> pathsByNodes = new HashMap<>();

  private final PathSettings settings;

  private PipePathFinder(PathSettings settings,
      Map<Integer, Set<Integer>> neighbors, Set<Integer> startNodeIds) {
    this.neighbors = neighbors;
    this.startNodeIds = startNodeIds;
    this.settings = settings;
  }

  /**
   * Creates the list on first use and registers the same list object under both from→to and
   * to→from, so paths found from either end land in one list. The lock on pathsByNodes makes this
   * create-and-register step atomic across search threads.
   */
  private List<PartialPath> getPathList(Integer fromNodeId, Integer toNodeId) {
    synchronized (pathsByNodes) {
      Map<Integer, List<PartialPath>> fromMap = pathsByNodes.get(fromNodeId);
      if (fromMap == null) {
        fromMap = new HashMap<>();
        pathsByNodes.put(fromNodeId, fromMap);
      }
      List<PartialPath> pathList = fromMap.get(toNodeId);
      if (pathList == null) {
        pathList = new ArrayList<>();
        fromMap.put(toNodeId, pathList);

        Map<Integer, List<PartialPath>> toMap = pathsByNodes.get(toNodeId);
        if (toMap == null) {
          toMap = new HashMap<>();
          pathsByNodes.put(toNodeId, toMap);
        }
        toMap.put(fromNodeId, pathList);
      }
      return pathList;
    }
  }

  @NonNull
  private List<List<T>> collectPaths(Node2 n1, Node2 n2) {
    if (n1 == null || n2 == null) {
      return Collections.emptyList();
    }
    Integer n1ID = n1.getId();
    Integer n2ID = n2.getId();
    synchronized (pathsByNodes) {
      final Map<Integer, List<PartialPath>> map1 = pathsByNodes.get(n1ID);
      if (map1 != null) {
        final List<PartialPath> pathList = map1.get(n2ID);
        if (pathList != null) {
          List<List<T>> paths = new ArrayList<>(pathList.size());
          for (PartialPath p : pathList) {
            paths.add(p.getSegments(n1ID, n2ID));
          }
          return paths;
        }
      }
    }
    return Collections.emptyList();
  }

  /**
   * Paths whose attenuation is at most the current threshold are extended first, and the rest wait
   * in pathsFar. When a round yields no close paths, the threshold rises by 0.5 dB and all waiting
   * far paths become the next batch. Example: with a 10 dB maximum the thresholds run 0.5, 1.0, …,
   * 10.0, and the search ends when 10.5 would be reached. A batch of more than 1000 paths also
   * ends the search.
   */
  private void searchPathsFrom(int startNodeId,
      @NonNull Map<Integer, List<PipeSegmentInfo>> segmentsByNode) {
    double attenuationThreshold = 0.5;

    List<PartialPath> pathsClose = new ArrayList<>(), pathsFar = new ArrayList<>();
    List<PartialPath> pathsToBeEvaluated;

    // The origin path has no segments, so its first extensions add no junction loss.
    PartialPath pathOrigin = new PartialPath(startNodeId);
    pathsToBeEvaluated = Arrays.asList(pathOrigin);
    while (true) {
      ITERPATHS: for (PartialPath path : pathsToBeEvaluated) {
        int nodeId = path.getEndNodeId();
        List<PipeSegmentInfo> nodeSegments = segmentsByNode.get(nodeId);
        if (nodeSegments == null) {
          log.warn("No segments available for nodeID=" + nodeId);
          continue ITERPATHS;
        }
        // A segment is skipped if it is the one just walked, if it would push the length past the
        // maximum, or if it leads back to a node already on the path, so paths never contain
        // cycles.
        for (PipeSegmentInfo s : nodeSegments) {
          if (path.getLastSegment() == s) {
            continue;
          }
          double cumulativeLength = path.getLength() + s.getPipeLength();
          if (cumulativeLength > settings.getMaxLength()) {
            continue;
          }

          final Integer oID = s.getOtherNodeId(nodeId);
          if (path.containsNode(oID)) {
            // Other end of segment was visited before
            continue;
          }

          PartialPath extendedGenPath = new PartialPath(path, s, settings, segmentsByNode);

          // Every extension, including one that reaches a start node, stays in play and may be
          // extended further.
          if (extendedGenPath.getAttenuationDb() > attenuationThreshold) {
            pathsFar.add(extendedGenPath);
          }
          else {
            pathsClose.add(extendedGenPath);
          }

          // Record paths reaching another start node within the attenuation limit
          if (neighbors.containsKey(oID)
              && extendedGenPath.getAttenuationDb() <= settings.getMaxAttenuationDb()
              && startNodeIds.contains(oID)) {
            insertPath(extendedGenPath);
          }
        }
      }

      if (pathsClose.isEmpty()) {
        attenuationThreshold += 0.5;
        if (attenuationThreshold > settings.getMaxAttenuationDb()) {
          break;
        }
        // Continue with the paths above the previous threshold
        pathsToBeEvaluated = pathsFar;
        pathsFar = new ArrayList<>();
      }
      else {
        pathsToBeEvaluated = pathsClose;
        pathsClose = new ArrayList<>();
      }

      if (pathsToBeEvaluated.size() > 1000) {
        log.warn("Maximum number of paths [{}] exceeded for start node ID [{}]",
            Integer.valueOf(1000), startNodeId);
        break;
      }
    }
  }

  /**
   * Keeps at most five paths per node pair, sorted by attenuation. A new path is rejected when a
   * neighbour at its insertion point already covers the same set of segments with no more
   * attenuation, which also catches the same route found from the other end. Example: with stored
   * [2, 4, 6, 8, 9] dB, a new 5 dB path goes in at index 2 and the list is cut back to [2, 4, 5,
   * 6, 8]; a new 10 dB path gets index 5 and is dropped.
   */
  private void insertPath(PartialPath newPath) {
    List<PartialPath> paths = getPathList(newPath.getStartNodeId(), newPath.getEndNodeId());
    // Size synchronization because 'pathList' is cached and might be
    // shared with another source
    synchronized (paths) {
      int size = paths.size();
      int index = Collections.binarySearch(paths, newPath, ATTENUATION_ORDER);
      if (index < 0) {
        // Convert to insertion point
        index = -index - 1;
      }

      // At this point index points to a spot where we could insert it
      if (index < size) {
        final PartialPath found = paths.get(index);
        if (found.isBetterOrEqual(newPath)) {
          // Equal or better path already known
          return;
        }
      }
      if (index > 0) {
        final PartialPath knownBetter = paths.get(index - 1);
        if (knownBetter.isBetterOrEqual(newPath)) {
          // Equal or better path already known below insertion point
          return;
        }
      }

      // An insertion point of five or more means the new path is worse than every kept one.
      if (index < 5) {
        paths.add(index, newPath);
      }
      while (paths.size() > 5) {
        paths.remove(5);
      }

    }
  }

  /**
   * Blocks until every search finishes. If the waiting thread is interrupted, it returns early and
   * the caller collects only the paths stored so far.
   */
  private void runSearches(Map<Integer, List<PipeSegment2<?>>> segmentsByNode) {
    // Deployment nodes are kept during simplification so that searches can start and end at them.
    final Map<Integer, List<PipeSegmentInfo>> combinedSegmentsByNode = PipeNetworks
        .simplifyNetwork(segmentsByNode, neighbors.keySet(), settings);

    final int processors = Runtime.getRuntime().availableProcessors();
    ExecutorService executor = Executors.newFixedThreadPool(processors);
    log.debug("started ExecutorService for with [{}] threads", processors);
    // One task per start node; the tasks share only pathsByNodes and the simplified map, which the
    // searches only read.
    for (final Integer startNodeId : startNodeIds) {
      executor.execute(() -> {
        log.trace("started command for node id [{}]", startNodeId);
        try {
          searchPathsFrom(startNodeId.intValue(), combinedSegmentsByNode);
        }
        finally {
          log.trace("completed command for node id [{}]", startNodeId);
        }
      });
    }
    executor.shutdown();
    log.debug("ExecutorService shutdown requested");
    try {
      while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
        log.debug("ExecutorService still awaiting termination");
      }
      log.debug("ExecutorService terminated");
    }
    catch (InterruptedException e) {
      log.info("awaitTermination was interrupted");
    }
  }

  /**
   * Groups the given deployments by the node they are located at.
   * 
   * @param db database used to look up the node of each deployment
   * @param nodeDeployments deployments to group
   * @return mapping of node IDs to the IDs of the deployments at that node
   */
  protected static Map<Integer, Set<Integer>> buildNeighborMap(Database<?, ?, ?> db,
      List<? extends NodeDeployment<?, ?>> nodeDeployments) {

    final PipeDao<?> pipeDao = db.getPipeDao();
    final Map<Integer, Set<Integer>> neighbors = new HashMap<>();
    // A null deployment throws NullPointerException; a deployment whose pipe node cannot be found
    // is skipped, and several deployments at one node share one set.
    for (final NodeDeployment<?, ?> deployment : nodeDeployments) {
      if (deployment == null) {
        throw null;
      }
      AreaRecord lp = pipeDao.refreshPipeNode(deployment);
      if (lp != null) {
        final Integer leafPipeId = lp.getId();
        Set<Integer> deploymentIDs = neighbors.get(leafPipeId);
        if (deploymentIDs == null) {
          deploymentIDs = new HashSet<>();
          neighbors.put(leafPipeId, deploymentIDs);
        }
        deploymentIDs.add(deployment.getId());
      }
    }
    return neighbors;
  }

  /**
   * A path under construction: the segments walked from the start node, the nodes visited, and
   * the summed length and attenuation (each segment's own plus the junction loss where the path
   * passes a branching node).
   */
  static class PartialPath {
    private final Integer startNodeId;
    private final Integer endNodeId;
    private final List<PipeSegmentInfo> segments;
    /**
     * Every node on the path, used to stop the path from revisiting a node.
     */
    private final Set<Integer> nodeIds;
    private final double length;
    private final double attenuationDb;

    /**
     * Starting path with zero length and attenuation, with the start node already counted as
     * visited.
     */
    PartialPath(int startNodeId) {
      this.startNodeId = startNodeId;
      this.endNodeId = startNodeId;
      this.segments = new ArrayList<>();
      this.nodeIds = new HashSet<>();
      this.nodeIds.add(startNodeId);
      this.length = 0.0d;
      this.attenuationDb = 0.0d;
    }

    /** The given path extended by the segment at its end node. */
    PartialPath(PartialPath path, PipeSegmentInfo segment, PathSettings settings,
        Map<Integer, List<PipeSegmentInfo>> segmentsByNode) {
      this.startNodeId = path.startNodeId;
      // The new end is the segment's far side from the old end, so the segment must touch the old
      // end node.
      this.endNodeId = segment.getOtherNodeId(path.endNodeId);
      this.segments = new ArrayList<>(path.segments);
      this.segments.add(segment);
      this.nodeIds = new HashSet<>(path.nodeIds);
      this.nodeIds.add(endNodeId);
      this.length = path.length + segment.getPipeLength();
      // Plain segments go through PathSettings so that a missing attenuation is computed; chains
      // use their precomputed total. A junction loss is added only from the second segment on, at
      // the node joining the old last segment to the new one.
      double attenuation = path.attenuationDb + (segment instanceof PipeSegment2
          ? settings.getSegmentAttenuation((PipeSegment2<?>) segment) : segment.getAttenuationDb());
      if (path.getLastSegment() != null) {
        attenuation += PipeNetworks.junctionAttenuation(path.getLastSegment(), segment, segmentsByNode, settings);
      }
      this.attenuationDb = attenuation;
    }

    Integer getStartNodeId() {
      return startNodeId;
    }

    Integer getEndNodeId() {
      return endNodeId;
    }

    PipeSegmentInfo getLastSegment() {
      return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    double getLength() {
      return length;
    }

    double getAttenuationDb() {
      return attenuationDb;
    }

    boolean containsNode(Integer nodeId) {
      return nodeIds.contains(nodeId);
    }

    /** Whether this path runs over the same segments as the other one, at no more attenuation. */
    boolean isBetterOrEqual(PartialPath other) {
      // Comparing segment sets ignores order and direction, so a path matches its own reverse.
      return attenuationDb <= other.attenuationDb
          && new HashSet<>(segments).equals(new HashSet<>(other.segments));
    }

    /**
     * The pipe segments of this path in order from one end node to the other; combined segments
     * are expanded into their parts.
     */
    @SuppressWarnings("unchecked")
    <S extends PipeSegment2<?>> List<S> getSegments(Integer fromNodeId, Integer toNodeId) {
      List<S> result = new ArrayList<>();
      // Tracks the node the walk has reached, so that a chain, stored from node1 to node2, is
      // reversed when entered from its node2 end.
      Integer nodeId = startNodeId;
      for (PipeSegmentInfo segment : segments) {
        if (segment instanceof CombinedPipeSegment) {
          List<PipeSegment2<?>> parts = new ArrayList<>(((CombinedPipeSegment) segment).getSegments());
          if (!nodeId.equals(segment.getNode1().getId())) {
            Collections.reverse(parts);
          }
          for (PipeSegment2<?> part : parts) {
            result.add((S) part);
          }
        }
        else {
          result.add((S) segment);
        }
        nodeId = segment.getOtherNodeId(nodeId);
      }
      // A path searched from the other end sits in the same list, so its result is reversed to
      // start at fromNodeId.
      if (!startNodeId.equals(fromNodeId)) {
        Collections.reverse(result);
      }
      return result;
    }
  }

  /**
   * Runs the whole search in its constructor; paths is empty when either deployment has no pipe
   * node.
   */
  public static class PathResult<PS extends PipeSegment2<?>> {

    @NonNull
    private List<List<PS>> paths;

    @Nullable
    private Map<Integer, List<PipeSegment2<?>>> segmentsByNode;

    @NonNull
    public List<List<PS>> getPaths() {
      return paths;
    }

    private <DT> PathResult(PathSettings settings, Database<?, DT, ?> db,
        Project2<?> project, @NonNull NodeDeployment<DT, ?> snd,
        @NonNull NodeDeployment<DT, ?> end) {
      PipeDao<DT> pipeDao = db.getPipeDao();
      final Node2 sn = pipeDao.refreshPipeNode(snd);
      final Node2 en = pipeDao.refreshPipeNode(end);
      if (sn == null || en == null) {
        paths = Collections.emptyList();
      }
      else {
        // The box is centred on the midpoint between the two nodes, with half the maximum path
        // length passed as its extent.
        BoundingBox2 region = GeoUtils.boundingBoxAround(
            GeoUtils.midpoint(sn.getCoord(), en.getCoord()),
            settings.getMaxLength() / 2.0d);

        // Stored in segmentsByNode, which stays null when either node is missing.
        segmentsByNode = PipeNetworks.mapSegmentsInRegion(db,
            project.getId(), region);

        final Map<Integer, Set<Integer>> neighbors = buildNeighborMap(db,
            Arrays.asList(snd, end));

        PipePathFinder<PS> finder = new PipePathFinder<>(settings, neighbors,
            new HashSet<>(Arrays.asList(sn.getId(), en.getId())));
        finder.runSearches(segmentsByNode);

        paths = finder.collectPaths(sn, en);
      }
    }

  }

  @NonNull
  public static <PS extends PipeSegment2<?>, DT> PathResult<PS> newPathResult(PathSettings settings, Database<?, DT, ?> db,
      Project2<?> project, @NonNull NodeDeployment<DT, ?> snd, @NonNull NodeDeployment<DT, ?> end) {
    return new PathResult<PS>(settings, db, project, snd, end);
  }

  /**
   * Loads both deployments through the series DAO and throws a NullPointerException naming the ID
   * when either is missing; the project comes from the range DAO.
   */
  @NonNull
  public static <PS extends PipeSegment2<?>, DT> PathResult<PS> createForNodes(PathSettings settings, Database<?, DT, ?> db,
      int projectID, int startDeploymentID, int endDeploymentID) {
    RangeDao<DT> rangeDao = db.getRangeDao();
    EntityDao n = db.getSeriesDao();
    NodeDeployment<DT, ?> arg1 = (NodeDeployment<DT, ?>) n.getDeployment(startDeploymentID);
    NodeDeployment<DT, ?> arg2 = (NodeDeployment<DT, ?>) n.getDeployment(endDeploymentID);
    if (arg1 == null) {
      throw new NullPointerException("No logger deployment found for id=" + startDeploymentID);
    }
    if (arg2 == null) {
      throw new NullPointerException("No logger deployment found for id=" + endDeploymentID);
    }
    Project2<?> project = rangeDao.getProject(projectID);

    return newPathResult(settings, db, project, arg1, arg2);

  }

}

/*
 * Merges two pipe pieces that meet at one node into a single chain whose outer nodes become its
 * two ends, so that pass-through nodes can be dropped from the network graph. Each piece is either
 * a plain PipeSegment2 or an earlier chain, and chains are flattened so the deque holds only plain
 * segments. The constructor orders the deque so its first segment touches getNode1 and its last
 * touches getNode2, then computes total length and attenuation once. getSegmentAtNodeId and the
 * path expansion in PipePathFinder rely on that order.
 */
package app.attenuation.paths;

import app.pipe.Node2;
import app.pipe.PipeSegment2;
import app.pipe.PipeSegmentInfo;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class CombinedPipeSegment implements PipeSegmentInfo {
  /**
   * Plain segments ordered from firstNode to secondNode; neighbouring entries share a node.
   */
  private final Deque<PipeSegment2<?>> segments = new ArrayDeque<>();

  private final Node2 firstNode, secondNode;

  /**
   * Cached IDs of the two outer nodes, compared with equals by getOtherNodeId and
   * getSegmentAtNodeId.
   */
  private final Integer firstNodeId, secondNodeId;

  private double pipeLength = 0.0d;

  private double attenuationDb = 0.0d;

  /**
   * The shared node is found by testing the four node pairings in turn, and each piece is appended
   * so the walk runs from the outer end to the shared node and then away from it. Example: s1 runs
   * 4→7 and s2 runs 7→9, so only the third test matches, both pieces go in as they are, and the
   * chain runs 4→9.
   */
  public CombinedPipeSegment(PipeSegmentInfo s1, PipeSegmentInfo s2, PathSettings settings,
      Map<Integer, ? extends List<? extends PipeSegmentInfo>> segmentsByNode) {
    final Node2 s1n1 = s1.getNode1();
    final Node2 s1n2 = s1.getNode2();
    final Node2 s2n1 = s2.getNode1();
    final Node2 s2n2 = s2.getNode2();
    final Node2 n1;
    final Node2 n2;

    final Integer s1n1ID = s1n1.getId();
    final Integer s1n2ID = s1n2.getId();
    final Integer s2n1ID = s2n1.getId();
    final Integer s2n2ID = s2n2.getId();
    if (s1n1ID.equals(s2n1ID)) {
      n1 = s1n2;
      n2 = s2n2;
      // 2, 1
      appendReversed(s1);
      // 1, 2
      appendInOrder(s2);
    }
    else if (s1n1ID.equals(s2n2ID)) {
      n1 = s1n2;
      n2 = s2n1;
      // 2, 1
      appendReversed(s1);
      // 2, 1
      appendReversed(s2);
    }
    else if (s1n2ID.equals(s2n1ID)) {
      n1 = s1n1;
      n2 = s2n2;
      // 1, 2
      appendInOrder(s1);
      // 1, 2
      appendInOrder(s2);
    }
    else if (s1n2ID.equals(s2n2ID)) {
      n1 = s1n1;
      n2 = s2n1;
      // 1, 2
      appendInOrder(s1);
      // 2, 1
      appendReversed(s2);
    }
    else {
      throw new IllegalArgumentException("Segments are not adjacent: " + s1 + ", " + s2);
    }

    this.firstNode = n1;
    this.secondNode = n2;
    this.firstNodeId = n1.getId();
    this.secondNodeId = n2.getId();

    // Each segment adds its own attenuation, and each joint between consecutive segments adds the
    // branch loss at their shared node, read from segmentsByNode.
    PipeSegment2<?> prevS = null;
    for (PipeSegment2<?> s : this.segments) {
      pipeLength += s.getPipeLength();
      if (prevS != null) {
        // Calculate for junction between `prevS` and `s` the acoustic attenuation of the path that
        // remains in `prevS` vs. goes off in other direction
        attenuationDb += PipeNetworks.junctionAttenuation(prevS, s, segmentsByNode, settings);
      }
      attenuationDb += settings.getSegmentAttenuation(s);

      prevS = s;
    }
  }

  private void addSegments(Iterator<PipeSegment2<?>> iterator) {
    while (iterator.hasNext()) {
      PipeSegment2<?> next = iterator.next();
      this.segments.add(next);
    }
  }

  /**
   * A chain's parts are copied in stored order; a plain segment is added as is.
   */
  private void appendInOrder(PipeSegmentInfo searchSegment) {
    if (searchSegment instanceof CombinedPipeSegment) {
      CombinedPipeSegment comboSegment = (CombinedPipeSegment) searchSegment;
      addSegments(comboSegment.segments.iterator());
    }
    else if (searchSegment instanceof PipeSegment2) {
      this.segments.add((PipeSegment2<?>) searchSegment);
    }
    else {
      throw new IllegalStateException(
          "Unsupported implementation of IAttenuationSegment: " + searchSegment);
    }
  }

  /**
   * A lone segment has no inner order, so only a chain's parts are walked back to front.
   */
  private void appendReversed(PipeSegmentInfo searchSegment) {
    if (searchSegment instanceof CombinedPipeSegment) {
      CombinedPipeSegment comboSegment = (CombinedPipeSegment) searchSegment;
      addSegments(comboSegment.segments.descendingIterator());
    }
    else if (searchSegment instanceof PipeSegment2) {
      this.segments.add((PipeSegment2<?>) searchSegment);
    }
    else {
      throw new IllegalStateException(
          "Unsupported implementation of IAttenuationSegment: " + searchSegment);
    }
  }

  /**
   * Returns the live deque, not a copy; PipePathFinder copies it before reversing.
   */
  public Deque<PipeSegment2<?>> getSegments() {
    return segments;
  }

  /**
   * Two chains are equal only with the same bit-exact length and attenuation and the same segments
   * in the same order; List.indexOf and remove in PipeNetworks.simplifyNetwork depend on this.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (CombinedPipeSegment.class != obj.getClass())
      return false;
    CombinedPipeSegment other = (CombinedPipeSegment) obj;
    if (Double.doubleToLongBits(attenuationDb) != Double.doubleToLongBits(other.attenuationDb))
      return false;
    if (Double.doubleToLongBits(pipeLength) != Double.doubleToLongBits(other.pipeLength))
      return false;
    if (segments == null) {
      if (other.segments != null)
        return false;
    }
    else if (!Arrays.equals(this.segments.toArray(), other.segments.toArray()))
      return false;
    return true;
  }

  @Override
  public double getAttenuationDb() {
    return this.attenuationDb;
  }

  @Override
  public Node2 getNode1() {
    return this.firstNode;
  }

  @Override
  public Node2 getNode2() {
    return this.secondNode;
  }

  @Override
  public Integer getOtherNodeId(Integer nodeId) {
    if (nodeId.equals(this.firstNodeId)) {
      return this.secondNodeId;
    }
    else if (nodeId.equals(this.secondNodeId)) {
      return this.firstNodeId;
    }
    else {
      throw new IllegalArgumentException("Node does not belong to this segment");
    }
  }

  @Override
  public double getPipeLength() {
    return this.pipeLength;
  }

  @Override
  public PipeSegment2<?> getSegmentAtNodeId(Integer nodeId) {
    if (nodeId.equals(this.firstNodeId)) {
      return this.segments.getFirst();
    }
    else if (nodeId.equals(this.secondNodeId)) {
      return this.segments.getLast();
    }
    else {
      throw new IllegalArgumentException("Expected either Node ID of [" + this.firstNodeId + ", "
          + this.secondNodeId + "], but got " + nodeId);
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(attenuationDb);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(pipeLength);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((segments == null) ? 0 : Arrays.hashCode(segments.toArray()));
    return result;
  }

  @Override
  public String toString() {
    return "PipeSegmentCombo [segments=" + segments + ", length=" + pipeLength
        + ", attenuationDb=" + attenuationDb + "]";
  }

}

/*
 * Builds and prunes the node-to-segments graph that path searches walk, and supplies the acoustic
 * loss where a path passes a branching node. mapSegmentsInRegion loads segments inside a bounding
 * box and groupByNodeId lists each one under every node it touches. simplifyNetwork then strips
 * nodes with no segment or one segment and merges pass-through nodes into CombinedPipeSegment
 * chains until nothing changes. junctionAttenuation is used both while merging and while extending
 * search paths.
 */
package app.attenuation.paths;

import androidx.annotation.NonNull;

import app.db.repo.Database;
import app.geo.model.BoundingBox2;
import app.pipe.PipeSegment2;
import app.pipe.PipeSegmentInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PipeNetworks {

	private static final Logger log = Logger
			.getLogger(PipeNetworks.class.getName());

	public static double junctionAttenuation(PipeSegmentInfo s1,
			PipeSegmentInfo s2,
			Map<Integer, ? extends List<? extends PipeSegmentInfo>> segmentsByNode,
			PathSettings settings) {
		// Assuming segments are connected to commonNode
		// Combined diameter of s1 and s2 as part of commonNode pipe system

		/*
		 * sum_area_in = 0.5 * (d_1^2 + d_2^2), sum_area_out = sum of d^2 of
		 * the other pipes at the common node
		 * 
		 * \delta L = -10 * log10( sum_area_in/(sum_area_in + sum_area_out) )
		 */
		final Integer commonNodeId = findSharedNodeId(s1, s2);
		// Only the plain segment touching the shared node matters, since diameters are read from
		// it.
		final PipeSegment2<?> seg1 = s1.getSegmentAtNodeId(commonNodeId);
		final PipeSegment2<?> seg2 = s2.getSegmentAtNodeId(commonNodeId);
		final List<? extends PipeSegmentInfo> commonSegments = segmentsByNode
				.get(commonNodeId);
		if (commonSegments.size() < 3) {
			// No branches at this node
			return 0.0d;
		}
		double sum_area_in = -1.0d;
		double sum_area_out = 0.0d;
		double sum_area_ignore = -1.0d;
		// Candidates are matched to seg1 and seg2 by identity, so the path pieces must be the very
		// objects stored in the node's list.
		for (PipeSegmentInfo candidate : commonSegments) {
			PipeSegment2<?> can2 = candidate.getSegmentAtNodeId(commonNodeId);

			double diameter = can2.getDiameterMm();
			// A diameter of zero counts as missing and is replaced by the default pipe diameter
			// from the settings.
			if (0.0d == diameter) {
				diameter = settings.getPipeType().getDiameterMm();
				log.fine("Encountered diameter 0 for pipe segment [" + can2
						+ "] - assuming default of [" + diameter + "].");
			}
			double area = Math.pow(diameter, 2);
			if (can2 == seg1) {
				sum_area_in = area;
			}
			else if (can2 == seg2) {
				sum_area_ignore = area;
			}
			else {
				sum_area_out += area;
			}
		}

		// Example: three 100 mm pipes at one node give in = (10000 + 10000) / 2 = 10000 and out =
		// 10000, so the loss is -10·log10(10000 / 20000) ≈ 3.01 dB.
		final double combinedIncoming = (sum_area_in + sum_area_ignore) / 2.0d;
		double attenuationDb = Math.log10(combinedIncoming
				/ (sum_area_out + combinedIncoming)) * -10;
		if (log.isLoggable(Level.FINER)) {
			log.finer("Calculated junction attenuation of [" + attenuationDb
					+ "] dB for pipe segments [" + seg1 + "], [" + seg2 + "]");
		}
		return attenuationDb;
	}

	/**
	 * Tests s1's first node against both of s2's nodes before it tests s1's second node, so when
	 * the pieces share both ends, s1's first node is returned.
	 */
	private static Integer findSharedNodeId(PipeSegmentInfo s1,
			PipeSegmentInfo s2) {
		Integer s1n1ID = s1.getNode1().getId();
		final Integer s2n1ID = s2.getNode1().getId();
		if (s1n1ID.equals(s2n1ID)) {
			return s1n1ID;
		}
		final Integer s2n2ID = s2.getNode2().getId();
		if (s1n1ID.equals(s2n2ID)) {
			return s1n1ID;
		}
		final Integer s1n2ID = s1.getNode2().getId();
		if (s1n2ID.equals(s2n1ID) || s1n2ID.equals(s2n2ID)) {
			return s1n2ID;
		}
		throw new IllegalArgumentException(
				"Segments have no common node: " + s1 + ", " + s2);
	}

	public static Map<Integer, List<PipeSegment2<?>>> mapSegmentsInRegion(
			Database<?, ?, ?> db, int projectId, @NonNull BoundingBox2 region) {
		Collection<? extends PipeSegment2<?>> lineIds = db.getPipeDao()
				.getPipeSegmentsInRect(projectId, region);
		final Map<Integer, List<PipeSegment2<?>>> segmentsByNode = groupByNodeId(
				lineIds);
		return segmentsByNode;
	}

	/**
	 * Each segment is listed under every node ID it reports, so a two-ended segment appears in two
	 * lists; a list is created when its node is first seen.
	 */
	public static <PS extends PipeSegment2<?>> Map<Integer, List<PS>> groupByNodeId(
			Collection<? extends PS> segments) {
		Map<Integer, List<PS>> nodeSegments = new HashMap<>();

		for (final PS segment : segments) {
			for (Integer nodeId : segment.getNodeIds()) {
				List<PS> list = nodeSegments.get(nodeId);
				if (list == null) {
					list = new ArrayList<>();
					nodeSegments.put(nodeId, list);
				}
				list.add(segment);
			}
		}
		return nodeSegments;
	}

	/**
	 * Works on copies of the node lists, so the caller's map and lists stay unchanged. It repeats
	 * full passes until a pass changes nothing, because removing a dead end can leave its
	 * neighbour with one or two segments, which the next pass then removes or merges. Nodes in
	 * keepNodeIds are never removed. Example: a node B joining only A–B and B–C is replaced by one
	 * A–C chain, listed at A and at C.
	 */
	@NonNull
	public static Map<Integer, List<PipeSegmentInfo>> simplifyNetwork(
			Map<Integer, List<PipeSegment2<?>>> segmentsByNode,
			Set<Integer> keepNodeIds, PathSettings settings) {
		log.finer("Original nodes: " + segmentsByNode.size());
		final Map<Integer, List<PipeSegmentInfo>> nodeSegments = new HashMap<>();
		for (Map.Entry<Integer, List<PipeSegment2<?>>> entry : segmentsByNode
				.entrySet()) {
			nodeSegments.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		boolean loop;
		long abandonedNodesRemoved = 0l;
		long deadEndsRemoved = 0l;
		long segmentsMerged = 0l;
		do {
			loop = false;

			// Iterates over a snapshot of the keys because the map is changed inside the loop.
			List<Integer> nodes = new ArrayList<>(nodeSegments.keySet());
			for (final Integer node : nodes) {
				if (node == null) {
					throw new NullPointerException("nodeId");
				}
				// Do not remove Nodes where our neighbors are
				if (keepNodeIds.contains(node)) {
					continue;
				}
				List<PipeSegmentInfo> segments = nodeSegments.get(node);
				switch (segments.size()) {
				case 0:
					nodeSegments.remove(node);
					loop = true;
					abandonedNodesRemoved++;
					break;
				case 1:
					// Dead-end do not hold value
					nodeSegments.remove(node);
					// The segment is also removed from its other end's list, which may turn that
					// node into a dead end on the next pass.
					PipeSegmentInfo singleton = segments.get(0);
					Integer otherNodeId = singleton.getOtherNodeId(node);
					List<PipeSegmentInfo> otherSide = nodeSegments.get(otherNodeId);
					otherSide.remove(singleton);
					loop = true;
					deadEndsRemoved++;
					break;
				case 2:
					// Attempt to merge
					PipeSegmentInfo s1 = segments.get(0);
					PipeSegmentInfo s2 = segments.get(1);

					PipeSegmentInfo combined;

					// Replace these segments at their respective other
					// sides
					Integer n1 = s1.getOtherNodeId(node);
					Integer n2 = s2.getOtherNodeId(node);
					List<PipeSegmentInfo> l1 = nodeSegments.get(n1);
					List<PipeSegmentInfo> l2 = nodeSegments.get(n2);

					nodeSegments.remove(node);
					// Merging here would give a chain with identical ends, so both segments are
					// dropped from that node instead.
					if (n1.equals(n2)) {
						// Both segments form a loop back to the same node
						l1.remove(s1);
						l1.remove(s2);
					}
					else {
						// The chain replaces each original in place at the outer nodes, so those
						// nodes keep their segment count. The unmerged segmentsByNode is passed so
						// that junction losses inside the chain see the real branches.
						combined = new CombinedPipeSegment(s1, s2, settings, segmentsByNode);
						l1.set(l1.indexOf(s1), combined);
						l2.set(l2.indexOf(s2), combined);
					}

					loop = true;
					// Dropped loops are counted here as well as merges.
					segmentsMerged++;
					break;
				default:
					break;
				}
			}
		}
		while (loop);
		log.finer("Abandoned nodes removed: " + abandonedNodesRemoved);
		log.finer("Dead end nodes removed: " + deadEndsRemoved);
		log.finer("Segments merged: " + segmentsMerged);
		log.finer("Nodes remaining: " + nodeSegments.size());
		return new HashMap<>(nodeSegments);
	}
}

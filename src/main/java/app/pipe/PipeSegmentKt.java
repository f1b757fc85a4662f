/*
 * Provides static helpers that take a pipe segment as their first argument and work only through
 * its interface methods. They cover finding the node at the other end, recomputing the stored
 * length from node coordinates, deriving attenuation from velocity and length, converting the
 * diameter between unit systems, swapping an end node and copying pipe properties. Order matters:
 * attenuation reads the stored pipe length. After a node moves or is replaced, updatePipeLength
 * must run before getAttenuation, or the result reflects the old geometry.
 */
package app.pipe;

import androidx.annotation.NonNull;

import app.units.UnitSystem;
import app.geo.model.GeoCoord;
import app.geo.util.GeoUtils;

import java.util.Arrays;
import java.util.List;

public final class PipeSegmentKt {
    /**
     * This is the attenuation factor per unit of pipe length at a sound velocity of 400 m/s.
     */
    private static final double DEFAULT_ATTENUATION_AT_400 = 0.25;

    public static final void markModified(PipeSegment2 segment, String modifiedBy, Object date) {
        segment.setModified(date);
        segment.setModifiedBy(modifiedBy);
    }

    @NonNull
    public static final List getNodeIds(PipeSegment2 segment) {
        // Lists node1's id first, then node2's; the list has a fixed size and may hold null ids.
        return Arrays.asList(new Integer[]{segment.getNode1().getId(), segment.getNode2().getId()});
    }

    @NonNull
    public static final List getNodes(PipeSegment2  segment) {
        return Arrays.asList(new Node2[]{segment.getNode1(), segment.getNode2()});
    }

    /**
     * A node without an id is matched by reference identity against the two end nodes. A node with
     * an id is handed to the segment's own getOtherNode lookup.
     */
    public static final Node2 getOtherNode(PipeSegment2 segment, Node2 node) {
        Integer nodeId = node.getId();
        if (nodeId == null) {
            Node2 node1 = segment.getNode1();
            Node2 node2 = segment.getNode2();

            if (node == node1) {
                return node2;
            }

            if (node == node2) {
                return node1;
            }

            throw new IllegalArgumentException("Node does not belong to this segment. coord=" + node.getCoord() + " coord1=" + node1.getCoord() + " coord2=" + node2.getCoord());
        } else {
            return segment.getOtherNode(nodeId);
        }
    }

    /**
     * Compares ids with equals, so a null nodeId throws NullPointerException. If both nodes carry
     * the same id, node2 is returned.
     */
    public static final Node2 getOtherNodeFor(PipeSegment2  segment, Integer nodeId) {
        Node2 node1 = segment.getNode1();
        Node2 node2 = segment.getNode2();
        if (nodeId.equals(node1.getId())) {
            return node2;
        } else if (nodeId.equals(node2.getId())) {
            return node1;
        } else {
            throw new IllegalArgumentException("Node does not belong to this segment");
        }
    }

    public static final Integer getOtherNodeId(PipeSegment2 segment, Integer nodeId) {
        // Throws NullPointerException if the segment's getOtherNode returns null.
        return segment.getOtherNode(nodeId).getId();
    }

    public static final double computeAttenuation(double soundVelocity, double pipeLength) {
        // Falls linearly from 0.25 at 400 m/s to 0.1 at 1300 m/s.
        double mu = DEFAULT_ATTENUATION_AT_400 - (soundVelocity - 400.0) / 900.0 * 0.15;
        // At 1300 m/s over 100 units of length, mu is 0.1 and the result is 10. The slope is not
        // clamped, so mu reaches 0 at 1900 m/s and a NaN velocity gives NaN.
        return mu * pipeLength;
    }

    public static final void updatePipeLength(PipeSegment2 segment) {
        Node2 node1 = segment.getNode1();
        Node2 node2 = segment.getNode2();
        // Overwrites the stored length; this must run after either node's coordinate changes,
        // because getAttenuation only reads the stored value.
        double length = GeoUtils.distance(node1.getCoord(), node2.getCoord());
        segment.setPipeLength(length);
    }

    public static final double getAttenuation(PipeSegment2 segment) {
        return computeAttenuation(segment.getSoundVelocity(), segment.getPipeLength());
    }

    public static final double getDiameterInSystem(PipeSegment2 segment, UnitSystem unitSystem) {
        double result;

        // A null unitSystem throws NullPointerException at this switch.
        switch (unitSystem) {
            case METRIC:
                result = segment.getDiameterMm();
                break;
            case IMPERIAL:
                PipeDiameter diameter = segment.getDiameter();
                if (diameter == PipeDiameter.DIAM_CUSTOM) {
                    // Converts millimetres to inches by 1/25.4, so 60 mm gives about 2.362.
                    result = segment.getDiameterMm() * 0.03937007874015748;
                } else {
                    // Uses the nominal table value, so 38 mm gives 1.5 rather than the exact
                    // 1.496.
                    result = ((diameter).getDiameterInches());
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported measurement system: " + unitSystem.name());
        }

        return result;
    }

    @NonNull
    public static final String formatDiameter(PipeSegment2 segment, UnitSystem unitSystem) {
        // Goes through the segment's own getDiameterForMeasurementSystem. The number prints in
        // Java's double form, so 2 appears as 2.0 before the space and the abbreviation.
        return segment.getDiameterForMeasurementSystem(unitSystem) + " " + unitSystem.getAbbreviation();
    }

    public static final PipeSegment2 checkNodeId(PipeSegment2 segment, Integer nodeId) {


        // Passes if nodeId equals either end's id and throws otherwise; returning the segment lets
        // callers chain the check. A null nodeId throws NullPointerException.
        if (!nodeId.equals(segment.getNode1().getId()) && !nodeId.equals(segment.getNode2().getId()))
            throw new IllegalArgumentException("Expected either Node ID of [" + segment.getNode1().getId() + ", " + segment.getNode2().getId() + "], but got " + nodeId);
        return segment;
    }

    public static final void replaceNode(PipeSegment2 segment, Node2 oldNode, Node2 newNode) {
        Integer oldNodeId = oldNode.getId();
        // Node1 is checked first, so when both ends share an id only node1 is replaced. The stored
        // pipe length is not updated here.
        if (oldNodeId.equals(segment.getNode1().getId())) {
            segment.setNode1(newNode);
        } else {
            if (!oldNodeId.equals(segment.getNode2().getId())) {
                throw new IllegalArgumentException("oldNode does not belong to this segment");
            }

            segment.setNode2(newNode);
        }

    }

    /**
     * Copies material, the diameter in millimetres, sound velocity and line styling. Nodes, pipe
     * length and audit fields stay as they were in the target. The diameter goes across only
     * through setDiameterMm.
     */
    public static final void copyProperties(PipeSegment2 segment, PipeSegment2 newPipePort) {
        newPipePort.setMaterial(segment.getMaterial());
        newPipePort.setDiameterMm(segment.getDiameterMm());
        newPipePort.setSoundVelocity(segment.getSoundVelocity());
        newPipePort.setLineColor(segment.getLineColor());
        newPipePort.setLineOpacity(segment.getLineOpacity());
        newPipePort.setLineWidth(segment.getLineWidth());
    }

    public static final GeoCoord getOppositeCoord(PipeSegment2 segment, GeoCoord coord) {
        Node2 node1 = segment.getNode1();
        Node2 node2 = segment.getNode2();
        GeoCoord coord1 = node1.getCoord();
        GeoCoord coord2 = node2.getCoord();
        // Uses equals on the coordinates. If both nodes share the given coordinate, coord2 is
        // returned.
        if (coord.equals(coord1)) {

            return coord2;
        } else if (coord.equals(coord2)) {

            return coord1;
        } else {
            throw new IllegalArgumentException("Expected coord to be of either node of this segment, but is of neither: " + coord);
        }
    }
}

/*
 * Exposes the read side of a pipe segment: its two end nodes, lookups by node id, attenuation and
 * length.
 */
package app.pipe;

import androidx.annotation.NonNull;

public interface PipeSegmentInfo {
    Node2 getNode1();

    Node2 getNode2();

    Integer getOtherNodeId(@NonNull Integer nodeId);

    PipeSegment2<?> getSegmentAtNodeId(Integer nodeId);

    double getAttenuationDb();

    double getPipeLength();
}

package app.pipe;

import androidx.annotation.NonNull;

import app.units.UnitSystem;
import app.operating.AreaRecord;
import app.operating.Auditable;

import java.util.List;

/**
 * A pipe segment joining two nodes, with audit fields typed by DT.
 */
public interface PipeSegment2<DT> extends Auditable<DT>, AreaRecord, PipeSegmentInfo {

    /**
     * Setting a node leaves the pipe length stale until updatePipeLength runs.
     */
    void setNode1(Node2 node);

    void setNode2(Node2 node);

    /** Calculated property that needs manual updating when either of this segment's nodes change coordinate */
    void setPipeLength(double pipeLength);

    @NonNull
    List<Integer> getNodeIds();

    Node2 getOtherNode(@NonNull Integer nodeId);

    @Override
    double getAttenuationDb();

    void setMaterial(PipeMaterial material);

    PipeMaterial getMaterial();

    void setDiameterMm(double dimMm);

    double getDiameterMm();

    /** Diameter of this pipe segment in the given measurement system. */
    double getDiameterForMeasurementSystem(UnitSystem unitSystem);

    /**
     * DIAM_CUSTOM means the real size is only in getDiameterMm, which imperial conversion then
     * reads.
     */
    PipeDiameter getDiameter();

    void setDiameter(PipeDiameter diameter);

    void setSoundVelocity(double soundVelocity);

    /** Velocity of the sound in this pipe segment, in m/s. */
    double getSoundVelocity();

    void setLineWidth(double lineWidth);

    double getLineWidth();

    @NonNull
    String getLineColor();

    void setLineColor(@NonNull String lineColor);

    double getLineOpacity();

    /** Value between 0 and 1 */
    void setLineOpacity(double lineOpacity);
}

/*
 * Base for pipe segments that adds UUID-based identity and sound velocity calculation from
 * material and diameter; the graph and unit helpers delegate to PipeSegmentKt functions, passing
 * this segment. The calcSoundVelocity overloads funnel into one three-argument method. A standard
 * diameter reads the material's table value, a custom diameter interpolates across the standard
 * diameters, and material OTHER yields NaN.
 */
package app.segment;

import androidx.annotation.NonNull;

import app.geometry.LinearInterpolator;
import app.units.UnitSystem;
import app.pipe.Node2;
import app.pipe.PipeDiameter;
import app.pipe.PipeMaterial;
import app.pipe.PipeSegment2;
import app.pipe.PipeSegmentKt;

import java.util.List;

public abstract class AbstractSegment<DT> implements PipeSegment2<DT> {

    @Override
    public boolean equals(Object o) {
        // Two segments are equal when their UUIDs match. Without a UUID, equality and hashCode
        // both fall back to object identity, which keeps the two consistent.
        if (!(o instanceof AbstractSegment)) return false;
        String thisUuid = getUuid();
        if (thisUuid == null) return super.equals(o);
        return thisUuid.equals(((AbstractSegment)o).getUuid());
    }

    @Override
    public int hashCode() {
        String thisUuid = getUuid();
        if (thisUuid == null) return super.hashCode();
        return thisUuid.hashCode();
    }

    public double calcSoundVelocity() {
        return calcSoundVelocity(getMaterial(), getDiameter(), getDiameterMm());
    }

    /**
     * Unlike the no-argument form, this derives the diameter class from getDiameterMm through
     * PipeDiameter.fromDiameterMm, and it returns the fallback for material OTHER or a zero
     * diameter.
     */
    public Double calcSoundVelocity(Double fallback) {
        return AbstractSegment.calcSoundVelocity(getMaterial(), getDiameterMm(), fallback);
    }

    public static Double calcSoundVelocity(PipeMaterial material, Double diamMm, Double fallback) {
        if (material == PipeMaterial.OTHER || diamMm == 0)
            return fallback;
        return calcSoundVelocity(material, diamMm);
    }

    public static Double calcSoundVelocity(PipeMaterial material, Double diamMm) {
        return calcSoundVelocity(material, PipeDiameter.fromDiameterMm(diamMm), diamMm);
    }

    public static double calcSoundVelocity(PipeMaterial material, PipeDiameter diam, double diamMm) {
        if (material == PipeMaterial.OTHER)
            return Double.NaN;
        // Builds a table of diameter in millimetres against this material's velocity for every
        // PipeDiameter constant except the last, then interpolates linearly at diamMm.
        if (diam == PipeDiameter.DIAM_CUSTOM) {
            // Linear interpolation
            PipeDiameter entries[] = PipeDiameter.values();
            double diamArray[][] = new double[entries.length - 1][2];
            for (int i = 0; i < diamArray.length; i++) {
                diamArray[i][0] = entries[i].getDiameterMm();
                diamArray[i][1] = material.getSoundVelocity(entries[i]);
            }

            LinearInterpolator interpolator = new LinearInterpolator(diamArray);
            return interpolator.interpolate(diamMm);
        }
        return material.getSoundVelocity(diam);
    }

    @Override
    public PipeSegment2<DT> getSegmentAtNodeId(Integer nodeId) {
        return PipeSegmentKt.checkNodeId(this, nodeId);
    }

    @Override
    public double getAttenuationDb() {
        return PipeSegmentKt.getAttenuation(this);
    }

    @Override
    public double getDiameterForMeasurementSystem(UnitSystem unit) {
        return PipeSegmentKt.getDiameterInSystem(this, unit);
    }

    @Override
    @NonNull
    public List<Integer> getNodeIds() {
        return PipeSegmentKt.getNodeIds(this);
    }

    @Override
    public Integer getOtherNodeId(Integer thisNodeId) {
        return PipeSegmentKt.getOtherNodeId(this, thisNodeId);
    }

    @Override
    public Node2 getOtherNode(@NonNull Integer thisNodeId) {
        return PipeSegmentKt.getOtherNodeFor(this, thisNodeId);
    }
}

/*
 * Turns stored preference strings into pipe parameters, falling back to fixed defaults, and
 * assembles them into a measurement segment. Each getter reads through PrefsUtil.readPref, which
 * yields an empty string when the key is unset or the context is null, so that case lands on the
 * default. buildMeasurement calls the getters and, when no sound velocity is stored, derives one
 * from the chosen material and diameter.
 */
package app.pipe.config;

import android.content.Context;

import app.pipe.PipeDiameter;
import app.pipe.PipeMaterial;
import app.pipe.PipeSegment2;
import app.segment.AbstractSegment;
import app.selection.SelectionManager;

import java.util.Date;

public class PipeSettings {

    /**
     * The stored value is an enum ordinal. A number with no matching constant also yields
     * DIAM_100, while non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    public static PipeDiameter getPipeDiameter(Context context) {
        String diameterStr = PrefsUtil.readPref(context, PrefsUtil.PIPE_DIAMETER);
        if (diameterStr != null && !diameterStr.isEmpty()) {
            int diameterVal = Integer.parseInt(diameterStr);
            for (PipeDiameter diam : PipeDiameter.values()) {
                if (diameterVal == diam.ordinal()) {
                    return diam;
                }
            }
        }
        return PipeDiameter.DIAM_100;
    }

    public static Double getCorrelationDistance(Context context) {
        String corrStr = PrefsUtil.readPref(context, PrefsUtil.CORRELATION_DISTANCE);
        if (corrStr != null && !corrStr.isEmpty()) {
            return Double.valueOf(corrStr);
        }
        return 600d;
    }

    /**
     * Uses the same ordinal lookup as the diameter getter and defaults to DUCTILE_IRON.
     */
    public static PipeMaterial getPipeMaterial(Context context) {
        String materialStr = PrefsUtil.readPref(context, PrefsUtil.PIPE_MATERIAL);
        if (materialStr != null && !materialStr.isEmpty()) {
            int diameterVal = Integer.parseInt(materialStr);
            for (PipeMaterial diam : PipeMaterial.values()) {
                if (diameterVal == diam.ordinal()) {
                    return diam;
                }
            }
        }
        return PipeMaterial.DUCTILE_IRON;
    }

    public static PipeSegment2<Date> buildMeasurement(Context ctx) {
        // The segment comes from the shared selection's bucket stats with all three arguments
        // null; only the fields set below are filled here.
        PipeSegment2<Date> measurement = SelectionManager.getInstance().getBucketStats().createPipeSegment(null, null, null);
        measurement.setPipeLength(getCorrelationDistance(ctx));
        PipeDiameter diameter = getPipeDiameter(ctx);
        measurement.setDiameter(diameter);
        PipeMaterial material = getPipeMaterial(ctx);
        measurement.setMaterial(material);
        Double soundVel = getSoundVelocity(ctx);
        measurement.setSoundVelocity(soundVel == null ? AbstractSegment.calcSoundVelocity(material, Double.valueOf(diameter.getDiameterMm())) : soundVel);
        return measurement;
    }

    /**
     * Returns null rather than a default so that buildMeasurement can tell an unset velocity from
     * a stored one.
     */
    public static Double getSoundVelocity(Context context) {
        String coeffStr = PrefsUtil.readPref(context, PrefsUtil.SOUND_VELOCITY);
        if (coeffStr != null && !coeffStr.isEmpty()) {
            return Double.valueOf(coeffStr);
        }
        return null;
    }

    public static Double getMaxPathAttenuation(Context context) {
        String maxPathAttenuation = PrefsUtil.readPref(context, PrefsUtil.MAX_PATH_ATTENUATION);
        if (maxPathAttenuation == null || maxPathAttenuation.isEmpty()) {
            return 110d;
        }
        return Double.valueOf(maxPathAttenuation);
    }
}

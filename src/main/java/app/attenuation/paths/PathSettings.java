/*
 * Holds the search limits for path finding and the fallbacks used when pipe data is missing: a
 * default sound velocity for attenuation and a default diameter (pipeType) for junction losses.
 */
package app.attenuation.paths;

import app.pipe.PipeDiameter;
import app.pipe.PipeMaterial;
import app.pipe.PipeSegment2;
import app.pipe.PipeSegmentKt;

public final class PathSettings {

	static {
		PipeMaterial.DUCTILE_IRON.getSoundVelocity(PipeDiameter.DIAM_100);
		PipeDiameter defaultDiameter = PipeDiameter.DIAM_100;
	}

	public final double getMaxAttenuationDb() {
		return this.maxAttenuationDb;
	}

	public double getMaxLength() {
		return this.maxLength;
	}

	public PipeDiameter getPipeType() {
		return this.pipeType;
	}

	public double getDefaultSoundVelocity() {
		return defaultSoundVelocity;
	}

	public PathSettings(double maxLength, double maxAttenuationDb,
			double defaultSoundVelocity, PipeDiameter pipeType) {
		this.maxLength = maxLength;
		this.maxAttenuationDb = maxAttenuationDb;
		this.defaultSoundVelocity = defaultSoundVelocity;
		this.pipeType = pipeType;
	}

	/**
	 * Prefers the segment's stored attenuation and computes one from sound velocity and length
	 * only when it is NaN. A NaN or zero velocity is replaced by the default before the
	 * computation.
	 */
	double getSegmentAttenuation(PipeSegment2<?> s) {
		double attenuation = s.getAttenuationDb();
		if (Double.isNaN(attenuation)) {
			double sp = s.getSoundVelocity();
			double length = s.getPipeLength();
			if (Double.isNaN(sp) || 0.0d == sp) {
				sp = this.getDefaultSoundVelocity();
			}
			attenuation = PipeSegmentKt.computeAttenuation(sp, length);
		}
		return attenuation;
	}

	private final double maxLength;

	private final double maxAttenuationDb;

	private final double defaultSoundVelocity;

	private final PipeDiameter pipeType;

}

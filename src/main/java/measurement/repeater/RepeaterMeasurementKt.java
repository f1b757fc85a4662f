/*
 * Both static accessors return null for any RepeaterDeployment2, including null, without reading
 * it.
 */
package measurement.repeater;

public final class RepeaterMeasurementKt {
	static public Object getRepeaterAlpha(final RepeaterDeployment2 self) {
		return null;
	}

	static public Object getRepeaterBeta(final RepeaterDeployment2 self) {
		return null;
	}
}

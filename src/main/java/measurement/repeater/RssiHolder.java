package measurement.repeater;

import androidx.annotation.Nullable;


/**
 * Contract for objects that have rssi value
 * @param <DT> datetime
 */
public interface RssiHolder<DT> extends app.sensor.deployment.device.Measurement2<DT> {
	/**
	 * Null is allowed in both the getter and the setter.
	 */
	@Nullable
	Integer getRssi();

	void setRssi(@Nullable Integer rssi);
}

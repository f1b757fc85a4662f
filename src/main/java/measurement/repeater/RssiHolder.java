package measurement.repeater;

import androidx.annotation.Nullable;

import app.sensor.core.domain.entity.deployment.DateTimestamped2;

/**
 * Contract for objects that have rssi value
 * @param <DT> datetime
 */
public interface RssiHolder<DT> extends DateTimestamped2<DT> {
	/**
	 * Null is allowed in both the getter and the setter.
	 */
	@Nullable
	Integer getRssi();

	void setRssi(@Nullable Integer rssi);
}

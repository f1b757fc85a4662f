/*
 * Static helpers that take a signal Measurement2 as their first argument. Only decodeHistogram
 * reads it, turning the raw histogram bytes into an int array through BinaryCodec.
 * setNbiotLoggerMeasurement always throws UnsupportedOperationException. Every other setter here
 * returns without touching the measurement, and both getters return null. None of these calls
 * reach the interface's own members of the same name, so a caller that wants the measurement
 * changed or read must call those members directly.
 */
package measurement.signal;

import androidx.annotation.Nullable;

import app.sensor.deployment.device.logger.LoggerDeployment2;
import measurement.repeater.RepeaterDeployment2;
import app.sound2.DeviceType;
import util.codec.BinaryCodec;

public final class HistogramMeasurementKt {
	/**
	 * Return the {@link Measurement2#getHistogramData()} decoded by
	 * {@link BinaryCodec#toUnsignedShorts(byte[])}.
	 * @return the histogram
	 */
	public static int[] decodeHistogram(final Measurement2 self) {
		// The histogram is decoded again from getHistogramData on every call; nothing is cached
		// here.
		return BinaryCodec.toUnsignedShorts(self.getHistogramData());
	}

	public static void setVersionNo(final Measurement2 self, final Integer versionNo) {
	}

	public static void setUserName(final Measurement2 self, final String userName) {
	}

	public static void setTransferUnitNo(final Measurement2 self, final Integer transferUnitNo) {
	}

	public static void setTransferUnitType(final Measurement2 self, final DeviceType transferUnitType) {
	}

	public static void setLat(final Measurement2 self, final double lat) {
	}

	public static void setLon(final Measurement2 self, final double lon) {
	}

	public static void setRepeaterDeployment(final Measurement2 self, final RepeaterDeployment2 repeaterDeployment) {
	}

	public static void setTransferTime(final Measurement2 self, final Object transferTime) {
	}

	public static void setNbiotLoggerMeasurement(final Measurement2 self, final MeasurementFields nbiotLoggerMeasurement) {
		// Any call fails, null arguments included, so NB-IoT fields cannot be stored through this
		// helper.
		throw new UnsupportedOperationException();
	}

	public static void setAlphaDeployment(final Measurement2 self, final LoggerDeployment2 alphaDeployment) {
	}

	/**
	 * Returns null rather than the measurement's own getRssi value.
	 */
	public static @Nullable Integer getRssi(final Measurement2 self) {
		return null;
	}

	public static @Nullable MeasurementFields getNbiotLoggerMeasurement(final Measurement2 self) {
		return null;
	}
}

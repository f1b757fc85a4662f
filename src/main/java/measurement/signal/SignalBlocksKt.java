/*
 * Static helpers that make a SignalMeasurement's blocks safe to iterate and flatten them into one
 * double array.
 */
package measurement.signal;

import androidx.annotation.NonNull;

public final class SignalBlocksKt {
	@NonNull
	public static SignalBlock[] getSignalBlocksOrEmpty(final SignalMeasurement self) {
		final SignalBlock[] signalBlocks = self.getSignalBlocks();
		// Replaces a null block array with a new empty one, so callers can loop without a null
		// check.
		return signalBlocks != null ? signalBlocks : new SignalBlock[0];
	}

	public static double[] getSignalValues(final SignalMeasurement self) {
		// The array is sized by getNumSignalValues, which must equal the summed getSignalData
		// lengths. For example, blocks of 3 and 2 values need a count of 5; a larger count leaves
		// trailing zeros, and a smaller one throws ArrayIndexOutOfBoundsException.
		final double[] signalValues = new double[self.getNumSignalValues()];
		int k = 0;
		for (SignalBlock signalBlock : self.getSignalBlocksNonNull()) {
			for (final int i : signalBlock.getSignalData()) {
				signalValues[k] = i;
				k ++;
			}
		}
		return signalValues;
	}
}

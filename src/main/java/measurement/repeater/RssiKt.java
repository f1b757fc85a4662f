/*
 * Gives a static RSSI accessor that returns null without reading its argument.
 */
package measurement.repeater;

import androidx.annotation.Nullable;

public final class RssiKt {
	static public @Nullable Integer getRssiValue(final RssiHolder self) {
		return null;
	}
}

/*
 * Callback receiving new data, its index and a Status from the nested enum.
 */
package app.pelriro;

import androidx.annotation.NonNull;

public interface StatusListener<DA> {
	void onStatus(DA newData, int idx, @NonNull Status status);

	enum Status {
		NOT_PRESENT,
		INSUFFICIENT_DATA,
		FIRMWARE_TOO_OLD,
	}
}

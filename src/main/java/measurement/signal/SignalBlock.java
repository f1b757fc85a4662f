/*
 * Describes one block of a sound signal: raw bytes in an AudioEncoding, a start time that is never
 * null, a delay, and the decoded int values with their count.
 */
package measurement.signal;

import androidx.annotation.NonNull;

import app.sound2.AudioEncoding;

public interface SignalBlock<DT> {
	@NonNull DT getMeasStartTime();

	AudioEncoding getSoundSignalType();

	byte[] getData();

	int getMeasDelay();

	int getNumSignalValues();

	@NonNull int[] getSignalData();

	void setData(byte[] values);

	void setMeasStartTime(@NonNull DT date);

	void setMeasDelay(int i);
}

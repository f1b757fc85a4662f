/*
 * Describes a recorded sound signal that extends AreaRecord and attaches to a signal Measurement2.
 * It carries the encoding, sampling rate, purpose, minimum amplitude level, and the prepare and
 * read times together with their clock-sync times and time differences. The signal itself is held
 * as an array of SignalBlocks. SignalBlocksKt builds a flat value array by sizing it with
 * getNumSignalValues and filling it from getSignalBlocksNonNull, so those two must agree.
 */
package measurement.signal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.operating.AreaRecord;
import app.sound2.AudioEncoding;
import app.sound2.SoundPurpose;

/**
 * @param <DT> datetime
 */
public interface SignalMeasurement<DT> extends AreaRecord {

	/**
	 * The wildcard lets a measurement with any TI be attached, as long as its DT matches this
	 * signal's.
	 */
	void setMeasurement(@NonNull Measurement2<DT, ?> m);

	@NonNull DT getMeasStartTime();

	AudioEncoding getSoundSignalType();

	double getSamplingRate();

	SoundPurpose getSoundSignalPurpose();

	DT getPrepareClockSyncTime();

	DT getReadClockSyncTime();

	@NonNull DT getPrepareTime();

	Integer getPrepareTimeDiff();

	double getMinAmpLvl();

	@NonNull DT getReadTime();

	Integer getReadTimeDiff();

	int getNumSignalValues();

	/**
	 * May be null; getSignalBlocksNonNull or SignalBlocksKt.getSignalBlocksOrEmpty give an array
	 * that is never null.
	 */
	@Nullable
	SignalBlock<DT>[] getSignalBlocks();

	@NonNull
	SignalBlock<DT>[] getSignalBlocksNonNull();

	void setSoundSignalType(AudioEncoding soundSignalType);

	void clearSignalBlocks();

	/**
	 * @see #getMeasStartTime()
	 */
	void setMeasStartTime(@NonNull DT date);

	void setMeasDuration(int i);

	void setPrepareTimeDiff(Integer i);

	void setReadTimeDiff(Integer i);

	void setMinAmpLvl(double l);

	/**
	 * @see #getPrepareTime()
	 */
	void setPrepareTime(@NonNull DT date);

	/**
	 * @see #getReadTime()
	 */
	void setReadTime(@NonNull DT date);

	void setPrepareClockSyncTime(DT date);

	void setReadClockSyncTime(DT date);


	void setSamplingRate(double d);

	void setSoundSignalPurpose(SoundPurpose p);
}

/*
 * Stores one numbered block of a sound signal's samples as a byte array, linked to a SoundSignal
 * and deleted along with it. The audio encoding is not stored on the block but read from the
 * parent signal, so soundSignal must be set before the encoding is read or samples are written.
 * setSignalDataPcm16Bit encodes integer samples into the bytes. Decoding the sample count and
 * sample array is left to SoundSignalDecoderKt, while getShifts reads the same bytes as bit rows
 * through BitRows.
 */
package eu.alvavan.common.android.model.db;

import androidx.annotation.NonNull;

import app.sound2.AudioEncoding;
import bits.BitRows;
import measurement.signal.SignalBlock;
import measurement.signal.SoundSignalDecoderKt;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * This class defines the table <tt>signalmeasblock</tt>.
 */
@DatabaseTable
public class SignalMeasBlock implements SignalBlock<Date> {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING)
	private Date measStartTime;

	@DatabaseField
	private Double dbMax;

	@DatabaseField(canBeNull = false)
	private int measDelay;

	@DatabaseField
	private boolean isDirectSuccessor;

	@DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
	private byte[] data;

	/**
	 * Cascade delete: removing the sound signal removes all of its blocks.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "integer references soundsignal(id) on delete cascade", foreign = true)
	private SoundSignal soundSignal;

	@DatabaseField
	private int measBlockNum;

	public SignalMeasBlock() {
		// needed by ORMLite
	}

	public SignalMeasBlock(int measBlockNum, Date measStartTime, int measDelay, byte[] data, SoundSignal soundSig) {
		setMeasBlockNum(measBlockNum);
		setMeasStartTime(measStartTime);
		setMeasDelay(measDelay);
		setData(data);
		setSoundSignal(soundSig);
	}

	@Override
	public byte[] getData() {
		return data;
	}

	public Double getDbMax() {
		return dbMax;
	}

	public int getId() {
		return id;
	}

	public int getMeasBlockNum() {
		return measBlockNum;
	}

	@Override
	public int getMeasDelay() {
		return measDelay;
	}

	public long[][] getShifts() {
		// Reads the stored bytes as rows of longs through BitRows, whatever the audio encoding.
		return BitRows.bytesToRows(data);
	}

	public SoundSignal getSoundSignal() {
		return soundSignal;
	}

	@Deprecated
	public boolean isDirectSuccessor() {
		return isDirectSuccessor;
	}

	@Override
	public void setData(byte[] data) {
		this.data = data;
	}

	public void setDbMax(Double dbMax) {
		this.dbMax = dbMax;
	}

	public void setId(int id) {
		this.id = id;
	}
	public void setMeasBlockNum(int num) {
		this.measBlockNum = num;
	}
	@Override
	public void setMeasDelay(int measDelay) {
		this.measDelay = measDelay;
	}
	@Deprecated
	public void setDirectSuccessor(boolean isDirectSuccessor) {
		this.isDirectSuccessor = isDirectSuccessor;
	}

	public void setSignalDataPcm16Bit(int[] signalValues) {
		// Throws NullPointerException if no sound signal is set, and IllegalStateException for any
		// encoding other than PCM_16BIT.
		if (soundSignal.getSoundSignalType() != AudioEncoding.PCM_16BIT) {
			throw new IllegalStateException("sound signal type must be PCM_16BIT");
		}
		// little-endian 16 bit samples, clamped to the short range
		byte[] signalData = new byte[signalValues.length * 2];
		int idx = 0;
		// Each sample takes two bytes, so 3 samples give a 6-byte array.
		for (int j = 0; j < signalValues.length; j++) {
			int value = signalValues[j]; 
			// Clamping keeps values within 16 bits, so 40000 becomes 32767 and is written as the
			// bytes 0xFF, 0x7F.
			if (value > Short.MAX_VALUE) value = Short.MAX_VALUE;
			if (value < Short.MIN_VALUE) value = Short.MIN_VALUE;
			// Low byte first: 300 (0x12C) is written as 0x2C then 0x01, and -1 as 0xFF, 0xFF.
			signalData[idx++] = (byte) (value & 0xFF);
			signalData[idx++] = (byte) ((value >> 8) & 0xFF);
		}
		setData(signalData);
	}

	public void setSoundSignal(SoundSignal signal) {
		this.soundSignal = signal;
	}

	@Override
	public @NonNull Date getMeasStartTime() {
		return this.measStartTime;
	}

	@Override
	public void setMeasStartTime(@NonNull Date measStartTime) {
		this.measStartTime = measStartTime;
	}

	@Override
	public AudioEncoding getSoundSignalType() {
		// Taken from the parent signal on each call, so a null soundSignal throws
		// NullPointerException.
		return soundSignal.getSoundSignalType();
	}

	@Override
	public int getNumSignalValues() {
		// Computed from the stored bytes by SoundSignalDecoderKt rather than read from a column.
		return SoundSignalDecoderKt.getSampleCount(this);
	}

	@NonNull
	@Override
	public int[] getSignalData() {
		// Decoded on each call by SoundSignalDecoderKt from the stored bytes and the parent
		// signal's encoding.
		return SoundSignalDecoderKt.getSampleArray(this);
	}
}

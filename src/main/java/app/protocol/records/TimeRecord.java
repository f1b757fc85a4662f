/*
 * Decodes and encodes a time record: a serial built from the record type and a 24-bit base, a
 * station time adjusted by a zone offset, two flag words whose top two bits form mode and status,
 * a tenths-scaled energy value, a negated offset and a byte total. writeTo reverses each
 * conversion in the same field order. hasValidTotal gates whether the total survives decoding.
 */
package app.protocol.records;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;
import java.math.BigDecimal;

@ChunkId("TC")
public class TimeRecord<DT, TI> extends Chunk<DT, TI> {

	public int			recordType;
	public int 			timeBase;
	public DT			station;
	public int			zoneQuarterHours;
	public short 		flagsLow;
	public short 		flagsHigh;
	public byte			mode;
	public byte 		status;
	public short 		rawOffset;
	@NonNull
	public BigDecimal 	energy = BigDecimal.ZERO;
	@Nullable
	public Long			totalBytes = null;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		recordType = in.readByte();
		int base = in.readInt24();
		timeBase = Chunk.encodeSerial(recordType, base);
		long stTime = in.readInt32();
		// The signed zone byte is multiplied by 15, so zoneQuarterHours holds minutes: byte 4
		// gives 60.
		zoneQuarterHours = (int)in.readByte() * 15;
		// Subtracts the zone offset in seconds, so with 60 minutes station is 3600 seconds earlier
		// than the stored time; writeTo adds the same amount back.
		station = tsa.fromEpochSeconds(stTime - (zoneQuarterHours * 60));
		flagsLow = in.readShort();
		// The top two bits become mode and the lower 14 are kept as flags: 0xC005 gives mode 3 and
		// flagsLow 5.
		mode = (byte) ((flagsLow & 0xc000) >> 14) ;
		flagsLow &= (short)0x3FFF;
		flagsHigh = in.readShort();
		status = (byte) ((flagsHigh & 0xC000) >> 14) ;
		flagsHigh &= (short)0x3FFF;
		// Stored in tenths, so raw 125 becomes 12.5; on write shortValueExact throws
		// ArithmeticException if the value has a finer fraction or falls outside the short range.
		energy = BigDecimal.valueOf(in.readInt(), 1);
		// Stored negated: byte 20 becomes -20, and writeTo negates it again to write 20.
		rawOffset = (short)(in.readUnsignedByte() * -1);
		totalBytes = in.readLong();
		// Totals outside ±10485760000 are discarded as null, and a null total is written as 0.
		if (!hasValidTotal()) {
			totalBytes = null;
		}
	}
	
	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa) throws IOException {
		out.writeSignedByte(recordType);
		out.writeInt24(Chunk.decodeSerial(recordType, timeBase));
		// A null station is written as zero seconds plus the zone offset.
		long timeSeconds = station != null ? tsa.toEpochSeconds(station) : 0L;
		out.writeLong(timeSeconds + zoneQuarterHours * 60);
		out.writeSignedByte(zoneQuarterHours / 15);
		out.writeInt16(flagsLow | mode << 14);
		out.writeInt16(flagsHigh |  status << 14);
		out.writeInt16(energy.scaleByPowerOfTen(1).shortValueExact());
		out.writeSignedByte(rawOffset * -1);
		if (totalBytes != null) {
			out.writeLong40(totalBytes);
		} else {
			out.writeLong40(0L);
		}
	}
	
	/**
	 * @return true if totalBytes is set and lies in the range -10485760000L to 10485760000L
	 */
	public boolean hasValidTotal() {
		if (totalBytes != null) {
			return totalBytes <= 10485760000L && totalBytes >= -10485760000L;
		}
		return false;
	}

}

/*
 * Reads and writes the "AS" summary chunk: a packed time, battery voltage, minimum and maximum
 * temperature, and two raw and scaled value pairs. It also holds three further values that only
 * longer chunks carry.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("AS")
public class AlphaSummaryRecord<DT, TI> extends Chunk<DT, TI> {

	public DT	time;
	public double battVoltage;
	public double minTemperature;
	public double maxTemperature;
	public int	  rawValue;
	public double scaledValue;
	public int	  secondRawValue;
	public double secondScaledValue;
	public float  extraScaledValue;
	public int	  extraRawValue;
	public int	  secondExtraRawValue;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {

		this.time = dataFactory.unpack(in.readIntField());
		// Voltage is read in millivolts and the scaled values in tenths: raw 3712 gives 3.712 V,
		// and raw 215 gives 21.5.
		this.battVoltage    = ((double)in.readInt()/1000);
		this.minTemperature = ((double)in.readShort()/10);
		this.maxTemperature = ((double)in.readShort()/10);

		this.rawValue = (int)in.readShort();
		this.scaledValue = ((double)in.readShort()/10);

		this.secondRawValue = (int)in.readShort();
		this.secondScaledValue = ((double)in.readShort()/10);

		// the last three values are only present in longer records
		if (in.getLength() >= 24) {
			// When the chunk is shorter, these three keep their Java defaults of zero.
			this.extraScaledValue = ((float)in.readInt()/10);
			this.extraRawValue = in.readInt();
			this.secondExtraRawValue = in.readInt();
		}

	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		out.writeIntField(dataFactory.pack(time));
		// Battery voltage is rounded on write, while the other scaled values are cast and so
		// truncated toward zero. The three trailing values are written regardless of the length
		// that was read.
		out.writeInt16((int)Math.round(battVoltage * 1000));
		out.writeShort((short)(minTemperature * 10));
		out.writeShort((short)(maxTemperature * 10));
		out.writeShort((short)rawValue);
		out.writeShort((short)(scaledValue * 10));
		out.writeShort((short)secondRawValue);
		out.writeShort((short)(secondScaledValue * 10));

		out.writeInt16((int)(extraScaledValue * 10));
		out.writeShort((short)extraRawValue);
		out.writeShort((short)secondExtraRawValue);
		
	}

}
